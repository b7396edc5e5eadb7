/*
 * Checks site, asset, lock id and PIN, then registers the lock through WebServiceUtilsLck in two
 * chained requests. An accepted first reply triggers an update request for the same lock id. Only
 * when that request also returns Result 1 is the lock id stored under "key@lockid@registered" and
 * shown as the last registered lock. A single processing dialog stays up across both requests.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;

import org.json.JSONObject;

/**
 * Registers a level-1 lock ("LOCCESS") with the server: lock id, site, asset and PIN, then confirms
 * the registration. Nothing is written to the lock here; the level-1 commands have none for it.
 */
public class ActivityBleLckL1Register extends AActivityBase {

	EditText etLockId;
	EditText etSiteId;
	EditText etAsset;
	EditText etPinCode;

	TextView tvLastAccessed = null;

	/**
	 * Captured by isValidData and reused by the second request, so both requests send the same
	 * lock id.
	 */
	String mSiteId;
	String mLockId;
	String mAsset;
	String mPinCode;

	WebServiceUtilsLck wbHandler = null;
	/**
	 * Passed to showMessage for the final success or failure message.
	 */
	Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blelck_register);
		setTitle(R.string.registerlck);
		if(mHandler==null){
			mHandler = new Handler();
		}

		etLockId = (EditText) findViewById(R.id.rm_et_lockid);
		etSiteId = (EditText) findViewById(R.id.rm_et_siteid);
		etAsset = (EditText) findViewById(R.id.rm_et_assetid);
		etPinCode = (EditText) findViewById(R.id.rm_et_pincode);

		tvLastAccessed = (TextView)findViewById(R.id.txt_last_lock);
		// Shows the stored last registered lock id, or "-" when none is stored.
		setLastAccessed(tvLastAccessed, getString(R.string.str_last_register_lock), getAppData("key@lockid@registered", "-"));

		findViewById(R.id.rm_tv_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegisterLockClicked();
			}
		});
	}

	String getValueFromEditText(EditText et){
		// Returns the trimmed text, or null when the field or its text is missing; isNullCheck
		// treats null and "" alike.
		if(et!=null && et.getText()!=null){
			return et.getText().toString().trim();
		}
		return null;
	}

	boolean isNullCheck(String check){
		return check==null || check.length()==0;
	}

	/**
	 * Fields are checked in the order site, asset, lock id, lock format, PIN, PIN format.
	 * Validation stops at the first failure, which gets the error and focus.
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

	public void onRegisterLockClicked(){
		if(!isValidData()){
			return;
		}

		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		wbHandler = new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onRegisterLockResponse(wbHandler.requestResponseString().toString());
				}
			}
		});
		wbHandler.requestLockRegistration(mLockId, mSiteId, mAsset, mPinCode);
	}

	public void onRegisterLockResponse(String response){
		try{
			JSONObject jsonObj = new JSONObject(response);
			// Result is read through toString, so a number or a numeric string both parse.
			int code = Integer.parseInt(jsonObj.get("Result").toString());
			// 1 and 301 both continue to the update request. The early return keeps the processing
			// dialog up for it; every other path dismisses the dialog below.
			if(code==1 || code==301){
				onRegisterUpdateLockRequest();
				return;
			}else if(code==116){
				showMessage(getString(R.string.error_site_not_exist));
			}else if(code==125){
				showMessage(getString(R.string.error_asset_not_exist));
			}else {
				showMessage(getString(R.string.error_invalid_feedback_1));
			}
		}catch (Exception e) {
			showMessage(getString(R.string.error_invalid_feedback_1));
		}
		ViewUtils.dismissDialog();
	}

	/**
	 * The second step runs only after an accepted first reply; onRegisterLockUpdateResponse
	 * dismisses the dialog left up by onRegisterLockClicked.
	 */
	public void onRegisterUpdateLockRequest(){
		wbHandler = new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onRegisterLockUpdateResponse(wbHandler.requestResponseString().toString());
				}
			}
		});
		wbHandler.requestRegisterLockUpdate(mLockId);
	}

	public void onRegisterLockUpdateResponse(String response){
		ViewUtils.dismissDialog();
		try{
			JSONObject jsonObj = new JSONObject(response);
			// Only Result 1 counts as success; any other value, or a parse error swallowed by the
			// catch, falls through to the failure message.
			if(Integer.parseInt(jsonObj.get("Result").toString())==1){
				setAppData("key@lockid@registered", mLockId);
				setLastAccessed(tvLastAccessed, getString(R.string.str_last_register_lock), mLockId);
				showMessage(mHandler, "BLE Lock ("+mLockId+"), registered successfully", true);
				return;
			}
		}catch (Exception e) {
		}
		showMessage(mHandler, "BLE Lock ("+mLockId+"), failed to register", true);
	}
}
