/*
 * Receives the outcome of FingerPrintAuthHelper.startAuth: one of three reasons it cannot listen,
 * or later a success or an error.
 */
package com.mivador.acsysmobile.utils.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Results of FingerPrintAuthHelper.startAuth.
 */
public interface FingerPrintAuthCallback {
    void onNoFingerPrintHardwareFound();
    void onNoFingerPrintRegistered();
    void onBelowMarshmallow();
    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);
    void onAuthFailed(int errorCode, String message);
}
