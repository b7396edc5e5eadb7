/*
 * Registers the phone with the access-control server. It collects a server address, a key serial
 * and a PIN, plus a device identifier, and validates them in inputValid. It stores them as app
 * data and sends a registration request through WebServiceUtils. The reply's RequestResult decides
 * between password setup (code 1) and the failure screen (any other code). Language and cloud are
 * picked from DialogSelector lists. Choosing a language saves the half-filled form under
 * "hasdata@init" and restarts the activity, and loadFilledData then restores the form. onStop
 * clears that marker unless a language change has set resetValue to 0.
 */
package com.mivador.acsysmobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Registration of the phone with the access-control server (app types 10, 15, 16, 25).
 */
public class ActivityRegister extends AActivityBase implements View.OnClickListener {
	/**
	 * Device identifier from fetchIMEI: the telephony device id or, when that is empty or refused,
	 * ANDROID_ID. If it stays empty, inputValid refuses to register without showing an error.
	 */
	private String IMEI;
	private EditText serverEt;
	private EditText keyEt;
	private EditText pinEt;
	/**
	 * Filled by inputValid on each register click; server is URL-encoded there before
	 * onRegisterClicked stores it.
	 */
	private String server;
	private String keySerial;
	private String pinCode;
	/**
	 * Last cloud id accepted by loadCloudInfo; onCustomIPClicked prefills its dialog with it.
	 */
	private String cloudID;
	/**
	 * Display name of the current language; the language selector compares a pick against it to
	 * ignore choosing the same language again.
	 */
	private String languageName;
	private TextView languageTv;
	private TextView cloudTv;
	WebServiceUtils wbHandler = null;
	/**
	 * 1 means onStop clears the saved-form marker; the language selector sets 0 just before the
	 * restart so the form survives it.
	 */
	int resetValue = 1;
	/**
	 * Both selectors are built on first use and reused, so their item arrays are set only once.
	 */
	DialogSelector mAppLangSelector = null;
	DialogSelector mAppCloudSelector = null;
	Dialog dialogCustomIP = null;
	TextView txtCustomIP = null;
	BackPressHandler mBackPressHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		// fetchIMEI must run before initView, which shows IMEI in its text view; init must follow
		// initView because it writes into the views initView looks up.
		fetchIMEI();
		initView();
		init();
	}

	private void initView() {
		setTitle(getString(R.string.register));
		serverEt = (EditText)findViewById(R.id.rm_et_server);
		keyEt = (EditText)findViewById(R.id.rm_et_keyserial);
		pinEt = (EditText)findViewById(R.id.rm_et_pincode);
		cloudTv = (TextView)findViewById(R.id.rm_et_cloud);
		cloudTv.setOnClickListener(this);
		languageTv = (TextView)findViewById(R.id.rm_et_lang);
		languageTv.setOnClickListener(this);
		findViewById(R.id.back_layout).setOnClickListener(this);
		findViewById(R.id.rm_tv_register).setOnClickListener(this);
		((TextView)findViewById(R.id.txtIMEIVAL)).setText(IMEI);
	}

	void fetchIMEI() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without phone-state permission getDeviceId throws SecurityException, which is treated
		// the same as having no id.
		try {
			IMEI = tm.getDeviceId();
		} catch (SecurityException e) {
			IMEI = null;
		}
		if (TextUtils.isEmpty(IMEI)) {
			// newer Android keeps the IMEI from apps: the phone's own id stands in for it
			IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Only a non-null id is stored; when both lookups give nothing, the previous stored value
		// is kept.
		if (IMEI != null) {
			setAppData("com.mivador.IMEI", IMEI);
		}
	}

	private void init() {
		// Falls back to "en" when no language is stored; if the code is not in app_languages_code,
		// getLanguageName gives null and the layout's text stays.
		String languageToLoad = getAppData("com.mivador.Language", "en");
		languageName = getLanguageName(languageToLoad);
		if (languageName != null) {
			languageTv.setText(languageName);
		}
		loadFilledData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rm_tv_register:
			// The hardware check runs before any validation and ends the click when it fails.
			if (!hasHardwareRequirement(this, false)) return;
			if (inputValid()) {
				onRegisterClicked();
			}
			break;
		case R.id.rm_et_cloud:
			onCloudServerClicked();
			break;
		case R.id.rm_et_lang:
			onLanguageClicked();
			break;
		case R.id.back_layout:
			// The back area only hides the soft keyboard; it does not leave the screen.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		}
	}

	public void onRegisterClicked() {
		// The inputs are stored before the request; the processing dialog stays up until
		// onRegisterResponse dismisses it.
		setAppData("com.mivador.ServerId", server);
		setAppData("com.mivador.KeySerialNumber", keySerial);
		setAppData("com.mivador.Pin", pinCode);
		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		wbHandler = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any message to this handler is taken as "reply ready"; its content is not
				// inspected and the text is read from wbHandler instead.
				if (wbHandler != null) {
					onRegisterResponse(wbHandler.requestResponseString().toString());
				}
			}
		});
		wbHandler.requestRegistration();
	}

	public void onRegisterResponse(String response) {
		ViewUtils.dismissDialog();
		try {
			// RequestResult 1 means success and any other number is passed on as the error code. A
			// reply that is not JSON or lacks the key becomes -1; for example, {"RequestResult":5}
			// leads to onRegisterFailed(5).
			int code = new JSONObject(response).getInt("RequestResult");
			if (code == 1) {
				onRegisterSuccess();
			} else {
				onRegisterFailed(code);
			}
		} catch (Exception e) {
			onRegisterFailed(-1);
		}
	}

	public void onRegisterSuccess() {
		// Finishing first removes the form from the back stack, so going back from password setup
		// does not return here.
		finish();
		startActivity(new Intent(this, ActivitySetPassword.class));
	}

	public void onRegisterFailed(int errorCode) {
		// The error text comes from the code, and an empty or missing text falls back to
		// registration_failed. This activity stays open, so closing the result screen returns to
		// the form.
		String msg = GlobalContext.getResponeString(getApplicationContext(), String.valueOf(errorCode));
		Intent intent = new Intent(this, ActivityRegisterResult.class);
		intent.putExtra("key@registered@result", TextUtils.isEmpty(msg) ? getString(R.string.registration_failed) : msg);
		startActivity(intent);
	}

	@Override
	public void onStop() {
		if (resetValue == 1) {
			resetFillData(this);
		}
		super.onStop();
	}

	/**
	 * Clears the marker of a half-filled form saved before a language restart.
	 */
	public static void resetFillData(AActivityBase activityBase) {
		// Passing null does nothing; other screens can call this statically to drop the saved
		// form.
		if (activityBase != null) {
			activityBase.setAppData("hasdata@init", null);
		}
	}

	public void loadFilledData() {
		// With the marker set, the cloud and the server and key text are restored; the PIN is
		// never saved, so it always starts empty. Without the marker, the default cloud from
		// resources is used.
		if (getAppData("hasdata@init") != null) {
			loadCloudInfo(getAppData("com.mivador.CloudName"), getAppData("com.mivador.Cloud"));
			serverEt.setText(getAppData("server@init", ""));
			keyEt.setText(getAppData("key@init", ""));
		} else {
			loadCloudInfo(getString(R.string.app_default_cloud_name), getString(R.string.app_default_cloud_id));
		}
	}

	public void saveFilledData() {
		// Runs each time the language selector opens, so a restart caused by a new language keeps
		// the server and key text.
		setAppData("hasdata@init", "1");
		setAppData("server@init", serverEt.getText().toString());
		setAppData("key@init", keyEt.getText().toString());
	}

	public void loadCloudInfo(String cloudName, String cloudId) {
		// A null name or id leaves the current cloud unchanged; both are persisted so that
		// loadFilledData can restore them after a restart.
		if (cloudName != null && cloudId != null) {
			cloudID = cloudId;
			cloudTv.setText(cloudName);
			setAppData("com.mivador.Cloud", cloudId);
			setAppData("com.mivador.CloudName", cloudName);
		}
	}

	public void onLanguageClicked() {
		saveFilledData();
		if (mAppLangSelector == null) {
			mAppLangSelector = new DialogSelector(getString(R.string.hint_language), this, new DialogSelector.DialogSelectorListener() {
				@Override
				public void onItemClicked(int pos, String name, String code) {
					// Re-picking the current language does nothing, so no restart happens.
					if (name.equals(languageName)) return;
					resetValue = 0;
					languageName = name;
					languageTv.setText(name);
					onLanguageSelected(pos, code);
				}
			});
			// The two arrays are parallel: the name at position i belongs to the code at position
			// i.
			mAppLangSelector.setArrays(R.array.app_languages, R.array.app_languages_code);
		}
		mAppLangSelector.setTitle(getString(R.string.hint_language));
		mAppLangSelector.show();
	}

	public void onLanguageSelected(int pos, String langCode) {
		// The activity is restarted with its own intent; init then reads the new
		// com.mivador.Language value and loadFilledData restores the saved form.
		if (langCode != null) {
			Logger.writeToSDFile("Language Index : " + pos + ", Code : " + langCode);
			setAppData("com.mivador.LanguageIndex", String.valueOf(pos));
			setAppData("com.mivador.Language", langCode);
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	public void onCloudServerClicked() {
		if (mAppCloudSelector == null) {
			mAppCloudSelector = new DialogSelector(getString(R.string.cloud_address), this, new DialogSelector.DialogSelectorListener() {
				@Override
				public void onItemClicked(int pos, String name, String code) {
					// The entry whose code is "0" opens the free-text dialog instead of selecting
					// a cloud.
					if (code.equals("0")) {
						onCustomIPClicked();
					} else {
						loadCloudInfo(name, code);
					}
				}
			});
			mAppCloudSelector.setArrays(R.array.app_cloud_id, R.array.app_cloud_id_path);
		}
		mAppCloudSelector.setTitle(getString(R.string.cloud_address));
		mAppCloudSelector.show();
	}

	public void onCustomIPClicked() {
		if (dialogCustomIP == null) {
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
		dialogCustomIP.show();
	}

	public void onCustomOkClicked() {
		String value = txtCustomIP.getText().toString().toLowerCase().trim();
		if (!value.startsWith("http://") && !value.startsWith("https://")) {
			value = "http://" + value;
		}
		if (!value.endsWith("/")) {
			value += "/";
		}
		loadCloudInfo(value.replace("http://", ""), value);
		dialogCustomIP.dismiss();
	}

	private boolean inputValid() {
		// Server and key are trimmed but the PIN is not. The checks run in order and the first
		// failing field gets the error and focus; an empty IMEI fails silently.
		server = serverEt.getText().toString().trim();
		keySerial = keyEt.getText().toString().trim();
		pinCode = pinEt.getText().toString();
		if (TextUtils.isEmpty(IMEI)) {
			return false;
		}
		if (server.length() == 0) {
			serverEt.setError(getString(R.string.hint_input_address));
			serverEt.requestFocus();
			return false;
		}
		if (!ValidationUtils.isKeySerialFormat(keySerial)) {
			// An empty key gets the empty-field message; a non-empty key in the wrong format gets
			// the invalid-serial message.
			keyEt.setError(getString(keySerial.length() == 0 ? R.string.error_empty_field : R.string.error_invalid_keyserial));
			keyEt.requestFocus();
			return false;
		}
		if (pinCode.length() == 0) {
			pinEt.setError(getString(R.string.hint_input_pincode));
			pinEt.requestFocus();
			return false;
		} else if (!ValidationUtils.isPincodeFormat(pinCode)) {
			pinEt.setError(getString(R.string.error_invalid_pincode));
			pinEt.requestFocus();
			return false;
		}
		// Encoding happens only after every check has passed, so the stored ServerId is the
		// encoded form, for example "a b" becomes "a+b". The one-argument form uses the platform
		// default charset.
		server = URLEncoder.encode(server);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Created on the first back press and then reused, so its state carries over between
		// presses.
		if (mBackPressHandler == null) {
			mBackPressHandler = new BackPressHandler(this);
		}
		mBackPressHandler.onBackPress();
	}

	public String getLanguageName(String langCode) {
		// Looks up the code's index in the code array and returns the name at that index. For
		// example, codes {en, de} and "de" give names[1]; an unknown code gives null.
		String[] names = getResources().getStringArray(R.array.app_languages);
		String[] codes = getResources().getStringArray(R.array.app_languages_code);
		for (int x = 0; x < codes.length; x++) {
			if (codes[x].equals(langCode)) {
				return names[x];
			}
		}
		return null;
	}
}
