/*
 * Static helpers for network state: whether a network is active, its type, cellular and Wi-Fi
 * signal levels, and one shared "no network" dialog that offers to open Settings. All state sits
 * in static fields, so the dialog, the last activity and the signal listener are shared by every
 * caller. signalStrength must run before getSignalStrength returns a reading; until then it gives
 * -1. showAlertDialog must run before setPositiveListener or setNegativeListener have a dialog to
 * change.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mivador.acsysmobile.DialogMivadorAlert;
import com.mivador.acsysmobile.R;

public class InternetUtils {

	static DialogMivadorAlert mDialog = null;

	static Activity mActivity = null;
	static TelephonyManager mTelephonyManager = null;
	public static MPhoneStateListener mPhoneStateListener;
	static ConnectivityManager cm = null;

	/**
	 * True when the active network is connected or still connecting; false when there is no active
	 * network.
	 */
	public static boolean isConnected(Context context) {
		boolean isConnected = false;

		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnectedOrConnecting()) {
			isConnected = true;
		}

		return isConnected;
	}

	public static int getNetworkType(Context context) {

		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnectedOrConnecting()) {
			return info.getType();
		} else {
			// -1 means no active or connecting network; otherwise the value is a
			// ConnectivityManager type constant such as TYPE_WIFI.
			return -1;
		}

	}

	public static boolean isShowing() {

		if (mDialog != null) {
			return mDialog.isShowing();
		} else {
			return false;
		}
	}

	public static void dismiss() {

		if (mDialog != null) {
			mDialog.dismissDialog();
		}

		// Cleared so the next showAlertDialog builds a fresh dialog.
		mDialog = null;

	}

	/**
	 * A null activity leaves the stored one unchanged.
	 */
	public static void setActivity(Activity act) {

		if (act != null) {
			mActivity = act;
		}

	}

	public static void showAlertDialog(Activity act) {

		// Stored so the Turn on button opens Settings from the latest activity passed, even when
		// an older dialog is reused.
		mActivity = act;

		// A dialog still showing is reused. Once dismissed, by a button or otherwise, a new one is
		// built for the activity given.
		if (mDialog == null || !mDialog.isShowing()) {

			mDialog = new DialogMivadorAlert(act, R.layout.dialog_alert);

			mDialog.setTitle(act.getString(R.string.attention));

			mDialog.setMessage(act.getString(R.string.hint_no_network));

			mDialog.setPositive(act.getString(R.string.turnon),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The buttons only dismiss; the next call builds a new dialog.
							if (mDialog != null) {
								mDialog.dismissDialog();
							}

							openMobileNetworkIntent(mActivity);
						}
					});

			mDialog.setNegative(act.getString(R.string.cancel),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mDialog != null) {
								mDialog.dismissDialog();
							}

						}
					});
		}

		mDialog.showDialog();
	}

	/**
	 * Changes only the current dialog; a later showAlertDialog that builds a new one restores the
	 * default buttons.
	 */
	public static void setPositiveListener(String name, View.OnClickListener clk) {

		if (clk != null && mDialog != null) {
			mDialog.setPositive(name, clk);
		}

	}

	public static void setNegativeListener(String name, View.OnClickListener clk) {

		if (clk != null && mDialog != null) {
			mDialog.setNegative(name, clk);
		}

	}

	private static void openMobileNetworkIntent(Activity act) {
		Intent intent;

		if (act != null) {

			// Opens the device's main Settings screen; without an activity nothing happens.
			intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			act.startActivity(intent);

		}
	}

	public static int getSignalStrength() {
		if (mPhoneStateListener != null) {
			return mPhoneStateListener.getCurrSignalStrength();
		} else {
			return -1;
		}
	}

	public static void signalStrength(Activity act) {

		mActivity = act;

		// Each call replaces the listener that getSignalStrength reads, and stops the one before.
		if (mTelephonyManager != null && mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener, MPhoneStateListener.LISTEN_NONE);
		}
		mPhoneStateListener = new MPhoneStateListener(mActivity);

		mTelephonyManager = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);

		mTelephonyManager.listen(mPhoneStateListener,
				MPhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

	}

	public static int getWifiStrength(Activity act) {
		
		if (act != null) {
			WifiManager wifiManager = (WifiManager) act
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// calculateSignalLevel maps the RSSI onto 100 levels, so the result runs from 0 to 99,
			// and -1 is returned when no activity is given.
			return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
		} else {
			return -1;
		}
		
	}

}
