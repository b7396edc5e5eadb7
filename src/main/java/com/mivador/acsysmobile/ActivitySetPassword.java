package com.mivador.acsysmobile;

import android.os.Bundle;

/**
 * Sets the app password after a successful registration.
 */
public class ActivitySetPassword extends AActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_password);
	}
}
