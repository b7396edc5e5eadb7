package com.mivador.acsysmobile;

import android.os.Bundle;

/**
 * Registration of the phone with the access-control server (app types 10, 15, 16, 25).
 */
public class ActivityRegister extends AActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
	}

	/**
	 * Clears the marker of a half-filled form saved before a language restart.
	 */
	public static void resetFillData(AActivityBase activityBase) {
		if (activityBase != null) {
			activityBase.setAppData("hasdata@init", null);
		}
	}
}
