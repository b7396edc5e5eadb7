/*
 * Drives the screen where a user enters a site ID and PIN, picks open or close, and asks for an
 * access code. On each resume it restores the selected operation from stored app data. For app
 * types other than MIVADOR_MOBILE_BLE it also shows a loading dialog, reports app information
 * until a success is stored, and then asks the web service for the site status, whose reply sets
 * the selection and the site field; GPS fixes are written to app data when enabled. The request
 * button validates input, checks location service and connectivity, and saves operation, site and
 * PIN to app data. It then opens ActivityCGSCodeWithPin or, for MIVADOR_MOBILE_BLELCK, fetches a
 * code and drives a Bluetooth lock with timed retries on the shared mHandler, offering an SMS
 * request when there is no network.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.data.MyLocation;
import com.mivador.acsysmobile.service.BleLckService;
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.LocationServiceUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * currentAppType, getAppData, setAppData, getUseGps and setLastOperation are not declared here, so
 * they come from AActivityBase or its ancestors; app data is the store that ties this screen to
 * the code screens it launches.
 */
public class ActivitySiteAccess extends AActivityBase{

	/**
	 * The switch in onResponseStatus groups the same numeric operation codes from the server: 0
	 * with 2, and 1 with 3.
	 */
	public static final int 	OPERATION_OPEN = 0;
	public static final int 	OPERATION_CLOSE = 1;
	public static final int 	OPERATION_CHECKIN = 2;	
	public static final int 	OPERATION_CHECKOUT = 3;	
	
	/**
	 * Set to 1 only when a map viewer is actually started for the site; being static, it belongs
	 * to the class rather than to one screen instance.
	 */
	public static int isMapOpenedForSiteLocation;
	
	//Controls
	EditText 	editSiteId = null, editPin = null;
	TextView 	tvLastAccessedSite = null;
	View 		mapView = null;
	TextView 	txtGPS;
	
	WebServiceUtils getSiteLocation = null;
	JSONObject jsonObject = null;
	Dialog requestOpenCodeDialog = null;
	Handler handlerAutoClose = null;
	DialogMivadorAlert dialogMivadorAlert = null;
	WebServiceUtils wsObject = null;
	/**
	 * Reset to 0 when the authentication dialog is shown and set to 1 once a reply arrives, which
	 * is what lets the reply close that dialog.
	 */
	int isUserClicked = 0;
	/**
	 * Records which answer was sent, so the reply handler can pick the matching "allowed" or
	 * "refused" message.
	 */
	boolean allow=false;
	
	
	/**
	 * Becomes 1 after the first GPS fix and goes back to 0 when the location listener is
	 * re-registered.
	 */
	int requestLocation = 0;
	long lastMillis = 0;
	
	WebServiceUtils	mWebJsonStatus 	= null;
	/**
	 * Static, so one GPS registration is shared across instances; onStartLocationService removes
	 * the previous listener before registering a new one.
	 */
	static LocationManager locationManager = null;
	static LocationListener locationListener = null;
	/**
	 * Stays -1 until a status reply parses; a null reply leaves the earlier value in place.
	 */
	int lastOperationFromServer = -1;
	
	/**
	 * 1 once the server accepted the app information, 0 when it is still unsent or was refused,
	 * and -1 when the reply could not be parsed.
	 */
	int appInfoSendStatus = 0;
	WebServiceUtils mWSAppInfo 		= null;
	WebServiceUtils mWSAppInfoTest = null;
	
	boolean isInternetConnected = false;
	
	// 蓝牙初始化
	BluetoothAdapter 					mBluetoothAdapter 			= null;
	
	DialogMivadorAlert dialogSMS =null;
	Activity mActivity = null;
	/**
	 * Created when the activity object is constructed, so it runs on that thread's looper; the BLE
	 * retry schedule, the failure timeout and the delayed result message all go through it, and
	 * removeCallbacksAndMessages(null) cancels all three at once.
	 */
	Handler mHandler = new Handler() {
	};
	
	WebServiceUtils 					mWSCGSCode = null;
	/**
	 * Overwritten from the stored operation before each code request; endBLECommunication compares
	 * it to "O" to choose between the opened and locked messages.
	 */
	String mCGSRequestType 			= 	"O";
	/**
	 * 0 before a code request, 1 once it is sent, and 2 once the server accepted it; only 2 makes
	 * closing the result message refresh the site status.
	 */
	int 	isRequestExecuted		=	0;
	/**
	 * Set by the BLE reply callback; it stops any further scheduled retry attempts and gates the
	 * result handling.
	 */
	boolean communicationCompleted = false;

	BleLckService mBleLckService = null;
	Handler mActionHandler = null;
	String				mDeviceAddressSelected	= null;

