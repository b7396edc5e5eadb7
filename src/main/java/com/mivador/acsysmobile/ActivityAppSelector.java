/*
 * Shows the login layout after the shared base setup and calls an empty UI setup hook.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;

public class ActivityAppSelector extends AActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		initUI();
	}

	public void initUI() {
	}
}
