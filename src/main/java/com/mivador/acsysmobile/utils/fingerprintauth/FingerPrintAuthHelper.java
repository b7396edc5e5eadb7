/*
 * Checks the Android version, then the fingerprint hardware, then the enrolled fingerprints, and
 * reports the first one missing to the callback. When all three are present, it asks
 * FingerprintManager to authenticate and forwards the outcome. Each helper from getHelper holds
 * one context and one callback, and each startAuth call starts a new authentication.
 */
package com.mivador.acsysmobile.utils.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint login: startAuth reports through the callback why it cannot listen, or listens for
 * one fingerprint and reports success or an error.
 */
public class FingerPrintAuthHelper {
    private final Context mContext;
    private final FingerPrintAuthCallback mCallback;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        // A null manager is reported the same way as absent hardware, so the later calls on
        // manager never see null.
        if (manager == null || !manager.isHardwareDetected()) {
            mCallback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            mCallback.onNoFingerPrintRegistered();
            return;
        }
        // Only success and errors are forwarded; a finger that does not match goes to
        // onAuthenticationFailed, which is not overridden, so the callback hears nothing and
        // listening goes on.
        manager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mCallback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // String.valueOf turns a null errString into the text "null" instead of throwing.
                mCallback.onAuthFailed(errorCode, String.valueOf(errString));
            }
        }, null);
    }
}
