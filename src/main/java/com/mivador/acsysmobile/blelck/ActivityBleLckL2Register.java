/*
 * Registers a lock against a site and asset. The user fills in the form, its fields are checked, a
 * hint overlay is confirmed, and a lock registration request goes out through WebServiceUtilsLck.
 * The JSON reply is parsed, and on a success code the returned lock password is decrypted. The
 * lock id and decrypted password are then written to app data, and ActivityBleLckL2Communication
 * is started to use them. isValidData fills the m-fields that the request reads, and
 * onRegisterLockResponse sets lockPasswordFromServer before initiateBleCommunicationFromService
 * reads it.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;

import org.json.JSONObject;

public class ActivityBleLckL2Register extends AActivityBase implements  BleComInterface{

	EditText etLockId;
	EditText etSiteId;
	EditText etAsset;
	EditText etPinCode;

	TextView tvLastAccessed = null;

	/**
	 * Trimmed copies of the inputs, set by the latest isValidData; a field after the first failing
	 * one keeps its earlier value.
	 */
	String mSiteId;
	String mLockId;
	String mAsset;
	String mPinCode;

	/**
	 * Replaced on every register click; the response handler reads the reply through this field,
	 * so it always reads the latest request.
	 */
	WebServiceUtilsLck wbHandler = null;
	/**
	 * Holds the encrypted password from the reply, then its decrypted form; while null, the
	 * hand-off to the communication screen is skipped.
	 */
	String lockPasswordFromServer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	Handler mHandler;
	Handler mMsgHandler;

	@SuppressWarnings("static-access")
	void init(){
		setAppIntData("key@activity", 100);
		this.setContentView(R.layout.layout_blelck_register);
		this.setTitle(R.string.registerlck);
		if(mHandler==null){
			mHandler = new Handler();
		}

		if(mMsgHandler==null){
			mMsgHandler = new Handler();
		}

		etLockId = (EditText) this.findViewById(R.id.rm_et_lockid);
		etSiteId = (EditText) this.findViewById(R.id.rm_et_siteid);
		etAsset = (EditText) this.findViewById(R.id.rm_et_assetid);
		etPinCode = (EditText) this.findViewById(R.id.rm_et_pincode);

		tvLastAccessed = (TextView)findViewById(R.id.txt_last_lock);

		// Shows the lock id stored as last registered, or "-" when none is stored.
		setLastAccessed(tvLastAccessed, getString(R.string.str_last_register_lock), getAppData("key@lockid@registered", "-"));

		findViewById(R.id.rm_tv_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegisterLockHint();
			}
		});
		// The boolean result is not checked here, so an unsupported device only gets a message and
		// the form stays open.
		isDeviceSupported();
	}


	BluetoothAdapter mBluetoothAdapter;

	/**
	 * Returns false with a message when BLE is unsupported or no adapter is found; any discovery
	 * in progress is cancelled first.
	 */
	boolean isDeviceSupported(){
		if(!BluetoothUtils.systemSupportBle(this)){
			showMessage(getString(R.string.ble_not_supported));
			return false;
		}

		mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
		if(mBluetoothAdapter!=null){
			mBluetoothAdapter.cancelDiscovery();
		}

		if (mBluetoothAdapter == null) {
			showMessage(getString(R.string.error_bluetooth_not_supported));
			return false;
		}


		return true;
	}



	@Override
	public void onResume() {
		super.onResume();
		// initiateBleCommunicationFromService resets this flag to 0 before starting the next
		// screen, so returning here closes the screen only if the flag was later set to 1.
		if(getAppIntData("key@activity@task")==1){
			finish();
		}
	}

	/**
	 * Returns the trimmed text, or null when the field or its text is null.
	 */
	String getValueFromEditText(EditText et){
		if(et!=null){
			CharSequence cs = et.getText();
			if(cs!=null){
				return cs.toString().trim();
			}
		}
		return null;
	}

	/**
	 * Because inputs are trimmed first, whitespace-only input also counts as empty here.
	 */
	boolean isNullCheck(String check){
		if(check==null || check.length()==0){
			return true;
		}
		return false;
	}

	/**
	 * Checks site, asset, lock id and pin code in that order and stops at the first failure,
	 * putting the error and focus on that field.
	 */
	boolean isValidData(){
		mSiteId = getValueFromEditText(etSiteId);
		if(isNullCheck(mSiteId)){
			etSiteId.setError(getString(R.string.hint_input_siteid));
			etSiteId.requestFocus();
			return false;
		}

		mAsset = getValueFromEditText(etAsset);
		if(isNullCheck(mAsset)){
			etAsset.setError(getString(R.string.hint_input_assetid));
			etAsset.requestFocus();
			return false;
		}

		mLockId = getValueFromEditText(etLockId);
		if(isNullCheck(mLockId)){
			etLockId.setError(getString(R.string.hint_input_lockid));
			etLockId.requestFocus();
			return false;
		}

		if(!ValidationUtils.isLockSerialFormat(mLockId)){
			etLockId.setError("Lock Id has 8 characters exactly. First four letters followed by four numbers");
			etLockId.requestFocus();
			return false;
		}

		mPinCode = getValueFromEditText(etPinCode);
		if(isNullCheck(mPinCode)){
			etPinCode.setError(getString(R.string.hint_input_pincode));
			etPinCode.requestFocus();
			return false;
		}

		if(!ValidationUtils.isPincodeFormat(mPinCode)){
			etPinCode.setError(getString(R.string.error_invalid_pincode));
			etPinCode.requestFocus();
			return false;
		}

		return true;
	}	


	/**
	 * Validation runs before the overlay appears, so only complete input reaches the confirmation;
	 * each call replaces the OK listener rather than adding another.
	 */
	public void onRegisterLockHint(){
		if(!isValidData()){
			return;
		}

		findViewById(R.id.layoutUserHint).setVisibility(View.VISIBLE);
		findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.layoutUserHint).setVisibility(View.GONE);
				onRegisterLockClicked();
			}
		});
	}


	/**
	 * Validates again because the fields may have been edited while the hint was shown; the
	 * processing dialog stays up until the response path dismisses it.
	 */
	public void onRegisterLockClicked(){

		if(!isValidData()){
			return;
		}

		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		// The no-argument Handler binds to the looper of the thread running this click, so
		// handleMessage runs on the UI thread.
		wbHandler = new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onRegisterLockResponse(wbHandler.requestResponseString().toString());
				}
			};
		});
		wbHandler.requestLockRegistration(mLockId, mSiteId, mAsset, mPinCode);
	}


	/**
	 * Result is parsed as an integer: 1 and 301 both succeed and must carry LockPassword, 116 and
	 * 125 get their own messages, and any other code a generic one. For example,
	 * {"Result":"301","LockPassword":"x"} succeeds. Bad JSON or a non-numeric Result falls into
	 * the catch, and a null response only dismisses the dialog.
	 */
	public void onRegisterLockResponse(String response){
		boolean isSuccess = false;
		if(response!=null){
			try{
				JSONObject jsonObj = new JSONObject(response);
				int code = Integer.parseInt(jsonObj.get("Result").toString());
				if(code==1){
					// a missing password ends in the catch, which takes the success back
					isSuccess = true;
					lockPasswordFromServer = jsonObj.getString("LockPassword");
				}else if(code==301){
					isSuccess = true;
					lockPasswordFromServer = jsonObj.getString("LockPassword");
				}else if(code==116){
					showMessage(getString(R.string.error_site_not_exist));
				}else if(code==125){
					showMessage(getString(R.string.error_asset_not_exist));
				}
				else {
					showMessage(getString(R.string.error_invalid_feedback_1));
				}
			}catch (Exception e) {
				isSuccess = false;
				showMessage(getString(R.string.error_invalid_feedback_1));
			}
		}


		// A null from decryptText counts as a bad reply; the dialog is dismissed on every path
		// except the hand-off, which dismisses it itself.
		if(isSuccess){
			lockPasswordFromServer = EncryptDecrypt.decryptText(lockPasswordFromServer);
			if(lockPasswordFromServer!=null){
				initiateBleCommunicationFromService();
			}
			else{
				ViewUtils.dismissDialog();
				showMessage(getString(R.string.error_invalid_feedback_1));
			}
		}else{
			ViewUtils.dismissDialog();
		}
	}


	public void initiateBleCommunicationFromService(){
		if(lockPasswordFromServer!=null){
			ViewUtils.dismissDialog();
			// Clears the flag that onResume checks, so this screen is not closed on return unless
			// the flag is set to 1 again; this activity is not finished here.
			setAppIntData("key@activity@task", 0);
			setAppIntData("key@action", 100);

			setAppData("key@lockid", mLockId);
			setAppData("key@newpassword", lockPasswordFromServer);

			Intent intent = new Intent(ActivityBleLckL2Register.this, ActivityBleLckL2Communication.class);
			startActivity(intent);
		}
	}


}