	View btnOpen, btnClose;  //锁门或者开门标记
	ImageView openImage, closeImage,  //锁门或者开门图标
			openSelectedImage, closeSelectedImage; // 锁门或者开门小钩钩图标
	TextView   //锁门或者开门文字
			openText, closeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_site_access);
		// initTest looks up views, so it must run after setContentView has inflated the layout.
		initTest();
	}
	

	void initTest()
	{
		//TITLE
		String title = getString(R.string.title_request_codes);
		setTitle(title);
		
		editSiteId = (EditText)findViewById(R.id.rm_et_siteid);
		editPin = (EditText)findViewById(R.id.sp_et_password);
		tvLastAccessedSite = (TextView)findViewById(R.id.txt_last_accessed_site);
		
		// One listener serves both buttons, and switchState tells them apart by view id.
		OnClickListener operationListener = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				switchState(v);
			}
		};

		btnOpen = findViewById(R.id.btnOpen);
		btnClose = findViewById(R.id.btnClose);

		btnOpen.setOnClickListener(operationListener);
		btnClose.setOnClickListener(operationListener);

		openImage = (ImageView)findViewById(R.id.open_icon);
		closeImage = (ImageView)findViewById(R.id.close_icon);
		openText = (TextView)findViewById(R.id.open_text);
		closeText = (TextView)findViewById(R.id.close_text);
		openSelectedImage = (ImageView)findViewById(R.id.open_selected_icon);
		closeSelectedImage = (ImageView)findViewById(R.id.close_selected_icon);
		
		mapView = findViewById(R.id.pm_nav_tv);
		
		mapView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				requestSiteLocation();
			}
		});
		
		// MIVADOR_MOBILE_10 has no map link and MIVADOR_MOBILE_BLE has no last-site line; the
		// views are only detached, so later calls on the fields still reach live objects.
		if(currentAppType == K.MIVADOR_MOBILE_10)
		    ((ViewGroup)mapView.getParent()).removeView(mapView);

		if(currentAppType == K.MIVADOR_MOBILE_BLE)
			((ViewGroup)tvLastAccessedSite.getParent()).removeView(tvLastAccessedSite);
			
		//requestCodeClicked
		findViewById(R.id.btn01).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestCodeClicked();
			}
		});
		//requestOpenCodeClick
		findViewById(R.id.request_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestOpenCodeClick(v);
			}
		});
		
		// Each PIN character is shown as a bullet.
		editPin.setTransformationMethod(new PasswordTransformMethod('•'));
		
		// Without a Bluetooth adapter this app type cannot reach its lock, so the screen closes
		// right after warning the user.
		if( currentAppType == K.MIVADOR_MOBILE_BLELCK ) {
			//Bluetooth
			mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
			if(mBluetoothAdapter == null) {
				//BLE not supported
				Toast.makeText(getApplicationContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
				finish();
			}
		
		}
	}
	
	//=============================================================================================
	
	private void requestSiteLocation()
	{
		// Assumes a connection until the check below shows otherwise.
		isInternetConnected = true;
		InternetUtils.dismiss();
		// The offline path is taken only when there is no connection and no connectivity alert is
		// already open; its "continue" button leads to the SMS offer in networkNone.
		if(!InternetUtils.isConnected(ActivitySiteAccess.this) &&
				   !InternetUtils.isShowing() ) {
				    isInternetConnected = false;
					InternetUtils.showAlertDialog(ActivitySiteAccess.this);
					InternetUtils.setNegativeListener(getString(R.string.str_continue), new OnClickListener() {
						  @Override
						  public void onClick(View v) {
								InternetUtils.dismiss();
								networkNone();
				            }
				     });
					return;
		    }
		
			// The processing dialog stays open until onSiteLocationResponse dismisses it.
			ViewUtils.createProcessingDialog(this, "Loading...");
			// The location is asked for the site id typed on the screen.
			setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
			// The callback reads its reply back from the getSiteLocation field, so that field must
			// keep this instance until the reply is handled.
			getSiteLocation = new WebServiceUtils(this, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					onSiteLocationResponse(getSiteLocation.requestResponseString().toString());
				}
			});
			getSiteLocation.requestSiteLocation();
	}
	
	public void onSiteLocationResponse(String result)
	{
		ViewUtils.dismissDialog();
		// A null reply, an unparseable reply, or a coordinate of zero all end with the same
		// "incorrect site location" toast.
		if(result!=null){
			Logger.writeToSDFile(result);
			try{
				jsonObject = new JSONObject(result);
				String lat = EncryptDecrypt.decryptText(jsonObject.getString("Latitude"));
				String lon = EncryptDecrypt.decryptText(jsonObject.getString("Longitude"));

				Double latitude = Double.valueOf(0), longitude = Double.valueOf(0);

				// If either value fails to parse, both are reset to 0, so the zero check below
				// rejects the pair.
				try {
					latitude = Double.parseDouble(lat);
					longitude = Double.parseDouble(lon);
				}catch (Exception ee){
					latitude = 0.0;
					longitude = 0.0;
				}
				// Zero in either coordinate counts as "no location"; for example, lat 48.85 with
				// lon 0 is rejected even though it is a real point.
				if( latitude == 0 || longitude == 0) {
					ViewUtils.showToastMessage(ActivitySiteAccess.this, getString(R.string.error_incorrect_siteid_location));
					return;
				}
				
				
				// A geo URI with a q= query asks a map app to search for the given coordinates.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q=" + latitude + "," + longitude));
				// When no app can handle the geo URI, nothing is started and no message is shown.
				if (intent.resolveActivity(getPackageManager()) != null) {
					isMapOpenedForSiteLocation = 1;
					startActivity(intent);
				}
			}catch(Exception e){
				ViewUtils.showToastMessage(ActivitySiteAccess.this, getString(R.string.error_incorrect_siteid_location));
			}
		}
		else{
			ViewUtils.showToastMessage(ActivitySiteAccess.this, getString(R.string.error_incorrect_siteid_location));
			
		}
	}

	void requestOpenCodeClick(View v) {
		// The site ID must be entered on the main screen before the dialog opens; the dialog only
		// collects the PIN.
		if(TextUtils.isEmpty(editSiteId.getText().toString())){
			editSiteId.setError(getString(R.string.hint_input_siteid));
			editSiteId.requestFocus();
			return;
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewLayout = inflater.inflate(R.layout.view_request_open_code_dialog, null);
		
		TextView titleTv = (TextView)viewLayout.findViewById(R.id.roc_titleTv);
		
		final EditText siteEt = (EditText)viewLayout.findViewById(R.id.roc_siteEt);
		final EditText pinEt = (EditText)viewLayout.findViewById(R.id.roc_pinEt);
		
		LinearLayout btnCancel = (LinearLayout)viewLayout.findViewById(R.id.roc_cancel_layout);
		LinearLayout btnOk = (LinearLayout)viewLayout.findViewById(R.id.roc_continue_layout);
		
		titleTv.setText(getString(R.string.title_request_codes).toUpperCase());
		
		// The dialog is pre-filled from the main screen's fields, trimmed.
		siteEt.setText(editSiteId.getText().toString().trim());
		pinEt.setText(editPin.getText().toString().trim());
		pinEt.setTransformationMethod(new PasswordTransformMethod('•'));
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(requestOpenCodeDialog!=null)
					requestOpenCodeDialog.dismiss();
			}
		});
		
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(pinEt.getText().toString().trim())){
					pinEt.setError(getString(R.string.hint_input_pincode));
					return;
				}

				// The PIN entered in the dialog is copied back to the main screen and saved with
				// operation "O", whichever button is selected; cgsCode is cleared so the code
				// screen cannot reuse an earlier code.
				editPin.setText(pinEt.getText().toString().trim());
				setAppData("com.mivador.Operation", "O");
				setAppData("com.mivador.Pin", pinEt.getText().toString().trim());
				setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
				setAppData("cgsCode", null);
				startActivity(new Intent(ActivitySiteAccess.this, ActivityCGSCodeWithPin.class));
				requestOpenCodeDialog.dismiss();
			}
		});
		
		requestOpenCodeDialog = new Dialog(this, R.style.CustomDialog);
		requestOpenCodeDialog.setContentView(viewLayout);
		requestOpenCodeDialog.setCanceledOnTouchOutside(false);
		requestOpenCodeDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// A back press with a repeat count of 0 is consumed, so the cancel and continue
				// buttons are the way out of this dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getRepeatCount() == 0) {
					return true;
				}

				return false;
			}
		});
		requestOpenCodeDialog.show();
	}
	
	
	//=============================================================================================
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The BLE app type shows the stored operation, site and PIN as read-only values.
		if( currentAppType == K.MIVADOR_MOBILE_BLE ) {
			String op = getAppData("com.mivador.Operation", "O");
			if (op.equals("O")) {
				// Only the call passed true writes "com.mivador.Operation" ("O" from open, "C" from
				// close), so each pair leaves exactly one value stored.
				openLockStatus(true);
				closeLockStatus(false);
			} else {
				openLockStatus(false);
				closeLockStatus(true);
			}
			editSiteId.setText(getAppData("com.mivador.SiteId"));
			editPin.setText(getAppData("com.mivador.Pin"));
			
			editSiteId.setEnabled(false);
			editPin.setEnabled(false);
		}else{
			// Other types show the opposite of the last operation, defaulting to open: a stored
			// "O" selects close, and anything else, including the default "C", selects open.
			String op = getAppData("com.mivador.LOperation", "C");
			if (op.equals("O")) {
				openLockStatus(false);
				closeLockStatus(true);
			} else {
				openLockStatus(true);
				closeLockStatus(false);
			}
		}
		if(currentAppType != K.MIVADOR_MOBILE_BLE ){
			// This dialog is closed by onResponseStatus, which is reached through
			// requestAppInfoCheck either directly or after the app information reply.
			ViewUtils.createProcessingDialog(this, "Loading...");
			requestAppInfoCheck();
			if(currentAppType!=K.MIVADOR_MOBILE_10)
			{
				// GPS updates start only for app types other than MIVADOR_MOBILE_10, and only when
				// GPS use is on.
				if( getUseGps() ) {
					onStartLocationService();
				}
			}
			// The location service check runs 100 ms later, on a message posted to the main
			// looper.
			new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					isLocation();
				}
			}.sendEmptyMessageDelayed(-1, 100);
		}

		if( currentAppType == K.MIVADOR_MOBILE_BLELCK ) {
			BluetoothUtils.startBluetooth(mBluetoothAdapter, this);
		}
		
		// Runs on every resume, so a push that arrived while the screen was hidden is picked up
		// and the one-second poll is restarted.
		checkPushNotification();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dismiss-flag polling stops here; the next resume starts it again.
		if( handlerAutoClose!=null )
			handlerAutoClose.removeMessages(-1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The GPS listener holds this screen, so its updates end with it.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}
	
	/**
	 * A stored push code equal to the authentication notification code means a request is waiting
	 * for the user's answer.
	 */
	void checkPushNotification() {
		String pushCode = getAppData("key@push@notify@code",null);
		
		if( pushCode!=null ) {
			if( pushCode.equals( String.valueOf(K.NCODE_AUTHENTICATION_REQ))) {
				showAuthenticationRequest();
			}
		}

		// The dismiss flag is cleared before polling starts, so only a value written after this
		// point closes the SMS dialog.
		setAppBoolData("key@dismiss@alert", false);

		// A new handler is made on each resume; onPause removes the pending messages of the
		// current one.
		handlerAutoClose = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				monitorCloseCode();
			}
		};
		handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
	}

	void monitorCloseCode() {
		// Polls once a second until the flag becomes true, then closes the SMS dialog and stops
		// re-posting.
		if( getAppBoolData("key@dismiss@alert",false) ) {
			if( dialogSMS!=null )
				dialogSMS.dismissDialog();
			if( handlerAutoClose!=null )
			    handlerAutoClose.removeMessages(-1);
		}else{
			if( handlerAutoClose!=null )
			    handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
		}
	}


	void showAuthenticationRequest() {
		isUserClicked = 0;
		// The matching system notification is removed, and any exception from doing so is ignored.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			mNotificationManager.cancel(K.NCODE_AUTHENTICATION_REQ);
		}catch (Exception mne){}
		// The dialog is built once and reused on later pushes.
		if( dialogMivadorAlert == null ) {
			dialogMivadorAlert = new DialogMivadorAlert(ActivitySiteAccess.this, R.layout.dialog_alert);
			dialogMivadorAlert.setTitle(getString(R.string.title_code_authentication));
			dialogMivadorAlert.setNonCancellable();
			dialogMivadorAlert.setMessage(getString(R.string.request_code_authentication));
			dialogMivadorAlert.setPositive(getString(R.string.yes), new OnClickListener() {

				@Override
				public void onClick(View v) {
					allowCodeAuthentication();
				}
			});
			dialogMivadorAlert.setNegative(getString(R.string.no), new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissCodeAuthentication();
				}
			});
		}
		dialogMivadorAlert.showDialog();
	}

	void initCodeAuthentication() {
		allow = false;
		// The callback reads the reply through the wsObject field, which is replaced on each
		// answer.
		wsObject = new WebServiceUtils(ActivitySiteAccess.this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				codeAuthenticationResponse(wsObject.getResponseString().toString());
			}
		});
		// The processing dialog is given 30000 ms.
		ViewUtils.createProcessingDialog(this, "Loading...", 30000);
	}

	void allowCodeAuthentication() {
		// Order matters: init resets allow to false, so the caller sets allow after it and before
		// the request goes out.
		initCodeAuthentication();
		allow = true;
		if( wsObject!=null )
		    wsObject.requestCodeAuthentication(true);
	}

	void dismissCodeAuthentication() {
		initCodeAuthentication();
		allow = false;
		if( wsObject!=null )
		    wsObject.requestCodeAuthentication(false);
	}

	/**
	 * A null reply only closes the processing dialog, leaving the authentication dialog open and
	 * the push code stored.
	 */
	void codeAuthenticationResponse(String result) {
			Logger.writeToSDFile(result);
			ViewUtils.dismissDialog();
			isUserClicked = 1;
			if (result != null) {
				String errCode = null;
				try {
					JSONObject jsonObject = new JSONObject(result);
					int requestResult = jsonObject.getInt("RequestResult");
					// A reply of 1 confirms whichever answer allow records; any other value shows
					// the invalid-feedback text, and a parse failure shows the generic text for
					// code "0".
					if (requestResult == 1) {
						if( allow )
							errCode = getString(R.string.response_auth_1);
						else
							errCode = getString(R.string.response_auth_2);
					} else {
						errCode = getString(R.string.error_invalid_feedback_1);
					}
				} catch (Exception e) {
					errCode = GlobalContext.getResponeString(this, "0");
				}
				if (errCode != null)
					showCheckMessage(errCode);
				// Clearing the push code keeps the request from reappearing on the next resume.
				setAppData("key@push@notify@code",null);
				// isUserClicked was set to 1 a few steps earlier, so every non-null reply closes
				// the dialog.
				if( isUserClicked == 1 ) {
					if( dialogMivadorAlert!=null )
					    dialogMivadorAlert.dismissDialog();
				}
			}
	}
	
	//=============================================================================================
	//Start Location Service	
	//=============================================================================================
	public void onStartLocationService() {

		// Any earlier registration is removed first, so only one listener receives updates.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;

			requestLocation = 0;
		}
		txtGPS = (TextView) findViewById(R.id.txtGPS);
		txtGPS.setText("");

		Logger.writeToSDFile("onStartLocationService");
		lastMillis = System.currentTimeMillis();
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Each fix is merged into the shared RequestGPSServ.MY_LOCATION and then written to
			// app data by updateLocation.
			locationListener = new LocationListener() {
				long locLastMillis = 0;

				public void onLocationChanged(Location location) {
					RequestGPSServ.MY_LOCATION = MyLocation.updateMyLocation(
							RequestGPSServ.MY_LOCATION, location);
					updateLocation("R");
					requestLocation = 1;
					locLastMillis = System.currentTimeMillis();
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
			try {
				// Asks for updates at most every 100 ms and at least 1 m apart; a
				// SecurityException, thrown when location permission is missing, is swallowed,
				// leaving no updates.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 100, 1, locationListener);
				locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}catch(SecurityException se) {}
			
		}
	}
	
	public void updateLocation(String locationType) {

		if (RequestGPSServ.MY_LOCATION != null) {
			
			long gpsInterval = 0;
			try {
			     gpsInterval = (System.currentTimeMillis() - lastMillis)
						/ 1000000 / 1000;
			}catch(Exception e){}

			lastMillis = System.currentTimeMillis();
			// Stores the fix as JSON with keys lat, long and acc, plus a "1" flag, for later
			// screens to read; the "." in txtGPS is the on-screen sign that a fix was saved.
			JSONObject obj = null;
			try {
				obj = new JSONObject();
				obj.put("lat", RequestGPSServ.MY_LOCATION.mLat);
				obj.put("long", RequestGPSServ.MY_LOCATION.mLon);
				obj.put("acc", RequestGPSServ.MY_LOCATION.mAcc);
			} catch (Exception e) {
			}
			if (obj != null) {
				txtGPS.setText(".");
				setAppData("com.mivador.GPSLocationFlag", "1");
				setAppData("com.mivador.GPSLocation", obj.toString());
			}
		}
	}
	
	
	//=============================================================================================
	//Site status
	//=============================================================================================
	public void requestSiteStatus( boolean isProcessing ) {
		
		// Callers pass false when a processing dialog is already open, and onResponseStatus closes
		// it either way.
		if( isProcessing )
		    ViewUtils.createProcessingDialog(this, "Loading...");
		editSiteId.requestFocus();
		mWebJsonStatus = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onResponseStatus(mWebJsonStatus.requestResponseString().toString());
			}
		});
		mWebJsonStatus.requestSiteStatus();
	}
	
	/**
	 * The PIN is cleared on every reply, and a null reply changes nothing else.
	 */
	public void onResponseStatus(String result) {
		ViewUtils.dismissDialog();
		editPin.setText("");
		editPin.requestFocus();
		mapView.setVisibility(View.VISIBLE);
		if (result != null) {
			lastOperationFromServer = -1;
			try {
				JSONObject jsonObject = new JSONObject(result);
				int operation = jsonObject.getInt("Operation");
				String sid = EncryptDecrypt.decryptText(jsonObject.getString("SiteId"));

				tvLastAccessedSite.setText("");
				if( sid!=null && sid.length()>0 )
				    tvLastAccessedSite.setText(getString(R.string.str_last_accessed_site)+sid);

				editSiteId.setEnabled(true);
				// 0 or 2 selects close, pre-fills the server's site ID and hides the map link; 1
				// or 3 selects open with an empty site ID; any other code changes neither button
				// but is still recorded. For example, Operation 2 with a non-empty site ID selects
				// close and shows that site.
				switch (operation) {
				case 0:
				case 2:
					mapView.setVisibility(View.INVISIBLE);
					editSiteId.requestFocus();
					if( sid!=null && sid.length()>0 )
					    editSiteId.setText(sid);
					// For app types numerically above MIVADOR_MOBILE_10, the site ID is locked
					// while a close is pending.
					if(currentAppType > K.MIVADOR_MOBILE_10 )
				        editSiteId.setEnabled(false);
					openLockStatus(false);
					closeLockStatus(true);
					break;
				case 1:
				case 3:
					mapView.setVisibility(View.VISIBLE);
					if(currentAppType > K.MIVADOR_MOBILE_10 )
					    editSiteId.setEnabled(true);
					editSiteId.setText("");
					editSiteId.requestFocus();
					openLockStatus(true);
					closeLockStatus(false);
					break;
				}
				lastOperationFromServer = operation;
			} catch (Exception e) {
				// A reply that fails to parse falls back to "open" with an empty site ID.
				editSiteId.setText("");
				editSiteId.requestFocus();
				openLockStatus(true);
				closeLockStatus(false);
			}
		}
	}

	void loadAppInfoStatus() {
		// Only the stored string "1" counts as sent; any other value, or a missing value, means
		// the information is sent again.
		String status = getAppData("com.mivador.AppInfoStatus", "0");
		if( status.equals("1"))
			appInfoSendStatus =1;
		else
			appInfoSendStatus = 0;
		Logger.log("AppInfoStatus:::"+status+"/"+appInfoSendStatus);
	}

	
	/**
	 * Returns true when app information is being sent; in that case the site status request is
	 * made from onAppInfoResponse instead of here.
	 */
	boolean requestAppInfoCheck() {
		loadAppInfoStatus();
		if( appInfoSendStatus == 0 ) {
		   sendApplicationInfo();
		   sendAppInfoTest();
		   return true;
		}
		requestSiteStatus( false );
		sendAppInfoTest();
		return false;
	}

	public void sendApplicationInfo() {
		Logger.writeToSDFile("sendApplicationInfo");
		mWSAppInfo = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onAppInfoResponse(mWSAppInfo.requestResponseString().toString());
			}
		});
		mWSAppInfo.requestAppInformation(this, currentAppVer, "-1");
	}

	public void onAppInfoResponse(String result) {
		Logger.writeToSDFile("onAppInfoResponse:::"+result);
		// Only a RequestResult of 1 is persisted, so refusals and parse errors are retried on the
		// next resume.
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int requestResult = jsonObject.getInt("RequestResult");
				if (requestResult == 1) {
					setAppData("com.mivador.AppInfoStatus", "1");
					appInfoSendStatus = 1;
				} else {
					appInfoSendStatus = 0;
				}
			} catch (Exception e) {
				appInfoSendStatus = -1;
			}
		}

		// The site status is requested even after a failed or null reply, which is what closes the
		// loading dialog.
		requestSiteStatus( false );
	}
	
	//=============================================================================================
	//Open/Close Button
	//=============================================================================================
	void switchState(View v) {
		if (v.getId() == R.id.btnOpen) {
			openLockStatus( true );
			closeLockStatus( false );
		} else if (v.getId() == R.id.btnClose) {
			openLockStatus( false );
			closeLockStatus( true );
		}
	}

	/**
	 * Hides the open button when it is not selected, except for MIVADOR_MOBILE_10, where both
	 * buttons stay visible; selecting open hides the open-code request area and stores "O".
	 */
	void openLockStatus(boolean opened) {
		btnOpen.setSelected(opened);  //锁门或者开门标记
		openImage.setSelected(opened);  //锁门或者开门图标
		openText.setSelected(opened);  //锁门或者开门文字
		openSelectedImage.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);  //锁门或者开门小钩钩图标
		
		btnOpen.setVisibility(View.VISIBLE);  //锁门或者开门标记
		if(opened)
		{
			findViewById(R.id.request_layout).setVisibility(View.INVISIBLE); //申请开门密码区域
			setAppData("com.mivador.Operation", "O");

		}else
		{
			if( currentAppType != K.MIVADOR_MOBILE_10 )
		       btnOpen.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirrors openLockStatus: selecting close stores "C" and shows the open-code request area,
	 * except for MIVADOR_MOBILE_BLE.
	 */
	void closeLockStatus(boolean closed) {
		btnClose.setSelected(closed);  //锁门或者开门标记
		closeImage.setSelected(closed);  //锁门或者开门图标
		closeText.setSelected(closed);
		closeSelectedImage.setVisibility(closed ? View.VISIBLE : View.INVISIBLE);  //锁门或者开门小钩钩图标
		
		btnClose.setVisibility(View.VISIBLE);  //锁门或者开门标记
		if(closed)
		{
			setAppData("com.mivador.Operation", "C");
			if(currentAppType == K.MIVADOR_MOBILE_BLE)
				findViewById(R.id.request_layout).setVisibility(View.INVISIBLE); //申请开门密码区域
			else
				findViewById(R.id.request_layout).setVisibility(View.VISIBLE); //申请开门密码区域
		}
		else {
			if( currentAppType != K.MIVADOR_MOBILE_10 )
			    btnClose.setVisibility(View.GONE);
		}
	}
	
	//=============================================================================================
	
	
	boolean inputValidation() {
		// Checks the site ID, then that the PIN is present, then the PIN format; it focuses and
		// marks the first field that fails.
		if (TextUtils.isEmpty(editSiteId.getText().toString())) {
			editSiteId.setError(getString(R.string.hint_input_siteid));
			editSiteId.requestFocus();
			return false;
		}
		
		String pin = editPin.getText().toString();
		if (TextUtils.isEmpty(pin)) {
			editPin.setError(getString(R.string.hint_input_pincode));
			editPin.requestFocus();
			return false;
		}
		if (!ValidationUtils.isPincodeFormat(pin)) {
			editPin.setError(getString(R.string.error_invalid_pincode));
			editPin.requestFocus();
			return false;
		}
		return true;
	}
	
	void updateInputInfo() {
		// When neither button is selected, the stored operation keeps its previous value.
		if(btnOpen.isSelected())
			setAppData("com.mivador.Operation", "O");
		else if(btnClose.isSelected())
			setAppData("com.mivador.Operation", "C");
		setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
		setAppData("com.mivador.Pin", editPin.getText().toString().trim());
	}

	/**
	 * Returns false only when GPS is in use, the location service is off and no location alert is
	 * already open, in which case an alert is shown.
	 */
	boolean isLocation() {
		if(currentAppType != K.MIVADOR_MOBILE_10 ) {
			if( getUseGps() ) {
			LocationServiceUtils.dismiss();
			if(!LocationServiceUtils.isLocationServiceOn(ActivitySiteAccess.this) &&
					   !LocationServiceUtils.isShowing() ) {
					LocationServiceUtils.showAlertDialog(ActivitySiteAccess.this);
					return false;
			    }
			}
		}
		return true;
	}
	public void requestCodeClicked() {
		// Order matters: validation, location service and connectivity are all checked before
		// anything is written to app data.
		if(!inputValidation())
			return;
		
		if( !isLocation() ) {
			return;
		}

		isInternetConnected = true;
		InternetUtils.dismiss();
		if(!InternetUtils.isConnected(ActivitySiteAccess.this) &&
		   !InternetUtils.isShowing() ) {
		    isInternetConnected = false;
			InternetUtils.showAlertDialog(ActivitySiteAccess.this);
			InternetUtils.setNegativeListener(getString(R.string.str_continue), new OnClickListener() {
				  @Override
				  public void onClick(View v) {
						InternetUtils.dismiss();
						networkNone();
		            }
		     });
			return;
	    }

		updateInputInfo();
		
		if(currentAppType != K.MIVADOR_MOBILE_BLELCK  )
		{
			// The cached code and its save time are cleared so the code screen requests a fresh
			// code.
			setAppData("cgsCode", "");
			setAppData("lastCGSCodeSaveTime", "");

			startActivity(new Intent(ActivitySiteAccess.this, ActivityCGSCodeWithPin.class));
		}
		else {
			requestCGSCode();
		}

		// The BLE type closes this screen after handing off to the code screen.
		if(currentAppType == K.MIVADOR_MOBILE_BLE)
			finish();
	}
	
	//=====================================================================================================
	
	public void networkNone() {
		mActivity = this;
		// Built once; its yes button sends the request by SMS and its no button only closes the
		// dialog.
		if( dialogSMS == null ) {
			dialogSMS = new DialogMivadorAlert(this, R.layout.dialog_alert);
			dialogSMS.setTitle( getString(  R.string.title_signal_not_cover ) );
			dialogSMS.setMessage( getString(  R.string.msg_signal_not_cover ) );
			dialogSMS.setPositive(  mActivity.getString(R.string.yes), new OnClickListener() {

				@Override
				public void onClick(View v) {
					if( dialogSMS != null )
						dialogSMS.dismissDialog();
					requestBySMS();
				}
			});
			dialogSMS.setNegative(  mActivity.getString(R.string.no), new OnClickListener() {

				@Override
				public void onClick(View v) {
					if( dialogSMS != null )
						dialogSMS.dismissDialog();
				}
			});
		}
		dialogSMS.showDialog();
	}
	
	//========================================================================================
	
	public void requestBySMS() {
		if(!inputValidation()) {
			return;
		}
		
		updateInputInfo();
		
		// Builds a comma-separated command; for example, operation "O", site "1234" and PIN "5678"
		// give "O,1234,5678,10M,APP".
		String cmd = getAppData("com.mivador.Operation") + "," +
				getAppData("com.mivador.SiteId") + "," +
				getAppData("com.mivador.Pin") + "," +
				"10M" + ",APP";
		
		// With no stored gateway number, the URI becomes "smsto:" with an empty recipient.
		String gateway = getAppData("com.mivador.Gateway", "");
		
		// The SMS is addressed to the gateway number, and the screen finishes once the intent is
		// handed off.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + gateway));
		sendIntent.putExtra("sms_body", cmd);
		startActivity(sendIntent);
		
		finish();
	}
	
	//================================================================================================
	
	public void requestCGSCode() {
		// isRequestExecuted moves to 1 only when a stored operation exists and the request is
		// actually sent.
		isRequestExecuted = 0;
		ViewUtils.createProcessingDialog(this, "Loading...");
		mWSCGSCode = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onResponseOfCGSCodeRequest(mWSCGSCode.requestResponseString().toString());
			}
		});
		if (mWSCGSCode != null) {
			mCGSRequestType = getAppData("com.mivador.Operation");
			if ((mWSCGSCode != null) && (mCGSRequestType != null)) {
				isRequestExecuted = 1;
				// The code request is given 30000 ms.
				mWSCGSCode.setTimeOut(30000);
				mWSCGSCode.requestCGSCode(mCGSRequestType);
			}
		}
	}
	
	public void onResponseOfCGSCodeRequest(String response) {
		Logger.writeToSDFile(response);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				String requestResult = null;
				//request result
				if( jsonObject.has("RequestResult") )
				    requestResult = jsonObject.getString("RequestResult");
				// A reply without RequestResult leaves requestResult null, so this check throws
				// and the catch shows the generic error for "0".
				if (requestResult.equals("1")) {
					// On success the processing dialog stays open through the Bluetooth exchange;
					// endBLECommunication or deviceNotResponding closes it.
					isRequestExecuted = 2;
					setLastOperation(mCGSRequestType);

					unLockMivadorBleLck();
				} 
				else {
					ViewUtils.dismissDialog();
					showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), requestResult));
				}
			} catch (Exception e) {
				ViewUtils.dismissDialog();
				requestCGSCodeErrResponse( String.valueOf(0) );
			}
		} else {
			ViewUtils.dismissDialog();
			requestCGSCodeErrResponse( String.valueOf(0) );
		}

	}
	
	public void requestCGSCodeErrResponse(String errCode) {
		showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), errCode));
	}
	
	//================================================================================================

	String showMessage;
	/**
	 * The message is kept in a field read when the runnable runs, so two calls within 100 ms both
	 * show the later message.
	 */
	public void showCheckMessageHandler(String message) {
		showMessage = message;
		if(mHandler!=null)
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showCheckMessage( showMessage, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// After a successful code request, closing the message refreshes the site
						// status with a loading dialog.
						if ( isRequestExecuted == 2 ) {
							requestSiteStatus(true);
						}
					}
				});
			}
		}, 100);
	}

	public void showCheckMessage(String message) {
		showCheckMessage( message, null );
	}
	
	/**
	 * A null message hides the panel; otherwise the panel fades in over 500 ms, and its close
	 * button runs the caller's listener before hiding the panel.
	 */
	public void showCheckMessage(String message, final View.OnClickListener tmpLsnr) {
		View tmpView = findViewById(R.id.layoutMessage);
		
		if( message != null ) {
		    tmpView.setVisibility(View.VISIBLE);
		  
		    TextView tv = (TextView)tmpView.findViewById(R.id.txtMessage);
		    tv.setText(message);
		    
		    tmpView.findViewById(R.id.btCloseMsg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( tmpLsnr != null ) {
						tmpLsnr.onClick(v);
					}
					dismissMessage();
				}
			});
		    
			Animation ani = new AlphaAnimation(0, 1);
			ani.setDuration(500);
			tmpView.startAnimation(ani);
		}
		else {
			dismissMessage();
		}
	}
	
	void dismissMessage() {
		View tmpView = findViewById(R.id.layoutMessage);
		if( tmpView != null ) {
			// The view is set to GONE before the fade-out animation runs on it.
			tmpView.setVisibility(View.GONE);
			Animation ani = new AlphaAnimation(1, 0);
			ani.setDuration(500);
			tmpView.startAnimation(ani);
		}
	}
	
	//================================================================================================
	public void unLockMivadorBleLck() {

		// With no stored Bluetooth address, no lock communication is attempted and the failure
		// is shown at once.
		mDeviceAddressSelected = getAppData( "com.mivador.BluetoothAddress" );
		if ( mDeviceAddressSelected != null ) {
			communicationCompleted = false;
			invokeBLECommunication();
		}
		else
			deviceNotResponding();
	}

	//================================================================================================
	//BLE communication
	//================================================================================================
	byte[] inputData = null;
	UUID 	actionUUID = null;
	int 	retryCount = 0;
	/**
	 * The payload and UUID are stored in fields that the scheduled runnables read when they run.
	 */
	public void invokeBLECommunication() {
		retryCount = 0;
		inputData = "000000".getBytes();
		actionUUID = BleLckService.UUID_UNLOCK;

		// Clears anything pending, then schedules five attempts at 5000, 10000, 15000, 20000 and
		// 25000 ms and the failure report at 45000 ms.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		// retry the unlock every 5 seconds, give up after 45 seconds
		for( int i = 1; i<=5 ; i++ ) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initCommunication(inputData, actionUUID);
				}
			}, (i * 5000));
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deviceNotResponding();
			}
		}, 45000);
	}
	
	/**
	 * retryCount grows on every call, including ones skipped after completion; the log shows the
	 * count before the increment.
	 */
	public void initCommunication(byte[] inputData, UUID actionUUID) {
		Logger.writeToSDFile("InitCommunication :: RETRY " + retryCount );

		retryCount++;
		if( communicationCompleted )
			return;

		// The handler and the service are created once and reused on every attempt.
		if (mActionHandler == null) {
			mActionHandler = new Handler();
		}
		if (mBleLckService == null) {
			mBleLckService = new BleLckService(this, this ,mActionHandler);
		}
		
		// Each attempt drops any earlier connection and installs a fresh listener before
		// connecting again.
		mBleLckService.disconnectBLE();
		if( inputData != null )
		    mBleLckService.setData(inputData);
		mBleLckService.setListener(new BleLckService.BleLckListener() {
			@Override
			public void onDeviceConnected() {
				Logger.writeToSDFile("onDeviceConnected");
			}

			@Override
			public void onSendCommand() {
				Logger.writeToSDFile("onSendCommand");
			}

			@Override
			public void onReceiveCommand() {
				// Marks the exchange done, which turns any remaining scheduled attempts into
				// no-ops.
				communicationCompleted = true;
				if (mBleLckService != null) {
					Logger.writeToSDFile("onReceiveCommand::"+Logger.getByteValue( mBleLckService.getCmdBackData() ));
				}

				endBLECommunication();
			}
		});
		mBleLckService.initService(mDeviceAddressSelected, actionUUID);
		
	}
	
	public void endBLECommunication() {
		Logger.writeToSDFile("EndCommunication:::"+communicationCompleted);
		if( communicationCompleted ) {
			// Cancels the remaining attempts and the 45 s failure report.
			if (mHandler != null)
				mHandler.removeCallbacksAndMessages(null);
			ViewUtils.dismissDialog();
			byte cmdBackData[] = mBleLckService.getCmdBackData();
			if( cmdBackData !=null ) {
				// A result message is shown only when the first reply byte is 0x55; any other
				// reply just closes the processing dialog.
				if (cmdBackData[0]== (byte) 0x55 ){
					Logger.writeToSDFile("Show Message");
					if( "O".equals(mCGSRequestType) )
						showCheckMessageHandler(getString(R.string.str_btn_opened));
					else
						showCheckMessageHandler(getString(R.string.str_btn_locked));
				}
			}
		}
		
	}
	
	/**
	 * This runs at 45 s only if no reply cleared mHandler first, or at once when no lock address
	 * is stored. The failure message is posted on mHandler after the clear, so it survives.
	 */
	public void deviceNotResponding() {
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		ViewUtils.dismissDialog();

		showCheckMessageHandler("Failed to connect BLE Lock");
	}

}
