package com.mivador.acsysmobile;

import android.os.Bundle;

/**
 * Shows why the registration failed (extra K.KEY_REGISTER_RESULT).
 */
public class ActivityRegisterResult extends AActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register_result);
	}
}
