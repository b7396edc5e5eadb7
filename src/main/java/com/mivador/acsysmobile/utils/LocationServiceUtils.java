/*
 * Checks whether GPS location is enabled and shows one shared dialog asking the user to turn it
 * on, whose Turn on button opens the location settings screen. The dialog and activity live in
 * static fields, so every caller shares them, and dismiss clears the dialog so the next
 * showAlertDialog builds a new one.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Toast;

import com.mivador.acsysmobile.DialogMivadorAlert;
import com.mivador.acsysmobile.R;

public class LocationServiceUtils {

	static Activity mActivity = null;
	static DialogMivadorAlert mDialog = null;
	static LocationManager manager;

	public static boolean isLocationServiceOn(Context context) {

		manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is checked; network-based location alone still gives false.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}

		return false;
	}

	public static void dismiss() {
		if (mDialog != null) {
			mDialog.dismissDialog();
		}
		
		mDialog = null;
	}

	public static boolean isShowing(){

		if (mDialog != null) {
			return mDialog.isShowing();
		} else {
			return false;
		}
		
	}
	
	public static void showAlertDialog(Activity act) {

		// Read by the Turn on listener, so even a reused dialog opens Settings from the latest
		// activity.
		mActivity = act;

		// A dialog still showing is reused. Once dismissed, by a button or otherwise, a new one is
		// built for the activity given.
		if (mDialog == null || !mDialog.isShowing()) {

			mDialog = new DialogMivadorAlert(act, R.layout.dialog_alert);

			mDialog.setTitle(act.getString(R.string.attention));

			mDialog.setMessage(act.getString(R.string.alert_gps));

			mDialog.setPositive(act.getString(R.string.turnon),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mDialog != null) {
								mDialog.dismissDialog();
							}

							openLocationServiceIntent(mActivity);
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
	
	private static void openLocationServiceIntent(Activity act) {

		Intent intent;
		if(act != null){
			// The toast shows first; if starting the settings screen throws, the exception is
			// ignored and only the toast remains.
			Toast.makeText(act, act.getString(R.string.hint_turn_on_gps), Toast.LENGTH_LONG).show();
			try{
				intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				act.startActivity(intent);
			}catch(Exception e){}
		}

	}
}
