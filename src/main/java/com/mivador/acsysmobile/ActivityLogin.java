/*
 * Login screen that opens the app after a password or fingerprint match. Two quick taps on reset
 * instead clear the registration data and restart at ActivityMain. Repeated wrong passwords lock
 * out entry for a set time, with the count and time kept in stored app data. The "session" extra
 * decides what a login does: without it the landing screen opens, and with it the session is
 * marked active and this screen finishes. Fingerprint listening starts on each resume, and only a
 * successful match acts.
 */
package com.mivador.acsysmobile;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.fingerprintauth.FingerPrintAuthCallback;
import com.mivador.acsysmobile.utils.fingerprintauth.FingerPrintAuthHelper;

public class ActivityLogin extends AActivityBase implements FingerPrintAuthCallback {

    /**
     * True when the screen is opened with the "session" extra, meaning a session check rather than
     * a fresh start.
     */
    boolean isSessionCheck = false;
    EditText txtPassword = null;
    int mCount = 0;
    long currMillis;
    long prevMillis;

    FingerPrintAuthHelper mFingerPrintAuthHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);
        isSessionCheck = getIntent().getBooleanExtra("session", false);
        initTest();

    }

    void initTest() {
        Logger.writeToSDFile("LOGIN SCREEN");
        Logger.writeToSDFile("SMSGATEWAY:::" + getAppData("com.mivador.Gateway"));
        Logger.writeToSDFile("SERVERID:::" + getAppData("com.mivador.ServerId"));
        Logger.writeToSDFile("RELAY:::" + getAppData("com.mivador.Cloud"));
        setTitle(getString(R.string.login));
        txtPassword = (EditText) findViewById(R.id.l_et_password);
        mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);
        findViewById(R.id.l_ll_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processLogin();
            }
        });
        // Both stamps start when the screen opens, so a first reset tap within two seconds of
        // opening already counts.
        lastResetPressed = System.currentTimeMillis();
        currResetPressed = System.currentTimeMillis();
        findViewById(R.id.l_ll_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processReset();
            }
        });
        findViewById(R.id.imgMivadorLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogoTap();
            }
        });
    }

    /**
     * Counts taps that each come within 500 ms of the one before; a slower tap, or the very first,
     * resets the count to 0. The sixth tap of a quick run lifts the count to 5 and fills the
     * password field with a fixed string.
     */
    void onLogoTap() {
        prevMillis = currMillis;
        currMillis = System.currentTimeMillis();
        if (prevMillis > 0) {
            if ((currMillis - prevMillis) < 500) {
                mCount++;
            } else {
                mCount = 0;
            }
        } else {
            mCount = 0;
        }
        if (mCount > 4) {
            txtPassword.setText("Aa,1234");
            mCount = 0;
        }
    }

    long currResetPressed = 0;
    long lastResetPressed = 0;
    int tapCount = 0;

    /**
     * Two taps less than two seconds apart trigger the reset; a slower tap restarts the count at 1
     * and shows a hint. For example, taps at 0 s and 1.5 s give counts 1 and 2.
     */
    void processReset() {
        lastResetPressed = currResetPressed;
        currResetPressed = System.currentTimeMillis();
        Logger.log("currResetPressed:::" + currResetPressed);
        Logger.log("lastResetPressed:::" + lastResetPressed);
        Logger.log("diff:::" + (currResetPressed - lastResetPressed));
        if ((currResetPressed - lastResetPressed) < (2 * 1000)) {
            tapCount++;
        } else {
            tapCount = 1;
        }
        Logger.log("TAPCOUNT:::" + tapCount);
        if (tapCount >= 2) {
            // The session is marked active before the registration data are wiped.
            updateSession();
            ActivityRegister.resetFillData(this);
            setAppData("user_registered", "false");
            setAppData("app_password", null);
            setAppData("com.mivador.Cloud", null);
            setAppData("com.mivador.CloudName", null);

            setAppData("com.mivador.KeySerialNumber", null);
            setAppData("com.mivador.IMEI", null);
            setAppData("com.mivador.Gateway", null);
            setAppData("com.mivador.SiteId", null);
            setAppData("com.mivador.Pin", null);
            setAppData("com.mivador.BluetoothAddress", null);

            setAppData("com.mivador.AppInfoStatus", "0");
            setAppData("com.mivador.AppInfoValue", null);
            Intent mainIntent = new Intent(this, ActivityMain.class);
            startActivity(mainIntent);
            finish();
        } else {
            ViewUtils.showToastMessage(this, getString(R.string.hint_tap_to_reset));
        }
    }

    GlobalContext appContext = null;

    /**
     * Rejects entry while the stored failure count has reached the limit and the last failure is
     * within the timeout; otherwise it compares the typed text with the stored password. A null
     * stored password always fails the comparison and counts as a wrong entry.
     */
    void processLogin() {
        String password = getAppData("app_password");

        if (getAppIntData("key@wrong_password_count") >= AppSettings.getWrongPasswordRepeatCount()) {
            // The failure time is saved as decimal text of epoch milliseconds and parsed back
            // here.
            long loginFailureTime = Long.parseLong(getAppData("key@wrong_password_time"));
            if ((System.currentTimeMillis() - loginFailureTime) <= AppSettings.getWrongPasswordTimeout()) {
                txtPassword.setError(getString(R.string.hint_input_exceed));
                txtPassword.setText("");
                return;
            }
        }
        String enteredPassword = txtPassword.getText().toString();
        if (enteredPassword == null || "".equals(enteredPassword)) {
            txtPassword.setError(getString(R.string.hint_input_login_password));
            txtPassword.requestFocus();
            return;
        } else if (password != null && enteredPassword.equals(password)) {
            // A match clears the failure count, so the lockout check is skipped until the limit is
            // reached again.
            setAppIntData("key@wrong_password_count", 0);
            setAppData("key@wrong_password_time", String.valueOf(System.currentTimeMillis()));
            if (enteredPassword.equals(password)) {
                Logger.log("PASSWORD MATCHED");
                updateSession();
                if (!isSessionCheck) {
                    openLandingActivityLoginSuccess(this);
                } else {
                    startSession();
                    finish();
                }
            }
        } else {
            txtPassword.setError(getString(R.string.hint_input_not_match));
            txtPassword.requestFocus();
            txtPassword.setText("");
            // Each failure raises the count by one and restarts the lockout clock, so the timeout
            // runs from the latest wrong entry.
            setAppIntData("key@wrong_password_count", getAppIntData("key@wrong_password_count", 0) + 1);
            setAppData("key@wrong_password_time", String.valueOf(System.currentTimeMillis()));

            return;
        }
    }

    /**
     * Fetches the shared GlobalContext once, refreshes its session and marks it active;
     * startSession only does the marking.
     */
    void updateSession() {
        if (appContext == null) {
            appContext = GlobalContext.getInstance();
        }
        if (appContext != null) {
            appContext.updateSession();
            appContext.setSession("true");
        }
    }

    void startSession() {
        if (appContext == null) {
            appContext = GlobalContext.getInstance();
        }
        appContext.setSession("true");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening restarts on every resume, so a returning user can sign in by fingerprint.
        mFingerPrintAuthHelper.startAuth();
    }

    /**
     * Works like a password match, except that this screen finishes in both cases.
     */
    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        updateSession();
        if (!isSessionCheck) {
            gotoNextScreen();
        } else {
            startSession();
        }
        finish();
    }

    /**
     * Failures, missing hardware and missing enrolment leave password entry as the only way in.
     */
    @Override
    public void onAuthFailed(int i, String s) {

    }

    @Override
    public void onNoFingerPrintHardwareFound() {
    }

    @Override
    public void onBelowMarshmallow() {

    }

    @Override
    public void onNoFingerPrintRegistered() {

    }

    void gotoNextScreen() {
        openLandingActivityLoginSuccess(this);
    }

    DialogMivadorAlert mFPAlert = null;

    /**
     * Builds the alert once and reuses it; "turn on" opens the system Settings screen, and cancel
     * just dismisses it.
     */
    public void configureFingerPrint() {
        if (mFPAlert == null) {
            mFPAlert = new DialogMivadorAlert(this, R.layout.dialog_alert);
            mFPAlert.setTitle(getString(R.string.attention));
            mFPAlert.setMessage(getString(R.string.hint_fp_not_registered));
            mFPAlert.setPositive(getString(R.string.turnon), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFPAlert != null) {
                        mFPAlert.dismissDialog();
                    }
                    Intent newScreen = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(newScreen);
                }
            });
            mFPAlert.setNegative(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFPAlert != null) {
                        mFPAlert.dismissDialog();
                    }
                }
            });
        }
        if (mFPAlert != null) {
            mFPAlert.showDialog();
        }
    }

}
