/*
 * Start-up screen that waits until the needed runtime permissions are granted and then opens the
 * landing activity. A single Handler drives a one-second loop. Each resume posts a permission
 * check. A check that finds anything missing requests it and posts itself again. A check that
 * finds everything granted posts the move on, which opens the landing screen, drops pending
 * messages and then posts this screen's finish.
 */
package com.mivador.acsysmobile;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.Menu;

import com.mivador.acsysmobile.utils.Logger;

public class ActivityMain extends AActivityBase {

    /**
     * Milliseconds between each step of the handler loop.
     */
    public static final int DELAY = 1000;
    public static final int REQUEST_ACCESS_1 = 999;

    /**
     * Negative what codes for the three handler steps.
     */
    public static final int WHAT_MOVE_TO_NEXT = -1;
    public static final int WHAT_KILL_ACTIVITY = -2;
    public static final int WHAT_HAS_PERMISSION = -3;

    Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        Logger.writeToSDFile("ActivityMain");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.writeToSDFile("Mivador:" + getPackageName());
        Logger.writeToSDFile("Mivador:" + String.valueOf(30));
        initHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the permission check again.
        if (mHandler != null) {
            mHandler.removeMessages(WHAT_HAS_PERMISSION);
        }
    }

    /**
     * The handler is created once and reused; every call posts a fresh permission check one DELAY
     * later.
     */
    public void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == WHAT_MOVE_TO_NEXT) {
                        moveToNextScreen();
                    } else if (msg.what == WHAT_KILL_ACTIVITY) {
                        killActivity();
                    } else if (msg.what == WHAT_HAS_PERMISSION) {
                        hasPermission();
                    }
                }
            };
        }

        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(WHAT_HAS_PERMISSION, DELAY);
        }
    }

    /**
     * Reports false for the MIVADOR_MOBILE_BLELCK app type, so that type never asks for the
     * fingerprint permission.
     */
    private boolean isFPSensorAvailable() {
        if (currentAppType == MIVADOR_MOBILE_BLELCK) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } else {
            FingerprintManagerCompat sensor = FingerprintManagerCompat.from(this);
            return sensor.isHardwareDetected();
        }
    }

    int noPermissionCount = 0;

    /**
     * A missing permission adds two to noPermissionCount, one in needPermission and one here; only
     * zero versus non-zero is used. Grants given in the system dialog are picked up by the next
     * poll.
     */
    public void hasPermission() {
        noPermissionCount = 0;
        if (!needPermission("android.permission.ACCESS_FINE_LOCATION")) noPermissionCount++;
        if (!needPermission("android.permission.ACCESS_COARSE_LOCATION")) noPermissionCount++;
        if (!needPermission("android.permission.WRITE_EXTERNAL_STORAGE")) noPermissionCount++;
        if (!needPermission("android.permission.READ_PHONE_STATE")) noPermissionCount++;

        if (isFPSensorAvailable()) {
            if (!needPermission("android.permission.USE_FINGERPRINT")) noPermissionCount++;
        }

        if (!needPermission("android.permission.CAMERA")) noPermissionCount++;
        if (noPermissionCount == 0) {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(WHAT_MOVE_TO_NEXT, DELAY);
            }
        } else {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(WHAT_HAS_PERMISSION, DELAY);
            }
        }
    }

    /**
     * Returns false and requests the permission when it is not granted; a null name counts as
     * granted.
     */
    boolean needPermission(String permission) {
        // Requests the permission if it is not granted yet
        if (permission != null) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                noPermissionCount++;
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        REQUEST_ACCESS_1);
                return false;
            }
        }
        return true;
    }


    /**
     * Acts only while the latest check found nothing missing.
     */
    public void moveToNextScreen() {
        if (noPermissionCount == 0) {
            openActivityByRegistration();
            if (mHandler != null) {
                // Posted after openActivityByRegistration clears the queue, so this finish message
                // survives.
                mHandler.sendEmptyMessageDelayed(WHAT_KILL_ACTIVITY, DELAY);
            }
        }
    }

    public void killActivity() {
        try {
            finish();
        } catch (Exception e) {
        }

    }

    /**
     * Clearing every pending message first stops any queued permission check from running after
     * the landing screen opens.
     */
    private void openActivityByRegistration() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        openLandingActivity(this);
    }

    /**
     * Reports the menu as shown without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
