package com.mivador.acsysmobile.blelck;

import android.os.Bundle;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;

/**
 * Registers a level-1 lock ("LOCCESS").
 */
public class ActivityBleLckL1Register extends AActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blelck_register);
	}
}
