/*
 * Registers the user's device with a server. It reads the device IMEI and offers language and
 * cloud pickers, including a custom URL dialog. Server and pin input are validated, stored, and
 * sent through requestUserRegistration; Result 1 opens ActivitySetPassword, and any other result
 * opens ActivityRegisterResult with a message. The hasdata@init and server@init app-data pair
 * carries the server text across the restart a language change causes. onStop clears that pair
 * unless resetValue was set to 0 by the language picker.
 */
package com.mivador.acsysmobile.blelck;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.ActivityRegisterResult;
import com.mivador.acsysmobile.ActivitySetPassword;
import com.mivador.acsysmobile.DialogSelector;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.EditViewUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class ActivityBleLckURegister extends AActivityBase implements View.OnClickListener{
	/**
	 * Read from telephony and app data; inputValid silently refuses registration while it is null
	 * or empty.
	 */
	private String IMEI;
	private EditText serverEt;
	private EditText pinEt;
	private View nextBtn;
	/**
	 * Set by inputValid and URL-encoded only after all checks pass; stored as the ServerId.
	 */
	private String server = null;
	private View backLayout;
	/**
	 * Text for the result screen; it is replaced only when the code lookup is non-empty and is
	 * reset to "" after each use.
	 */
	private String errorMsg;
	private String pinCode;
	/**
	 * Normalized custom cloud URL; it pre-fills the custom dialog the next time it opens.
	 */
	private String cloudID;
	private String addressAkble;
	String languageToLoad = "";
	String languageName = null;
	private TextView languageTv;
	private TextView cloudTv;
	private TextView imeiTv;
	private String cloudName;
	private Locale language;
	private Context mContext;
	WebServiceUtilsLck wbHandler = null;
	/**
	 * When 1, onStop clears the saved form data. A language change sets it to 0 so the relaunched
	 * instance can restore the server text.
	 */
	int resetValue = 1;
	DialogSelector mAppLangSelector = null;
	DialogSelector mAppCloudSelector = null;
	Dialog dialogCustomIP = null;
	TextView txtCustomIP = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bleuser_register);
		mContext = this;
		// fetchIMEI runs before initView so the value it stores can be read back from app data
		// there.
		fetchIMEI();
		initView();
		init();
	}

	private void initView() {
		this.setTitle(getString(R.string.register));
		serverEt = (EditText)findViewById(R.id.rm_et_server);
		EditViewUtils.changePasswordHintStyle(serverEt);		
		pinEt = (EditText)findViewById(R.id.rm_et_pincode);
		nextBtn = findViewById(R.id.rm_tv_register);
		nextBtn.setOnClickListener(this);
		cloudTv = (TextView)findViewById(R.id.rm_et_cloud);
		cloudTv.setOnClickListener(this);
		languageTv = (TextView)findViewById(R.id.rm_et_lang);
		languageTv.setOnClickListener(this);
		imeiTv = (TextView)findViewById(R.id.txtIMEIVAL);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		findViewById(R.id.rm_tv_register).setOnClickListener(this);
		// Reading from app data means an IMEI stored on an earlier run still shows even if this
		// fetch got nothing.
		IMEI = getAppData("com.mivador.IMEI");
		imeiTv.setText(IMEI);
	}

	/**
	 * Does nothing if either argument is null; otherwise updates the label and stores both the id
	 * and the name.
	 */
	public void loadCloudInfo(String cloudName, String cloudId){
		if(cloudName!=null && cloudId!=null){
			this.cloudName = cloudName;
			cloudTv.setText(cloudName);
			setAppData("com.mivador.Cloud", cloudId);
			setAppData("com.mivador.CloudName", cloudName);		
		}
	}


	void fetchIMEI(){
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Without permission, getDeviceId throws SecurityException, which leaves IMEI
			// unchanged. A null return overwrites the field, but the stored value is kept.
			IMEI = tm.getDeviceId();
			if(IMEI!=null){
				setAppData("com.mivador.IMEI", IMEI);
			}
		} catch (SecurityException e) {
			//Do nothing
		}
	}


	/**
	 * Falls back to "en" when no language is stored. The label is set only when the code maps to a
	 * name, and languageName defaults to English for the picker's same-choice check.
	 */
	private void init(){
		languageToLoad = getAppData("com.mivador.Language");
		languageName = "English";
		if(languageToLoad==null){
			languageToLoad = "en";
		}


		String tempName = getLanguageName(languageToLoad);
		if(tempName!=null){
			languageName = tempName;
			languageTv.setText(languageName);
		}
		
		fetchIMEI();
		
		language = Locale.getDefault();
		loadFilledData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rm_tv_register:
			// Registration needs the inherited hardware check to pass and inputValid to return 1.
			if(!hasHardwareRequirement(this, false)) return;
			if(inputValid()==1){
				onRegisterClicked();
			}
			break;
		case R.id.rm_et_cloud:
			onCloudServerClicked();
			break;

		case R.id.rm_et_lang:
			onLanguageClicked();
			break;

		// Tapping the background layout hides the soft keyboard.
		case R.id.back_layout:
			InputMethodManager imm = (InputMethodManager)this.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		}
	}

	/**
	 * Server and pin are stored before the request is sent; the dialog is dismissed in
	 * onRegisterResponse.
	 */
	public void onRegisterClicked(){
		setAppData("com.mivador.ServerId", server);
		setAppData("com.mivador.Pin", pinCode);
		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

		wbHandler = new WebServiceUtilsLck(this, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(wbHandler!=null){
					onRegisterResponse(wbHandler.requestResponseString().toString());
				}
			};
		});
		wbHandler.requestUserRegistration();		

	}

	/**
	 * The dialog is dismissed first. A null response shows nothing, code 1 succeeds, any other
	 * code fails with that code, and a parse failure reports -1.
	 */
	public void onRegisterResponse(String response){
		ViewUtils.dismissDialog();
		if(response!=null){
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(response);
				int code = Integer.parseInt(jsonObj.get("Result").toString());
				if(code==1){
					onRegisterSuccess(jsonObj);
				}else{
					onRegisterFailed(code);
				}
			} catch (Exception e) {
				onRegisterFailed(-1);
			}
		}

	}


	public void onRegisterSuccess(JSONObject obj){
		finish();
		startActivity(new Intent(mContext, ActivitySetPassword.class));
	}

	/**
	 * Gets the message for the code from GlobalContext; an empty lookup keeps the previous
	 * errorMsg, which is "" after an earlier failure.
	 */
	public void onRegisterFailed(int errorCode){
		String res = GlobalContext.getResponeString(getApplicationContext(), String.valueOf(errorCode));
		if(!TextUtils.isEmpty(res)){
			errorMsg = res;
		}
		Intent intent = new Intent(mContext, ActivityRegisterResult.class);
		intent.putExtra("key@registered@result", errorMsg);
		startActivity(intent);
		errorMsg = "";

	}

	@Override
	public void onStop() {
		if(resetValue ==1){
			resetFillData(this);
		}
		super.onStop();
	}

	/**
	 * Removes hasdata@init, so the next loadFilledData falls back to the default cloud and an
	 * empty server field.
	 */
	public static void resetFillData(AActivityBase activityBase){
		if(activityBase!=null){
			activityBase.setAppData("hasdata@init" , null);
		}
	}


	/**
	 * Restores the stored cloud first, then either reloads it with the saved server text when
	 * hasdata@init is set, or overwrites it with the default cloud. For example, after a language
	 * restart the stored cloud and server text come back. After onStop has cleared the flag, the
	 * default cloud is shown.
	 */
	public void loadFilledData(){
		loadCloudInfo(getAppData("com.mivador.CloudName"), getAppData("com.mivador.Cloud"));
		try {
			if(getAppData("hasdata@init")!=null){
				loadCloudInfo(getAppData("com.mivador.CloudName"), getAppData("com.mivador.Cloud"));
				serverEt.setText(getAppData("server@init", ""));
			}else{
				loadCloudInfo(this.getString(R.string.app_default_cloud_name), this.getString(R.string.app_default_cloud_id));
			}
		} catch (Exception e) {
			loadCloudInfo(this.getString(R.string.app_default_cloud_name), this.getString(R.string.app_default_cloud_id));
		}
	}

	
	/**
	 * Runs before the language picker opens so the restart can restore the server text; exceptions
	 * are ignored.
	 */
	public void saveFilledData(){
		try {
			
			setAppData("hasdata@init", "1");
			setAppData("server@init", serverEt.getText().toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * The picker is built once and reused. Choosing the current language does nothing; any other
	 * choice disables the onStop reset and restarts the screen.
	 */
	public void onLanguageClicked() {
		saveFilledData();
		if(mAppLangSelector==null){
			mAppLangSelector = new DialogSelector(getString(R.string.hint_language), this, new DialogSelector.DialogSelectorListener(){
				@Override
				public void onItemClicked(int pos, String name, String code) {
					if(languageName.equals(name)) return;
					resetValue =0;
					languageName = name;
					languageTv.setText(name);
					onLanguageSelected(pos, code);
				}
			});
			mAppLangSelector.setArrays(R.array.app_languages, R.array.app_languages_code);
		}
		mAppLangSelector.setTitle("Select Language");
		mAppLangSelector.show();
	}


	/**
	 * Relaunching the same intent after finish makes the new instance run init again with the
	 * stored language code; a null code leaves the screen as it is.
	 */
	public void onLanguageSelected(int pos, String langCode){
		if(langCode!=null){
			Logger.writeToSDFile("Language Index : " + pos + ", Code : " + langCode);
			setAppData("com.mivador.LanguageIndex", String.valueOf(pos));
			setAppData("com.mivador.Language", langCode);
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}


	public void onCloudServerClicked() {
		if(mAppCloudSelector==null){
			// Code "0" opens the custom URL dialog; any other entry's name and code go to
			// loadCloudInfo.
			mAppCloudSelector = new DialogSelector(getString(R.string.cloud_address), this, new DialogSelector.DialogSelectorListener(){
				@Override
				public void onItemClicked(int pos, String name, String code) {
					if(code.equals("0")){
						onCustomIPClicked();
					}else{
						loadCloudInfo(name, code);
					}
				}				
			});
			mAppCloudSelector.setArrays(R.array.app_cloud_id, R.array.app_cloud_id_path);
		}
		mAppCloudSelector.setTitle("Select Cloud");
		mAppCloudSelector.show();
	}

	/**
	 * The dialog is built once and then pre-filled with the last custom cloudID, which is null
	 * until one is entered.
	 */
	public void onCustomIPClicked(){
		if(dialogCustomIP==null){
			dialogCustomIP = new Dialog(this);
			dialogCustomIP.setContentView(R.layout.dialog_custom_ip);
			dialogCustomIP.setTitle(getString(R.string.enter_custom_id));
			txtCustomIP = (EditText)dialogCustomIP.findViewById(R.id.txtCustomIP);
			dialogCustomIP.findViewById(R.id.btSelect).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCustomOkClicked();
				}
			});
		}
		txtCustomIP.setText(cloudID);
		if(dialogCustomIP!=null){
			dialogCustomIP.show();
		}
	}

	public void onCustomOkClicked(){
		String value = txtCustomIP.getText().toString();
		if(value!=null){
			value = value.toLowerCase().trim();
			if(value.startsWith("http://") || value.startsWith("https://")){
				cloudID = value;
			}else{
				cloudID = "http://" + value;
			}
			if(!cloudID.endsWith("/")){
				cloudID += "/";
			}

			showCloudID(cloudID);
			setAppData("com.mivador.Cloud", cloudID);
			if(dialogCustomIP!=null){
				dialogCustomIP.dismiss();
			}
		}
	}

	public void showCloudID(String cloudId){
		if(cloudId!=null){
			cloudTv.setText(cloudId.replace("http://", ""));
		}		
	}


	private void setNextButton(boolean enable){
		nextBtn.setClickable(enable);
	}

	/**
	 * Returns 1 when all checks pass and 0 otherwise. The IMEI check comes first and shows no
	 * error. On success the server is encoded with the platform default charset, so "a b/c"
	 * becomes "a+b%2Fc".
	 */
	private int inputValid(){

		server = serverEt.getText().toString();
		pinCode = pinEt.getText().toString();
		if(IMEI==null || "".equals(IMEI)){
			return 0;
		}
		if(server==null || "".equals(server)){
			serverEt.setError(getString(R.string.hint_input_address));
			serverEt.requestFocus();
			return 0;
		}
		if(pinCode==null || "".equals(pinCode)){
			pinEt.setError(getString(R.string.hint_input_pincode));
			pinEt.requestFocus();
			return 0;
		}else if(!ValidationUtils.isPincodeFormat(pinCode)){
			pinEt.setError(getString(R.string.error_invalid_pincode));
			pinEt.requestFocus();
			return 0;
		}

		server = URLEncoder.encode(server);
		return 1;
	}


	/**
	 * A null message hides the panel with a 500 ms fade-out; any other message shows it with a 500
	 * ms fade-in. The close button passes null.
	 */
	public void showCheckMessage(String msg){
		View view = findViewById(R.id.layoutMessage);
		if(msg!=null){
			view.setVisibility(View.VISIBLE);
			TextView txtMsg = (TextView)view.findViewById(R.id.txtMessage);
			txtMsg.setText(msg);
			view.findViewById(R.id.btCloseMsg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCheckMessage(null);
				}
			});
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			view.startAnimation(fadeIn);
		}else{
			view.setVisibility(View.GONE);
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);
			view.startAnimation(fadeOut);
		}
	}

	BackPressHandler mBackPressHandler = null;
	/**
	 * Creates the BackPressHandler on first use and returns its result.
	 */
	public boolean onBackClick(){
		if(mBackPressHandler==null){
			mBackPressHandler = new BackPressHandler(this);
		}
		return mBackPressHandler.onBackPress();
	}

	/**
	 * Scans the parallel code and name arrays and returns the name at the matching index. It
	 * returns null for a null or unknown code.
	 */
	public String getLanguageName(String langCode){
		if(langCode!=null){
			String[] names = getResources().getStringArray(R.array.app_languages);
			String[] codes = getResources().getStringArray(R.array.app_languages_code);
			for (int x = 0; x < codes.length; x++) {
				if(langCode.equals(codes[x])){
					return names[x];
				}
			}
		}
		return null;
	}
}
