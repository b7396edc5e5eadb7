/*
 * Runs the site-access code request screen: the user picks an access base, enters a site id, an
 * optional footprint id and a PIN, and chooses open or close. On each resume it sends app info
 * until the server has accepted it once, then fetches site status, whose Operation value locks the
 * form into either a close-the-site or an open-a-site state. Requesting a code validates the form,
 * checks location services and connectivity, copies the form into shared app data keys such as
 * com.mivador.Operation, SiteId and Pin, and opens ActivityCGSCodeWithPin; when offline, an SMS to
 * a stored gateway is offered instead. Alongside this it answers push code-authentication prompts,
 * writes GPS fixes to app data, opens the site's location in a map app and uploads stored image
 * groups one after another.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.LocationServiceUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.StorageUtil;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySiteAccess151V extends AActivityBase
{
	/**
	 * Values of the Operation field in the site-status reply. onResponseStatus treats 0 and 2
	 * alike, as a site being held so that Close is expected next. It treats 1 and 3 alike, as a
	 * free state where Open is expected next.
	 */
	public static final int OPERATION_OPEN         = 0;
	public static final int OPERATION_CLOSE        = 1;
	public static final int OPERATION_CHECKIN      = 2;
	public static final int OPERATION_CHECKOUT     = 3;
	public static final int BEFORE                 = 0;
	public static final int AFTER                  = 1;
	
	EditText editSiteId = null;
	EditText editPin = null;
	EditText editFootPrintId = null;
	TextView txtSiteBase=null;
	TextView tvLastAccessedSite = null;
	
	View mapView=null;
	View cameraView=null;
	View uploadView=null;
	
	/**
	 * Index into mAccessBaseList, mAccessHintList and accessHint. It is persisted under
	 * key@access@base, and a negative stored value is read back as 0.
	 */
	int accessIndex=-1;
	
	String[] mAccessBaseList=null;
	String[] mAccessHintList=null;
	DialogSelector mAccessBaseSelector=null;
	/**
	 * One hint per access base, so this array fixes the valid index range at 0 to 3.
	 */
	int accessHint[]={R.string.site_id,R.string.ticket_no,R.string.routine_id,R.string.incident_id};


	/**
	 * Kept in a field because its response handler reads the reply back through this object.
	 */
	WebServiceUtils getSiteLocation = null;
	JSONObject jsonObject = null;

	/**
	 * Built anew on each requestOpenCodeClick; the dialog's own Cancel and Continue buttons close
	 * it through this field.
	 */
	Dialog requestOpenCodeDialog = null;


	/**
	 * While the screen is resumed, this polls key@dismiss@alert once a second through
	 * monitorCloseCode.
	 */
	Handler handlerAutoClose = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_site_access_151);

		initTest();
	}

	ImageView openImage, closeImage;
	TextView openText, closeText;
	ImageView openSelectedImage, closeSelectedImage;
	BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Must run after setContentView, since every findViewById here depends on that layout. It
	 * wires each button to its action and then restores the saved access base and footprint field.
	 */
	void initTest ()
	{
		this.setTitle(getString(R.string.title_request_codes));

		editSiteId = (EditText) findViewById(R.id.rm_et_siteid);
		editPin = (EditText) findViewById(R.id.sp_et_password);
		editFootPrintId = (EditText) findViewById(R.id.rm_et_footprint_id);
		txtSiteBase=(TextView) findViewById(R.id.rm_et_accessbase);
		tvLastAccessedSite = (TextView)findViewById(R.id.txt_last_accessed_site);
       
		OnClickListener clickListener = new OnClickListener ()
		{
			@Override public void onClick(View v)
			{ switchState(v); }
		};
		btnOpen = findViewById(R.id.btnOpen);
		btnClose = findViewById(R.id.btnClose);
		btnOpen.setOnClickListener(clickListener);
		btnClose.setOnClickListener(clickListener);
		openImage = (ImageView)findViewById(R.id.open_icon);
		closeImage = (ImageView)findViewById(R.id.close_icon);
		openText = (TextView)findViewById(R.id.open_text);
		closeText = (TextView)findViewById(R.id.close_text);
		openSelectedImage = (ImageView)findViewById(R.id.open_selected_icon);
		closeSelectedImage = (ImageView)findViewById(R.id.close_selected_icon);

		cameraView = findViewById(R.id.pm_image_process);
		cameraView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { onImageCaptureClicked(); }});

		uploadView = findViewById(R.id.pm_image_upload);
        uploadView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageUploadClicked();
			}
		});
        mapView = findViewById(R.id.pm_nav_tv);
		mapView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { requestSiteLocation(); }});

		// BLE builds detach the last-accessed-site label. The field still holds the detached view,
		// so later setText calls on it change nothing on screen.
		if (currentAppType == K.MIVADOR_MOBILE_BLE)
		{
			ViewGroup viewGroup = (ViewGroup) tvLastAccessedSite.getParent();
			viewGroup.removeView(tvLastAccessedSite);
		}

		findViewById(R.id.btn01).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) { onRequestCodeClicked(); }
		});
		findViewById(R.id.request_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) { requestOpenCodeClick(v); }
		});

		// Each PIN character is drawn as a bullet, U+2022.
		editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));

		// In lock builds a missing BLE adapter ends the screen. finish() does not return from this
		// method, so the rest of the setup below still runs.
		if (currentAppType == K.MIVADOR_MOBILE_BLELCK)
		{
            mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
            if (mBluetoothAdapter == null)
            {
				Toast.makeText(getApplicationContext(),R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

		mAccessBaseList = getResources().getStringArray(R.array.access_base);
		mAccessHintList = getResources().getStringArray(R.array.access_footprint);

		accessIndex = getAppIntData("key@access@base");
		if(accessIndex < 0)
			accessIndex = 0;
		// The label is the key's string value, with the base name at accessIndex as the default.
		txtSiteBase.setText(getAppData("key@access@base", mAccessBaseList[accessIndex]));
		Log.e("Access Hint : ", String.valueOf(accessIndex));
		// Base 0, the site id alone, needs no footprint, so the field is cleared and hidden. Every
		// other base shows the field with its own hint from access_footprint.
		if(accessIndex == 0){
			editFootPrintId.setText("");
			editFootPrintId.setVisibility(View.GONE);
		}
		else {
			editFootPrintId.setVisibility(View.VISIBLE);
			editFootPrintId.setHint(mAccessHintList[accessIndex]);
		}

		txtSiteBase.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v) { onAccessBaseClicked(); }
		});


	}

	/**
	 * The selector is created on the first tap and reused afterwards. The picked index goes
	 * straight to setAccessType, so the item order in access_base must line up with accessHint and
	 * access_footprint.
	 */
	void onAccessBaseClicked(){

		if(mAccessBaseSelector==null) {
			mAccessBaseSelector = new DialogSelector("Site Access Base", this, new DialogSelector.DialogSelectorListener() {
				@Override
				public void onItemClicked(int index, String title, String value) {
					Log.e("Name :", title);
					Log.e("Index :", String.valueOf(accessIndex));

					setAccessType(index);
				}
			});


			// Both titles and values come from access_base.
			mAccessBaseSelector.setArrays(R.array.access_base, R.array.access_base);
		}

		if(mAccessBaseSelector!=null)
			mAccessBaseSelector.show();
	}

	/**
	 * The index must be valid for mAccessBaseList, mAccessHintList and accessHint, which is 0 to
	 * 3. The divider is hidden first and shown again only with the footprint field.
	 */
	public void setAccessType(int index){
		// The persisted value, not accessIndex, is what inputValidation and updateInputInfo read
		// back. It also survives a restart through the lookup in initTest.
		accessIndex = index;
		setAppIntData("key@access@base", accessIndex);

		txtSiteBase.setText(mAccessBaseList[accessIndex]);
		txtSiteBase.setHint(accessHint[accessIndex]);
		findViewById(R.id.line_et_footprint_id).setVisibility(View.GONE);
		if(index == 0) {
			editFootPrintId.setVisibility(View.GONE);

		}
		else{
			editFootPrintId.setEnabled(true);
			editFootPrintId.setVisibility(View.VISIBLE);
			editFootPrintId.setHint(mAccessHintList[accessIndex]);
			findViewById(R.id.line_et_footprint_id).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Connectivity is checked first. When offline and no internet alert is showing, the alert's
	 * Continue button leads to the SMS offer in networkNone. Otherwise the screen asks the server
	 * for the coordinates of the typed site.
	 */
	private void requestSiteLocation(){
		isInternetConnected = true;
		InternetUtils.dismiss();
		if(!InternetUtils.isConnected(this) && !InternetUtils.isShowing())
		{
			isInternetConnected = false;
			InternetUtils.showAlertDialog(this);
			InternetUtils.setNegativeListener(getString(R.string.str_continue), new OnClickListener() {
				@Override
				public void onClick(View view) {
					InternetUtils.dismiss();
					networkNone();
				}
			});
		}
		else {


		ViewUtils.createProcessingDialog(this, "Loading...");
		// The location is asked for the site id typed on the screen.
		setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
		// The handler runs when WebServiceUtils sends it a message, and it forwards the response
		// text to onSiteLocationResponse.
		getSiteLocation = new WebServiceUtils(this, new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				onSiteLocationResponse(getSiteLocation.requestResponseString().toString());

			}
		});
		getSiteLocation.requestSiteLocation();
		}
	}

	/**
	 * Static, so the flag outlives this instance. This class only ever sets it to 1.
	 */
	public static int isMapOpenedForSiteLocation = 0;
	/**
	 * Latitude and Longitude arrive encrypted and are decrypted before parsing. A failed parse
	 * becomes 0.0, and a zero in either coordinate counts as no location, as do a null result and
	 * bad JSON; all of these show the same toast.
	 */
	public void onSiteLocationResponse(String result) {
		ViewUtils.dismissDialog();
		if (result != null) {

			Logger.writeToSDFile(result);

			try {
				jsonObject = new JSONObject(result);

				String responseLat = EncryptDecrypt.decryptText(jsonObject
						.getString("Latitude"));
				String responseLong = EncryptDecrypt.decryptText(jsonObject
						.getString("Longitude"));
				Double originatorLatitude = 0.0;
				Double originatorLongitude = 0.0;

				try{
				 originatorLatitude = Double
						.parseDouble(responseLat);
				 originatorLongitude = Double
						.parseDouble(responseLong);
				}catch (Exception e) {
					originatorLatitude = 0.0;
					originatorLongitude = 0.0;
				}

				if (originatorLatitude != 0.0 && originatorLongitude != 0.0) {

					// The geo URI asks a map app to mark the query point. For example, 12.5 and
					// 77.6 give geo:0,0?q=12.5,77.6.
					Uri LatLngUri = Uri.parse("geo:0,0?q=" + originatorLatitude + "," + originatorLongitude);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, LatLngUri);
					// With no app able to handle the intent, the tap ends here and no message is
					// shown.
					if (mapIntent.resolveActivity(getPackageManager()) != null) {
						isMapOpenedForSiteLocation = 1;
						startActivity(mapIntent);
					}
				} else {
					ViewUtils.showToastMessage(this, getString(R.string.error_incorrect_siteid_location));
				}
			} catch (Exception e) {
				ViewUtils.showToastMessage(this, getString(R.string.error_incorrect_siteid_location));
			}

		} else {
			ViewUtils.showToastMessage(this, getString(R.string.error_incorrect_siteid_location));

		}
	}

	/**
	 * A site id is required before the dialog opens. The dialog's site field is only prefilled for
	 * display; the stored site id comes from the main screen's field. Continue requires a PIN,
	 * copies it back to editPin, stores an open request and opens ActivityCGSCodeWithPin.
	 */
	void requestOpenCodeClick (View v)
	{
		if (TextUtils.isEmpty(editSiteId.getText().toString ()))
		{
			editSiteId.setError(getString(R.string.hint_input_siteid));
			editSiteId.requestFocus();
			return;
		}

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View dialogView = layoutInflater.inflate(R.layout.view_request_open_code_dialog, null);
		TextView titleTv = (TextView)dialogView.findViewById(R.id.roc_titleTv);
		final EditText siteEt = (EditText)dialogView.findViewById(R.id.roc_siteEt);
		final EditText pinEt = (EditText)dialogView.findViewById(R.id.roc_pinEt);
		LinearLayout cancelLayout = (LinearLayout)dialogView.findViewById(R.id.roc_cancel_layout);
        LinearLayout continueLayout = (LinearLayout)dialogView.findViewById(R.id.roc_continue_layout);

		titleTv.setText(getString(R.string.title_request_codes).toUpperCase());
		siteEt.setText(editSiteId.getText().toString().trim());
		pinEt.setText(editPin.getText().toString().trim());
		pinEt.setTransformationMethod(new PasswordTransformMethod('\u2022'));
        cancelLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (requestOpenCodeDialog != null)
                {
                    requestOpenCodeDialog.dismiss();
                }
            }
        });
		continueLayout.setOnClickListener(new OnClickListener ()
		{
			@Override
			public void onClick(View view)
			{
                if (TextUtils.isEmpty(pinEt.getText().toString().trim()))
                {
                    pinEt.setError(getString(R.string.hint_input_pincode));
                    return;
                }
                editPin.setText(pinEt.getText().toString().trim());
                setAppData("com.mivador.Operation", "O");
                setAppData("com.mivador.Pin", pinEt.getText().toString().trim());
                setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
                // This path clears cgsCode with null, while onRequestCodeClicked stores an empty
                // string.
                setAppData("cgsCode", null);
                startActivity(new Intent(ActivitySiteAccess151V.this,ActivityCGSCodeWithPin.class));
                requestOpenCodeDialog.dismiss();
			}
		});

		requestOpenCodeDialog = new Dialog(this, R.style.CustomDialog);
		requestOpenCodeDialog.setContentView(dialogView);
		requestOpenCodeDialog.setCanceledOnTouchOutside(false);
		// Back key events with no repeat are consumed. Together with
		// setCanceledOnTouchOutside(false), this means only the dialog's Cancel and Continue
		// buttons close it.
		requestOpenCodeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
			}
		});
		requestOpenCodeDialog.show();
	}

	/**
	 * The loading dialog shown here is dismissed by onResponseStatus. requestAppInfoCheck reaches
	 * the site-status request either directly or after the app-info reply. Location tracking
	 * starts only for builds other than MIVADOR_MOBILE_10 that have GPS use on.
	 */
	@Override
	public void onResume()
	{
		super.onResume ();
		ViewUtils.createProcessingDialog(this, "Loading...");

		requestAppInfoCheck();

		if(currentAppType!=K.MIVADOR_MOBILE_10 && getUseGps())
		{
			onStartLocationService();
		}

		// A one-shot handler runs the location-services check 100 ms after resume.
		new Handler (){
			@Override public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				isLocation ();
			}
		}.sendEmptyMessageDelayed(-1, 100);

		checkPushNotification ();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The dismiss-flag polling stops here; the next resume starts it again.
		if (handlerAutoClose!=null)
		{
			handlerAutoClose.removeMessages(-1);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The GPS listener holds this screen, so its updates end with it.
		if (locationManager != null)
		{
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	/**
	 * A stored push code equal to K.NCODE_AUTHENTICATION_REQ opens the authentication prompt.
	 */
	void checkPushNotification ()
	{
		String notifyCode = getAppData("key@push@notify@code", null);
		if (notifyCode!=null && notifyCode.equals(String.valueOf(K.NCODE_AUTHENTICATION_REQ)))
		{
			showAuthenticationRequest ();
		}

		// The flag is reset before polling starts, so only a true value set after this resume
		// closes the SMS dialog.
		setAppBoolData("key@dismiss@alert", false);
		handlerAutoClose = new Handler()
		{
			@Override public void handleMessage(Message msg) {
				super.handleMessage(msg);
				monitorCloseCode ();
			}
		};
		handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
	}
	/**
	 * Each tick does one of two things. If the flag is true, it closes the no-signal SMS dialog
	 * and stops. If not, it schedules the next tick one second later. Only message -1 is ever
	 * used, so removeMessages(-1) cancels every pending tick.
	 */
	void monitorCloseCode ()
	{
		boolean dismiss = getAppBoolData("key@dismiss@alert", false);
		if (dismiss)
		{
			if (dialogSMS!=null)
			{
				dialogSMS.dismissDialog();
			}
			if (handlerAutoClose!=null)
			{
				handlerAutoClose.removeMessages(-1);
			}
		}
		else if (handlerAutoClose!=null)
		{
			handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
		}
	}

    /**
     * The matching system notification is cancelled first. The non-cancellable Yes/No prompt is
     * built once and reused, and its two buttons send true or false to the server.
     */
    void showAuthenticationRequest (){
		isUserClicked = 0;
		NotificationManager nm=(NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Any exception from cancel is ignored so that the prompt still appears.
		try
		{ nm.cancel(K.NCODE_AUTHENTICATION_REQ); }
		catch (Exception e){}

        if (dialogMivadorAlert == null) {

			dialogMivadorAlert = new DialogMivadorAlert(this, R.layout.dialog_alert);
			dialogMivadorAlert.setTitle(getString(R.string.title_code_authentication));
			dialogMivadorAlert.setNonCancellable();
			dialogMivadorAlert.setMessage(getString(R.string.request_code_authentication));

			dialogMivadorAlert.setPositive(getString(R.string.yes),
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							allowCodeAuthentication();

						}
					});
			dialogMivadorAlert.setNegative(getString(R.string.no),
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dismissCodeAuthentication();

						}
					});
		}

		dialogMivadorAlert.showDialog();
    }

	/**
	 * This creates the request object and shows a 30-second loading dialog. It resets allow to
	 * false, so callers must set allow after calling it, because codeAuthenticationResponse reads
	 * allow to pick its message.
	 */
	void initCodeAuthentication ()
	{
		allow = false;
		wsObject = new WebServiceUtils(this, new Handler()
		{
			@Override public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				codeAuthenticationResponse(wsObject.getResponseString().toString());
			}
		});
		ViewUtils.createProcessingDialog(this, "Loading...", 30000);
	}

	DialogMivadorAlert dialogMivadorAlert = null;
	WebServiceUtils wsObject = null;
	/**
	 * 0 while the authentication prompt waits for a reply, 1 once a server reply has arrived.
	 */
	int isUserClicked = 0;
	boolean allow = false;

	void allowCodeAuthentication()
	{
		initCodeAuthentication();
		allow = true;
		if(wsObject != null)
			wsObject.requestCodeAuthentication(true);
	}

	void dismissCodeAuthentication ()
	{
		initCodeAuthentication ();
		allow = false;
		if(wsObject != null)
			wsObject.requestCodeAuthentication(false);
	}

	/**
	 * RequestResult 1 shows the accepted or declined text according to allow. Any other value
	 * shows a generic failure text. Unparseable JSON shows the server-code text for "0".
	 */
	void codeAuthenticationResponse(String result) {
		Logger.writeToSDFile(result);
		ViewUtils.dismissDialog();
		isUserClicked = 1;

		if (result != null) {

			String errorMsg = null;
			try {
				JSONObject json = new JSONObject(result);
				int requestResult = json.getInt("RequestResult");

				if (requestResult == 1) {
						if(allow)
							errorMsg = getString(R.string.response_auth_1);
				else
							errorMsg = getString(R.string.response_auth_2);
				} else {
					errorMsg = getString(R.string.error_invalid_feedback_1);
				}

			} catch (Exception e) {
				errorMsg = GlobalContext.getResponeString(this, "0");
			}
			if (errorMsg != null) {
				showCheckMessage(errorMsg);
			}
			// The push code is cleared so the next resume does not prompt again. A null result
			// skips this and leaves the prompt open.
			setAppData("key@push@notify@code", null);
			if(isUserClicked == 1)
				if(dialogMivadorAlert != null)
					dialogMivadorAlert.dismissDialog();


		}

	}



    /**
     * These are static, so a listener registered by an earlier instance is still reachable. The
     * next onStartLocationService or onDestroy removes it.
     */
    static LocationListener locationListener;
    static LocationManager locationManager;
    TextView txtGPS;
    /**
     * Set to 1 on each GPS fix and reset to 0 when the listener is replaced.
     */
    int requestLocation = 0;

    /**
     * Any earlier registration is removed first, so this class keeps at most one listener
     * registered. Each fix is merged into RequestGPSServ.MY_LOCATION and then written to app data
     * by updateLocation.
     */
    public void onStartLocationService() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            requestLocation = 0;
        }

        txtGPS=(TextView)findViewById(R.id.txtGPS);
        txtGPS.setText("");
        Logger.writeToSDFile("onStartLocationService");
        lastMillis = System.currentTimeMillis();

        if (locationManager == null) {
            locationManager = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);
            locationListener = new LocationListener() {
                long locLastMillis = 0;

                @Override
                public void onLocationChanged(Location location) {
                    RequestGPSServ.MY_LOCATION = MyLocation
                            .updateMyLocation(
                                    RequestGPSServ.MY_LOCATION,
                                    location);
                    updateLocation("R");
                    requestLocation = 1;
                    locLastMillis = System.currentTimeMillis();
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }
            };
            try {
                // Updates use a 100 ms minimum interval and a 1 metre minimum distance. Without
                // location permission a SecurityException is thrown and swallowed, and no updates
                // arrive.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 100, 1.0f,
                        locationListener);
                locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) {}


        }
    }

    long lastMillis = 0;

    /**
     * The shared fix is stored as a JSON object with lat, long and acc under
     * com.mivador.GPSLocation, and com.mivador.GPSLocationFlag is set to "1". The dot in txtGPS
     * shows that a fix has been received. Nothing is written while MY_LOCATION is null.
     */
    public void updateLocation(String locationType) {
        if (RequestGPSServ.MY_LOCATION != null) {
            try {
                long span = (System.currentTimeMillis() - lastMillis) / 1000000;
                span = span / 1000;
            } catch (Exception e) {
            }
            lastMillis = System.currentTimeMillis();

			JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("lat", RequestGPSServ.MY_LOCATION.mLat);
                object.put("long", RequestGPSServ.MY_LOCATION.mLon);
                object.put("acc", RequestGPSServ.MY_LOCATION.mAcc);
            } catch (Exception e) {
            }

            if (object != null) {
                txtGPS.setText(".");
                setAppData("com.mivador.GPSLocationFlag", "1");
                setAppData("com.mivador.GPSLocation", object.toString());
            }
        }

    }



    WebServiceUtils mWebJsonStatus = null;

	/**
	 * The server is asked for the user's current site state with a 60-second timeout. The reply
	 * goes to onResponseStatus, which dismisses either the loading dialog shown here or the one
	 * from onResume.
	 */
	public void requestSiteStatus(boolean show)
	{
		if(show)
		    ViewUtils.createProcessingDialog(this, "Loading...");

		editSiteId.requestFocus();

		mWebJsonStatus = new WebServiceUtils(this, new Handler() {
            public void handleMessage(Message msg) {
                onResponseStatus(mWebJsonStatus.requestResponseString()
                        .toString());
            }
        });
		mWebJsonStatus.setTimeOut(60000);
		mWebJsonStatus.requestSiteStatusATC();

	}

	/**
	 * Set to -1 when a reply arrives and to the reply's Operation once it parses. It stays -1
	 * after a parse failure and keeps its old value on a null reply.
	 */
	int lastOperationFromServer = -1;

	/**
	 * The PIN and footprint fields are cleared before the reply is applied. The result is one of
	 * two states. Operation 0 or 2 fills and locks the site id, restores the access base from
	 * FootprintType, and shows only the camera button. Operation 1 or 3 clears the site id and
	 * shows the upload and map buttons. A parse failure clears the site id and selects Open.
	 */
	public void onResponseStatus(String response) {
		ViewUtils.dismissDialog();
		editFootPrintId.setText("");
		editPin.setText("");
		editPin.requestFocus();
		editFootPrintId.setEnabled(true);

		if (response != null) {
			lastOperationFromServer = -1;
			try {
				JSONObject json = new JSONObject(response);
				// WorkFlow defaults to A. It is stored only when the reply carries a non-blank
				// value.
				String workFlow = "A";
				if(json.has("WorkFlow")) {
					workFlow = json.getString("WorkFlow");
					if(workFlow != null && workFlow.trim().length() > 0)
						setAppData("WorkFlow",workFlow);
				}
				int operation = json.getInt("Operation");
				String encryptedSiteId = json.getString("SiteId");
				// SiteId arrives encrypted. A non-empty decrypted id is shown as the last accessed
				// site.
				String decryptedSiteId = EncryptDecrypt.decryptText(encryptedSiteId);
				tvLastAccessedSite.setText("");
				if(decryptedSiteId!=null)
				{
					if(decryptedSiteId.length()>0)
					{
						tvLastAccessedSite.setText(getString(R.string.str_last_accessed_site)+decryptedSiteId);
					}
				}




				editSiteId.setEnabled(true);
				txtSiteBase.setEnabled(true);


				if (operation == OPERATION_OPEN || operation == OPERATION_CHECKIN)
				{


					cameraView.setVisibility(View.VISIBLE);
					uploadView.setVisibility(View.GONE);
					mapView.setVisibility(View.GONE);
					txtSiteBase.setEnabled(false);


					// FootprintType is an access base index from 0 to 3, and an unparseable type
					// falls back to 0. A non-zero type also restores FootprintId into the field
					// and passes it to setFootPrint. If reading FootprintId fails, setFootPrint(0,
					// "") is called while the base stays at the server's type.
					if(json.has("FootprintType")){
						int type = 0;
						try{
							type= json.getInt("FootprintType");
						}catch (Exception e){}
						// This also persists the server's base, so a later inputValidation applies
						// that base's rules.
						setAccessType(type);
						if(type != 0){
							try {
								editFootPrintId.setText(json.getString("FootprintId"));
								setFootPrint(json.getInt("FootprintType"), json.getString("FootprintId"));
							}catch (Exception e){
								setFootPrint(0, "");
							}
						}
						else{
							setFootPrint(0, "");
						}

					}

					editSiteId.requestFocus();

					if(decryptedSiteId != null)
					{
						if(decryptedSiteId.length() > 0){
							editSiteId.setText(decryptedSiteId);
							setAppData("com.mivador.SiteId", decryptedSiteId);
						}
					}
					editSiteId.setEnabled(false);
					// Order matters here. Each lock call with true writes its own
					// com.mivador.Operation value, and each call also sets mapView's visibility, so
					// the call made last decides both. Here that gives "C" and a hidden map
					// button.
					openLockStatus(false);
					closeLockStatus(true);

					// The asset list works only on a site this user opened (Operation 0).
					if (workFlow.equals("B") && operation == OPERATION_OPEN) {
								// AssetList is normalised into a JSONArray. A non-empty list opens
								// ActivityAssetList and an empty one shows a toast; if the key is
								// missing, nothing happens.
								if (json.has("AssetList")) {
									String assetArray = json.getString("AssetList");
									JSONArray	gArray = WebServiceUtils.normalizeJsonArray(assetArray);
									if(gArray != null && gArray.length() > 0)
										startActivity(new Intent(this, ActivityAssetList.class));
									else
										ViewUtils.showToastMessage(this, "No asset(s) found");


								}
					}

				}
				else if (operation == OPERATION_CLOSE || operation == OPERATION_CHECKOUT)
				{
					cameraView.setVisibility(View.GONE);
					uploadView.setVisibility(View.VISIBLE);
					mapView.setVisibility(View.VISIBLE);
					txtSiteBase.setEnabled(true);
					editSiteId.setEnabled(true);
					editSiteId.setText("");
					editSiteId.requestFocus();

					closeLockStatus(false);
					openLockStatus(true);
				}

				lastOperationFromServer = operation;

			}
			catch(Exception e){
				editSiteId.setText("");
				editSiteId.requestFocus();
				openLockStatus (true);
				closeLockStatus (false);
			}
		}
	}

    /**
     * Only the stored string "1" counts as sent. Any other value, including the default "0", means
     * the app info still has to go out.
     */
    void loadAppInfoStatus() {
        String status = getAppData("com.mivador.AppInfoStatus", "0");
        if (status.equals("1"))
            appInfoSendStatus = 1;
        else
            appInfoSendStatus = 0;
        Logger.log("AppInfoStatus:::" + status + "/" + appInfoSendStatus);
    }

	int appInfoSendStatus = 0;

	/**
	 * When app info has not been sent, the site-status request waits for onAppInfoResponse;
	 * otherwise it goes out at once. The method returns true only when this call sent app info.
	 */
	boolean requestAppInfoCheck(){
		loadAppInfoStatus();

		if (appInfoSendStatus == 0) {
			sendApplicationInfo();
			sendAppInfoTest();
			return true;
		} else {
			requestSiteStatus(false);
			sendAppInfoTest();
			return false;
		}
	}

	public void sendApplicationInfo() {
		Logger.writeToSDFile("sendApplicationInfo");
		mWSAppInfo = new WebServiceUtils(this, new Handler()
		{
            @Override
            public void handleMessage(Message msg)
            {
                onAppInfoResponse(mWSAppInfo.requestResponseString().toString());
            }
        });

		mWSAppInfo.requestAppInformation(this,currentAppVer,"-1");
	}

	/**
	 * Only RequestResult 1 persists AppInfoStatus "1", so later resumes skip sendApplicationInfo.
	 * Other results leave it unsent for the next resume, and a parse failure sets the in-memory
	 * status to -1.
	 */
	public void onAppInfoResponse(String response) {
		Logger.writeToSDFile("onAppInfoResponse:::" + response);
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				int requestResult = json.getInt("RequestResult");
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
		// Site status is requested whatever the outcome, including a null response, so the resume
		// loading dialog is always closed by onResponseStatus.
		requestSiteStatus(false);
	}

	WebServiceUtils mWSAppInfo = null;
	WebServiceUtils mWSAppInfoTest = null;
	boolean isInternetConnected = false;

	/**
	 * Open and Close act as a two-way toggle. In both branches closeLockStatus runs second, so
	 * after a tap the map button is always invisible.
	 */
	void switchState(View v) {
		if (v.getId() == R.id.btnOpen) {
			openLockStatus (true);
			closeLockStatus (false);

		}
		else if (v.getId() == R.id.btnClose) {
			openLockStatus (false);
			closeLockStatus (true);
		}
	}

	View btnOpen, btnClose;

	/**
	 * Selecting highlights the Open button, icon and text and stores Operation "O". Deselecting
	 * hides the button, except on MIVADOR_MOBILE_10 builds where both buttons stay visible. The
	 * map button is always made visible here.
	 */
	void openLockStatus (boolean isSelected) {


		btnOpen.setSelected(isSelected);
		openImage.setSelected(isSelected);
		openText.setSelected(isSelected);
		openSelectedImage.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);


		btnOpen.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.VISIBLE);

		if(isSelected){
			setAppData("com.mivador.Operation", "O");
		}
		else {
			if(currentAppType!=K.MIVADOR_MOBILE_10)
			{
				btnOpen.setVisibility(View.GONE);
			}
		}


	}


	/**
	 * Works like openLockStatus but stores Operation "C", and it always makes the map button
	 * invisible.
	 */
	void closeLockStatus (boolean isSelected) {


		btnClose.setSelected(isSelected);
		closeImage.setSelected(isSelected);
		closeText.setSelected(isSelected);
		closeSelectedImage.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

		btnClose.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.INVISIBLE);

		if(isSelected){
			setAppData("com.mivador.Operation", "C");
		}
		else {
			if(currentAppType!=K.MIVADOR_MOBILE_10)
			{
				btnClose.setVisibility(View.GONE);
			}
		}

	}

        
    	/**
    	 * Fields are checked in screen order, and the first failure puts its error and focus on
    	 * that field. The PIN must be non-empty and pass isPincodeFormat.
    	 */
    	boolean inputValidation() {
        	if(TextUtils.isEmpty(editSiteId.getText().toString ()))
			{
				editSiteId.setError(getString(R.string.hint_input_siteid));
				editSiteId.requestFocus();
				return false;
			}

			// Rules follow the persisted base: 1 needs a ticket-format id, 2 any non-empty routine
			// id, 3 an incident-format id, and 0 no footprint.
			int index = getAppIntData("key@access@base");

			if (index == 1) {
				String footprintId = editFootPrintId.getText().toString();
				if(TextUtils.isEmpty(footprintId)) {
					editFootPrintId.setError(getString(R.string.hint_input_ticketid));
					editFootPrintId.requestFocus();
					return false;
				}
				if(!ValidationUtils.isTicketFormat(footprintId)) {
					editFootPrintId.setError(getString(R.string.error_invalid_ticketid));
					editFootPrintId.requestFocus();
					return false;
				}
			}
			else if (index == 2){
				if(TextUtils.isEmpty(editFootPrintId.getText().toString())) {
					editFootPrintId.setError(getString(R.string.hint_input_routineid));
					editFootPrintId.requestFocus();
					return false;
				}
			}
			else if (index == 3){
				String footprintId = editFootPrintId.getText().toString();
				if(TextUtils.isEmpty(footprintId)) {
					editFootPrintId.setError(getString(R.string.hint_input_incidentid));
					editFootPrintId.requestFocus();
					return false;
				}
				if(!ValidationUtils.isIncidentFormat(footprintId)) {
					editFootPrintId.setError(getString(R.string.error_invalid_incidentid));
					editFootPrintId.requestFocus();
					return false;
				}
			}


			String pinCode = editPin.getText().toString();
			if(TextUtils.isEmpty(pinCode)) {
				editPin.setError(getString(R.string.hint_input_pincode));
				editPin.requestFocus();
				return false;
			}
			if(!ValidationUtils.isPincodeFormat(pinCode)) {
				editPin.setError(getString(R.string.error_invalid_pincode));
				editPin.requestFocus();
				return false;
			}

			return true;
        }
      
    	/**
    	 * The form is copied into the app data keys read by the code request and by requestBySMS.
    	 */
    	void updateInputInfo() {

			// Operation is written only when a toggle is selected; otherwise the previously stored
			// value is kept.
			if(btnOpen.isSelected())
				setAppData("com.mivador.Operation", "O");
			else if(btnClose.isSelected())
				setAppData("com.mivador.Operation", "C");

			setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
    		setAppData("com.mivador.Pin", editPin.getText().toString().trim());

			// The footprint is reset first, so base 0 always leaves it empty.
			setAppData("com.mivador.FootPrintId", "");

			int index = getAppIntData("key@access@base");

			if (index != 0)
				setAppData("com.mivador.FootPrintId", editFootPrintId.getText().toString().trim());


        }
    
    	/**
    	 * Applies only to builds other than MIVADOR_MOBILE_10 that have GPS use on. It returns
    	 * false and shows the location-services alert when location is off and no such alert is
    	 * showing. In every other case it returns true.
    	 */
    	boolean isLocation() {
    		if(currentAppType!=K.MIVADOR_MOBILE_10 && getUseGps())
			{
				LocationServiceUtils.dismiss();
				if (!LocationServiceUtils.isLocationServiceOn(this) && !LocationServiceUtils.isShowing())
				{
					LocationServiceUtils.showAlertDialog(this);
					return false;
				}
			}
			return true;
    	}
    	
    	/**
    	 * Checks run in this order: validation, then location, then connectivity. When offline,
    	 * the internet alert's Continue button leads to the SMS offer in networkNone.
    	 */
    	public void onRequestCodeClicked()
    	{
    		if (!inputValidation())
    		{ return; }

    		if(!isLocation()) {
    			return;
    		}

			isInternetConnected = true;
			InternetUtils.dismiss();
			if(!InternetUtils.isConnected(this) && !InternetUtils.isShowing())
			{
				isInternetConnected = false;
				InternetUtils.showAlertDialog(this);
				InternetUtils.setNegativeListener(getString(R.string.str_continue), new OnClickListener() {
					@Override
					public void onClick(View view) {
						InternetUtils.dismiss();
						networkNone();
					}
				});
			}
			else {
				updateInputInfo();

				// The cached code and its save time are cleared before ActivityCGSCodeWithPin
				// opens.
				setAppData("cgsCode", "");
				setAppData("lastCGSCodeSaveTime", "");
				startActivity(new Intent(this, ActivityCGSCodeWithPin.class));

				// BLE builds close this screen behind the code screen.
				if (currentAppType == K.MIVADOR_MOBILE_BLE)
					finish();
			}
    	}



    DialogMivadorAlert dialogSMS=null;
    Activity mActivity = null;


    /**
     * The Yes/No dialog is built once and reused. Yes closes it and sends the request by SMS.
     * monitorCloseCode can also close it when the dismiss flag becomes true.
     */
    public void networkNone(){
        mActivity = this;
        if (dialogSMS == null) {

            dialogSMS = new DialogMivadorAlert(this, R.layout.dialog_alert);
            dialogSMS.setTitle(getString(R.string.title_signal_not_cover));
            dialogSMS.setMessage(getString(R.string.msg_signal_not_cover));

            dialogSMS.setPositive(mActivity.getString(R.string.yes),
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (dialogSMS != null)
                                dialogSMS.dismissDialog();
                            requestBySMS();
                        }
                    });
            dialogSMS.setNegative(mActivity.getString(R.string.no),
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (dialogSMS != null)
                                dialogSMS.dismissDialog();
                        }
                    });
        }

        dialogSMS.showDialog();
    }
    
  /**
   * The form is validated and stored again, then the SMS app opens addressed to the stored gateway
   * number. This screen finishes whether or not the message is sent.
   */
  public void requestBySMS() {
    	if(!inputValidation())
    		return;
    	updateInputInfo();
    	// The body is operation, site id and PIN, followed by the fixed fields 10M and APP. For
    	// example, O with site 1234 and PIN 5678 gives O,1234,5678,10M,APP.
    	String smsText = getAppData("com.mivador.Operation")+","+getAppData("com.mivador.SiteId")+","+getAppData("com.mivador.Pin")+","+"10M"+","+"APP";
    	String gateWayNumber = getAppData("com.mivador.Gateway", "");
    	Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + gateWayNumber));
		smsIntent.putExtra("sms_body", smsText);
		startActivity(smsIntent);
		finish();
    }

	WebServiceUtils mWSCGSCode = null;
	String mCGSRequestType = "O";
	/**
	 * 0 before a request, 1 once it is sent, 2 after a successful reply. showCheckMessageHandler
	 * refreshes site status on close only at 2.
	 */
	int isRequestExecuted = 0;

    /**
     * The stored operation is sent as the request type with a 30-second timeout. mCGSRequestType
     * keeps it so that a successful reply can pass it to setLastOperation.
     */
    public void requestCGSCode() {
		isRequestExecuted = 0;
    	ViewUtils.createProcessingDialog(this, "Loading...");
    	mWSCGSCode = new WebServiceUtils(this, new Handler()
		{
            @Override
            public void handleMessage(Message msg)
            {
                onResponseOfCGSCodeRequest(mWSCGSCode.requestResponseString()
                        .toString());
            }
        });

    	// No request is sent unless an operation has been stored under com.mivador.Operation.
    	if(mWSCGSCode != null)
		{
			mCGSRequestType = getAppData("com.mivador.Operation");
			if(mWSCGSCode != null && mCGSRequestType != null)
			{
				isRequestExecuted = 1;
				mWSCGSCode.setTimeOut(30000);
				mWSCGSCode.requestCGSCodeATC(mCGSRequestType, null, 0);
			}
		}
    }

    /**
     * RequestResult "1" marks success and records the request type. Any other code is shown
     * through its server-code text.
     */
    public void onResponseOfCGSCodeRequest(String result) {
		Logger.writeToSDFile(result);
    	if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				String requestResult = null;
				if (json.has("RequestResult")) {
					requestResult = json.getString("RequestResult");
				}
				// A reply without RequestResult leaves requestResult null. The equals call then
				// throws, and the catch below shows the text for code 0.
				if (requestResult.equals("1")) {
					isRequestExecuted = 2;
					setLastOperation(mCGSRequestType);
					ViewUtils.dismissDialog();
				} else {
					ViewUtils.dismissDialog();
					showCheckMessage(GlobalContext.getResponeString(
							getApplicationContext(), requestResult));
				}
			} catch (Exception e) {
				ViewUtils.dismissDialog();
				requestCGSCodeErrResponse(String.valueOf(0));
			}
		} else {
			ViewUtils.dismissDialog();
			requestCGSCodeErrResponse(String.valueOf(0));
		}
	}

	public void requestCGSCodeErrResponse(String result) {
		String errorMsg = GlobalContext.getResponeString(
				getApplicationContext(), result);
		showCheckMessage(errorMsg);
	}


	/**
	 * Stores a yyyyMMddHHmmss timestamp under key@groupid only when none exists, then reads it
	 * back, so repeated calls return the same id.
	 */
	String generateGroupIdIfNotExists() {
		String groupId = getAppData("key@groupid");
		if (groupId == null) {
			setAppData("key@groupid", getDateFormat("yyyyMMddHHmmss"));
		}
		return getAppData("key@groupid");
	}
    String mGroupId = null;
    /**
     * The group ids waiting for upload, loaded from key@groupid@list; gIndex is the position
     * currently being uploaded.
     */
    JSONArray gArray = null;
    int gIndex = 0;

	/**
	 * An absent or empty "[]" list leaves gArray null.
	 */
	void getGroupArrayFromPref() {
		gArray = null;
		String groupData = getAppData("key@groupid@list", "[]");
		if (groupData == null || groupData.equals("[]"))
			return;

		Logger.writeToSDFile(groupData);

		try {
			gArray = new JSONArray(groupData);
		} catch (Exception e) {}
	}

	/**
	 * The stored list is rebuilt without every entry that equals groupId as a string, so
	 * duplicates are removed too. A null id or an unparseable list leaves storage unchanged.
	 */
	void removeGroupID(String groupId) {
		if (groupId == null) {
			return;
		}
		JSONArray updatedGroupArray = new JSONArray();
		try {
			JSONArray groups = new JSONArray(getAppData("key@groupid@list", "[]"));
			for (int i = 0; i < groups.length(); i++) {
				if (!groupId.equals(groups.get(i).toString())) {
					updatedGroupArray.put(groups.get(i));
				}
			}

			setAppData("key@groupid@list", updatedGroupArray.toString());
		} catch (Exception e) {}
	}

	/**
	 * The tap is ignored when no group id is stored. key@image@show is set before
	 * ActivityImageProcessing opens, and any failure to start it is swallowed.
	 */
	public void onImageCaptureClicked(){
		 if(getAppData("key@groupid") == null)
			 	return;
		setAppBoolData("key@image@show", true);

		try {
			startActivity(new Intent(this, ActivityImageProcessing.class));
		} catch (Exception e) {}
	}


	/**
	 * Each reply advances gIndex and calls uploadImageByIndex, so only one upload is in flight at
	 * a time. removeImageIndex edits only the stored list and never gArray, so indexes stay stable
	 * during a run.
	 */
	public void onImageUploadClicked(){

		storageUtil = new StorageUtil(".mivador");

		wbImageUploading = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (wbImageUploading != null) {
					String response = wbImageUploading.getResponseString()
							.toString();
					Logger.writeToSDFile("ImageUploading " + (gIndex + 1) + "/"
							+ gArray.length() + ":" + response);
					// On success the id's files and list entry are removed before moving on. On any
					// other reply, JSON or not, the id is kept and the next one is tried.
					if (response.toLowerCase().contains("success")) {
						removeImageIndex();
						gIndex++;
						uploadImageByIndex();
					} else {
						try {
							JSONObject json = new JSONObject(response);
							if (json.getInt("RequestResult") == 1) {
								removeImageIndex();
								gIndex++;
								uploadImageByIndex();
							} else {
								gIndex++;
								uploadImageByIndex();
							}
						} catch (Exception e) {
							gIndex++;
							uploadImageByIndex();
						}
					}
				}

			}
		});

		// The handler and storage are created before the list is read. An empty or missing list
		// returns without showing a dialog.
		getGroupArrayFromPref();

		if (gArray == null || gArray.length() <= 0)
			return;

		ViewUtils.createProcessingDialog(this,"Uploading");
		gIndex = 0;
		uploadImageByIndex();
	}


	/**
	 * For the id at gIndex, this reads its two JSON files from storage and posts those that parse
	 * as one array, with a 3-minute timeout. An id with no readable file, or any error, is skipped
	 * by calling this method again with the next index.
	 */
	public void uploadImageByIndex() {
		if (gIndex < gArray.length()) {
			ViewUtils.updateProcessingDialog("Uploading ( "
					+ (gIndex + 1) + "/" + gArray.length() + " )");
			try {
				currentImageId = gArray.get(gIndex).toString();
				storageUtil.setTimeStamp(currentImageId);
				storageUtil.init();
				// Index 0 holds file B and index 1 file A, so the posted array lists B before A.
				// An empty or unparseable file is left out.
				JSONObject json[] = new JSONObject[2];
				String jsonText[] = {
						storageUtil.readFile(storageUtil.currentJsonTextB),
						storageUtil.readFile(storageUtil.currentJsonTextA) };
				JSONArray updatedGroupArray = new JSONArray();
				for (int i = 0; i < jsonText.length; i++) {
					try {
						if (jsonText[i].length() > 0) {
							json[i] = new JSONObject(jsonText[i]);
							updatedGroupArray.put(json[i]);
						}
					} catch (Exception e1) {}
				}

				if (updatedGroupArray.length() == 0) {
					gIndex++;
					uploadImageByIndex();
				} else if (wbImageUploading != null) {
					wbImageUploading
							.setTimeOut(180000);
					Logger.writeToSDFile("Post Content : " + updatedGroupArray.toString().length());
					wbImageUploading.requestUploadImage(updatedGroupArray.toString());
				}

			} catch (Exception e) {
				gIndex++;
				uploadImageByIndex();
			}
		} else {
			// At the end gIndex equals the list length, so removeImageIndex finds nothing to
			// delete here; the call then closes the upload dialog.
			removeImageIndex();
			ViewUtils.dismissDialog();
		}
	}

	/**
	 * Removes the group at gIndex from the stored list and deletes both of its files. An
	 * out-of-range gIndex does nothing. The local currentImageId hides the field with the same
	 * name.
	 */
	public void removeImageIndex() {
		String currentImageId = null;
		if (gIndex < gArray.length()) {
			try {

				currentImageId = gArray.get(gIndex).toString();
				storageUtil.setTimeStamp(currentImageId);
				storageUtil.init();
				removeGroupID(currentImageId);
				if (storageUtil != null) {
					storageUtil.deleteFile(storageUtil.currentJsonTextB);
					storageUtil.deleteFile(storageUtil.currentJsonTextA);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	WebServiceUtils wbImageUploading = null;
	StorageUtil storageUtil = null;
	String currentImageId = null;

    /**
     * Used only to post the delayed message in showCheckMessageHandler.
     */
    Handler mHandler = new Handler()
	{};
	String showMessage = null;
	/**
	 * The message appears after 100 ms. Because msg is held in a field, a second call within that
	 * delay makes both posts show the later text.
	 */
	public void showCheckMessageHandler(String msg){
		showMessage = msg;
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCheckMessage(showMessage, new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isRequestExecuted == 2)
								requestSiteStatus(true);
						}
					});
				}
			}, 100);
		}
	}

	public void showCheckMessage(String msg) {
		showCheckMessage(msg, null);
	}

	/**
	 * This reuses the in-layout message panel rather than a dialog and fades it in over 500 ms.
	 * Its close button runs clickListener first and then hides the panel. A null msg hides the
	 * panel instead.
	 */
	public void showCheckMessage(String msg, final OnClickListener clickListener) {
		final View layout = findViewById(R.id.layoutMessage);
		if (msg != null) {
			layout.setVisibility(View.VISIBLE);
			TextView txtMessage = (TextView) layout
					.findViewById(R.id.txtMessage);
			txtMessage.setText(msg);
			layout.findViewById(R.id.btCloseMsg)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (clickListener != null)
								clickListener.onClick(v);
							dismissMessage();

						}
					});
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(500);
			layout.startAnimation(animation);
		} else {
			dismissMessage();
		}
	}

	/**
	 * The panel is set to GONE before its 500 ms fade-out starts. A missing panel view is ignored.
	 */
	void dismissMessage() {
		View layout = findViewById(R.id.layoutMessage);
		if (layout != null) {
			layout.setVisibility(View.GONE);
			Animation animation = new AlphaAnimation(1, 0);
			animation.setDuration(500);
			layout.startAnimation(animation);
		}
	}



}
