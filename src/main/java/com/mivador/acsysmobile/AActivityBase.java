/*
 * Shared base for the app's screens: each screen inherits a launch setup that picks a variant (app
 * type and version tag) from the package-name suffix, applies the stored language and migrates one
 * stored server address. Settings live in a single private SharedPreferences file named after the
 * package, read and written through the getAppData/setAppData family. The static currActivity and
 * the app type drive navigation: openLandingActivity picks login or a variant's register screen,
 * and openLandingActivityLoginSuccess picks the variant's main screen. onResume sends the three
 * main screens to login when the session is gone, and wires the back button and keyboard hiding.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.blelck.ActivityBleLckL2Access;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.LocationServiceUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AActivityBase extends AppCompatActivity implements K {

	/**
	 * Holds the instance most recently created or resumed, since both onCreate and onResume assign
	 * it.
	 */
	public static AppCompatActivity currActivity;
	
	public static String currentAppVer = "1.0";
	/**
	 * Kept when the package name matches none of the suffixes checked in onCreate.
	 */
	int currentAppType = MIVADOR_MOBILE_10;
	private int localId = 0;
	
	GlobalContext appContext = null;
	int isSessionExpired = 0;
	View mParentView = null;
	WebServiceUtils mWSAppInfo = null;
	
	public String getSimpleDateFormat(String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(new Date());
	}

	public String getSimpleDateFormat() {
		// The default pattern yields a 14-digit timestamp: 4 year, then 2 each for month, day,
		// hour, minute and second.
		return getSimpleDateFormat("yyyyMMddHHmmss");
	}

	public void openLandingActivity(Activity activity) {
		try {
			Intent intent = new Intent();

			// Only the exact string "true" counts as registered; a missing key or any other value
			// leads to a register screen.
			String appData = getAppData("user_registered");

			if (appData != null && appData.equals("true")) {
				intent.setClass(activity, ActivityLogin.class);
				startActivity(intent);
				finish();
			} else {
				// The lock variant has its own register screen, and every other app type shares
				// the common one.
				if (currentAppType == MIVADOR_MOBILE_BLELCK) {
					intent.setClass(activity, ActivityBleLckURegister.class);
				}
               else{
                    intent.setClass(activity, ActivityRegister.class);
				}

				startActivity(intent);
				finish();

			}
		} catch (Exception e) {
			ViewUtils.showLongToastMessage(this, e.toString());
		}
	}

	public void openLandingActivityLoginSuccess(Activity activity) {
		try {
			// Each variant has its own post-login screen; an app type not tested here falls
			// through to the general site-access screen.
			if (currentAppType == MIVADOR_MOBILE_BLE)
				startActivity(new Intent(activity, ActivityCheckIn.class));
			else if (currentAppType == MIVADOR_MOBILE_BLELCK) {
				startActivity(new Intent(activity, ActivityBleLckL2Access.class));
			} else if (currentAppType == MIVADOR_MOBILE_151)
				startActivity(new Intent(activity, ActivitySiteAccess151V.class));
			else
				startActivity(new Intent(activity, ActivitySiteAccess.class));

			// Finishing the current screen keeps back navigation from returning to it.
			finish();
		} catch (Exception e) {
			ViewUtils.showLongToastMessage(this, e.toString());
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Migrate a stored server address to its replacement
		String serverId = getAppData("com.mivador.ServerId");
		if (serverId != null) {
			// Trimming and lower-casing lets case or whitespace variants of the old address still
			// match; once it is rewritten, later launches no longer match.
			if (serverId.trim().toLowerCase().equals("http://203.0.113.10:8731/")) {
				String newServerId = "http://203.0.113.20:8731/";
				setAppData("com.mivador.ServerId", newServerId);
				Logger.writeToSDFile("ServerID Changed");
			}
		}

		GlobalContext.isImageProcessing = false;

		currActivity = this;
		String packageName = getPackageName();
		// The suffixes are exact endings, so the one ending in "151" does not match the "15" test;
		// with no match, the app type and version keep their earlier values.
		if (packageName.endsWith("acsysmobile10")) {
			currentAppType = MIVADOR_MOBILE_10;
			currentAppVer = "AM_1.0";
		} else if (packageName.endsWith("acsysmobile15")) {
			currentAppType = MIVADOR_MOBILE_15;
			currentAppVer = "AM_1.5";
		} else if (packageName.endsWith("acsysmobile151")) {
			currentAppType = MIVADOR_MOBILE_151;
			currentAppVer = "AM_1.5.1";
		} else if (packageName.endsWith("acsysmobileble")) {
			currentAppType = MIVADOR_MOBILE_BLE;
			currentAppVer = "AM_BLE";
		} else if (packageName.endsWith("acsysmobileblelck")) {
			currentAppType = MIVADOR_MOBILE_BLELCK;
			currentAppVer = "AM_BLELCK";
		}

		// This runs before subclasses call setContentView after super.onCreate, so their layouts
		// inflate with the stored locale.
		loadLanguage();

	}

	/**
	 * Strings of only whitespace count as null too, so "  " returns true.
	 */
	public boolean isNull(String string) {
		if (string == null)
			return true;
		else if (string.trim().length() == 0)
			return true;
		else
			return false;
	}

	public void setTitle(View view, String name) {
		if (name != null && view != null) {
			// A view without the title-bar child is left as it is, with no error.
			view = view.findViewById(R.id.txtTitlebar);
			if (view != null)
				((TextView) view).setText(name);
		}
	}

	public void setTitle(String name) {
		if (name != null) {
			View view = findViewById(R.id.txtTitlebar);
			if (view != null) {
				((TextView) view).setText(name);
			}
		}
	}

	@Override
	public void setTitle(int resid) {
		View view = findViewById(R.id.txtTitlebar);
		// A screen with no title bar ignores the call.
		if (view != null) {
			String name = getString(resid);
			if (name != null)
				((TextView) view).setText(name);
			else
				((TextView) view).setText("Mivador");
		}
	}

	void loadLanguage() {
		try {
			// A missing key gives -1, which the next check turns into a stored 0, so the value is
			// set on first launch.
			localId = getAppIntData("LocalId");
		} catch (Exception e) {
			localId = 0;
		}
		if (localId == -1) {
			localId = 0;
			setAppIntData("LocalId", localId);
		}
		loadAppLanguage();
	}

	public void loadAppLanguage() {
		// With no stored language the app falls back to English.
		String lang = getAppData("com.mivador.Language", null);

		if (lang == null)
			lang = "en";

		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;

		// This updates the base context's resources so later string lookups in this activity use
		// the chosen locale.
		getBaseContext().getResources()
				.updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
	}

	/**************************** Preferences ****************************/
	/*** Stored in File like Properties */
	public void setAppData(String key, String data) {
		if (key != null) {
			// Every key is written to the log file; its value is not, as some are secrets (password, PIN).
			Logger.writeToSDFile(key);
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			Editor edtr = sharedPreferences.edit();
			edtr.putString(key, data);
			edtr.commit();
		}
	}

	public String getAppData(String key) {
		if (key != null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			// Gives null for an unknown key, which callers such as openLandingActivity test for.
			return sharedPreferences.getString(key, null);
		}
		return null;
	}

	public String getAppData(String key, String defValue) {
		if (key != null) {
			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						getPackageName(), MODE_PRIVATE);
				// Any failure while reading, such as the key holding a value of another type, is
				// swallowed and the default is returned.
				return sharedPreferences.getString(key, defValue);
			} catch (Exception e) {
			}
		}
		return defValue;
	}

	public void setAppIntData(String key, int data) {
		if (key != null) {
			Logger.log("SET:::" + key + ":::" + String.valueOf(data));
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			Editor edtr = sharedPreferences.edit();
			edtr.putInt(key, data);
			edtr.commit();
		}
	}

	public int getAppIntData(String key) {
		if (key != null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			// The -1 sentinel marks a missing key; loadLanguage relies on it.
			return sharedPreferences.getInt(key, -1);
		}
		return -1;
	}

	public int getAppIntData(String key, int defValue) {
		if (key != null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			return sharedPreferences.getInt(key, defValue);
		}
		return -1;
	}

	public void setAppBoolData(String key, boolean data) {
		if (key != null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			Editor edtr = sharedPreferences.edit();
			edtr.putBoolean(key, data);
			edtr.commit();
		}
	}

	public boolean getAppBoolData(String key) {
		// An absent key reads as false.
		return getAppBoolData(key, false);
	}

	public boolean getAppBoolData(String key, boolean dfValue) {
		if (key != null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getPackageName(), MODE_PRIVATE);
			return sharedPreferences.getBoolean(key, dfValue);
		}
		return false;
	}

	public void setLastOperation(String lastOperation) {
		if (lastOperation == null)
			return;


		setAppData("com.mivador.LOperation", lastOperation);

		// Only the "O" and "CI" operations refresh the stored group id, using the current 14-digit
		// timestamp.
		if (lastOperation.equals("O")
				|| lastOperation
				.equals("CI"))
			setAppData("key@groupid", getDateFormat("yyyyMMddHHmmss"));
	}

	public String getDateFormat(String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String selectedDateTime = sdf.format(new Date(System
				.currentTimeMillis()));
		return selectedDateTime;
	}

	public boolean getUseGps() {
		String res = getAppData("com.mivador.UseGps",
				"false");
		// Any stored value other than exactly "true" means GPS is off.
		if (res.equals("true"))
			return true;
		else
			return false;
	}

	public static boolean hasHardwareRequirementForGPS(
			AActivityBase baseActivity) {
		// Any open location dialog is dismissed first; the method returns false only when it has
		// just shown a new dialog for disabled location services.
		if (baseActivity.getUseGps()) {
			LocationServiceUtils.dismiss();
			if (!LocationServiceUtils.isLocationServiceOn(baseActivity)) {
				if (!LocationServiceUtils.isShowing()) {
					LocationServiceUtils
							.showAlertDialog(baseActivity);
					return false;
				}
			}
		}
		return true;
	}

	public static boolean hasHardwareRequirement(AActivityBase baseActivity,
			boolean hasToCheckGPS) {
		// A null activity skips every check and reports success.
		if (baseActivity != null) {
			if (hasToCheckGPS) {
				// The GPS check needs both the caller's flag and the stored setting to be "true".
				if (baseActivity.getAppData(
						"com.mivador.UseGps", "false").equals("true")) {
					LocationServiceUtils.dismiss();
					if (!LocationServiceUtils.isLocationServiceOn(baseActivity)) {
						if (!LocationServiceUtils.isShowing()) {
							LocationServiceUtils
									.showAlertDialog(baseActivity);
							return false;
						}
					}
				}
			}
			// The connectivity check runs after the GPS check, so it is reached only when that
			// check passed or was skipped.
			InternetUtils.dismiss();
			if (!InternetUtils.isConnected(baseActivity)) {
				if (!InternetUtils.isShowing()) {
					InternetUtils
							.showAlertDialog(baseActivity);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		currActivity = this;

		setKeyboardHideListener();
		Logger.log("ActivityBase ::: OnResume");
		if (appContext == null)
			appContext = GlobalContext.getInstance();
		// Only these three main screens need a live session; the flag is set and login opens with
		// a "session" extra, and this screen is not finished.
		if ((this instanceof ActivitySiteAccess || this instanceof ActivityCheckIn || this instanceof ActivityBleLckL2Access)) {
			Logger.log("this instanceof ActivitySiteAccess | ActivityCheckIn");
			if (!appContext.getSession()) {
				isSessionExpired = 1;
				Intent intent = new Intent(this, ActivityLogin.class);
				intent.putExtra("session", true);
				startActivity(intent);
			}
		}

		View view = findViewById(R.id.imgBack);
		if (view != null) {
			// Any layout with a back image gets the same handler, and subclasses can override
			// onBackClicked to change it.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackClicked();
				}
			});
		}
	}

	public void onBackClicked() {
		finish();
	}

	public void setKeyboardHideListener() {
		// The parent layout is looked up once and cached, so later resumes reuse it.
		if (mParentView == null)
			mParentView = findViewById(R.id.layoutParent);
		// Set up touch listener for non-text box views to hide keyboard.
		if (mParentView != null)
			setupUI(mParentView);
	}
	
	public void hideSoftKeyboard() {
		View focusedView = getCurrentFocus();
		if (focusedView == null)
			return;
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to pass, so the early return above avoids
		// a null dereference.
		inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	}

	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			// Each non-text view hides the keyboard on touch, and returning false lets the touch
			// still reach its normal handling.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard();
					return false;
				}
			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			// Recursion covers the whole subtree, so nested text fields are skipped at any depth.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}	

	@Override
	public void onPause() {
		super.onPause();
	}

	public void sleep(long millis) {
		try {
			// An interrupt ends the sleep early with no error raised.
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	void sendAppInfoTest() {
		// When the web-service handler gets a message, the response string is passed to
		// onAppInfoResponseTest, and any exception is dropped.
		mWSAppInfo = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					onAppInfoResponseTest(mWSAppInfo.requestResponseString()
							.toString());
				} catch (Exception e) {
				}
			}
		});
		mWSAppInfo.setSleepTime(5000);
		mWSAppInfo.sendAppInfo(getPackageName());
	}

	public void onAppInfoResponseTest(String response) {
	}

	public void setLastAccessed(TextView textView, String time, String date) {
		if (textView != null && time != null && date != null) {
			textView.setText(time + " " + date);
		}
	}

	public void showMessage(String text) {
		showMessage(null, text, false);
	}

	String messageText = null;
	boolean exitOnDismiss = false;

	/**
	 * With a handler, the message shows about 100 ms later in the inline message panel, or in a
	 * toast when the layout has none; without one, a toast appears at once.
	 */
	public void showMessage(Handler messageHandler, String text,
			boolean exitOnDismiss) {
		messageText = text;
		this.exitOnDismiss = exitOnDismiss;
		// The runnable reads the shared fields when it runs, so a second call before then replaces
		// the text and the exit flag it uses.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (messageText != null) {
					if (findViewById(R.id.layoutMessage) == null) {
						Toast
								.makeText(AActivityBase.this, messageText,
										Toast.LENGTH_LONG).show();
					} else {
						findViewById(R.id.layoutMessage).setVisibility(
								View.VISIBLE);
						((TextView) findViewById(R.id.txtMessage))
								.setText(messageText);
						findViewById(R.id.btCloseMsg).setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										findViewById(R.id.layoutMessage)
												.setVisibility(View.GONE);
										// Closing the panel ends the screen only when the call
										// asked to exit on dismiss.
										if (AActivityBase.this.exitOnDismiss)
											finish();
									}
								});
					}
				}
			}
		};
		if (messageHandler != null)
			messageHandler.postDelayed(runnable, 100);
		else if (messageText != null) {
			Toast.makeText(AActivityBase.this, messageText, Toast.LENGTH_LONG)
					.show();
		}
	}

	public void setFootPrint(int status, String lastId) {
		try {
			// Nothing is stored unless an id is given, so the id and status are always saved as a
			// pair.
			if (lastId != null) {
				setAppData("com.mivador.FootPrintId", lastId);
				setAppIntData("com.mivador.FootPrint", status);
			}
		} catch (Exception e) {
		}
	}

	public void killProcess(boolean shouldUpdateCertificate) {
		Logger.writeToSDFile("killProcess");
		// Stores the restart flag as 1 or 0 before finishing; only this activity is finished.
		if (shouldUpdateCertificate) {
			setAppIntData("key@restart", 1);
		} else {
			setAppIntData("key@restart", 0);
		}
		finish();
	}
}
