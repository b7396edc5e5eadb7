/*
 * Shows the outcome of a lock access: the battery level read from app data in a ViewBattery, and a
 * status label reading opened when key@operation is "O" and locked otherwise.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.ViewBattery;

public class ActivityBleLckSuccess extends AActivityBase {
	View btn01;
	ViewBattery keyBatteryStatus;
	private int keyStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ble_success);
		this.setTitle(this.getString(R.string.title_ble_lock_access));

		keyStatus = getAppIntData("key@batterylevel");

		btn01 = findViewById(R.id.btn01);
		keyBatteryStatus = (ViewBattery)findViewById(R.id.key_battery_status);
		keyBatteryStatus.setProgress(keyStatus);

		btnStatus = (TextView)findViewById(R.id.btnStatus);
		btnStatus.setText(R.string.ok);

		// A missing operation value also falls to the locked text.
		String operation = getAppData("key@operation");
		if("O".equals(operation)){
			btnStatus.setText(R.string.str_btn_opened);
		}else {
			btnStatus.setText(R.string.str_btn_locked);
		}

		btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBtnClick(v);
			}
		});
	}

	TextView btnStatus = null;

	/**
	 * The button ends the app through the inherited killProcess(true).
	 */
	void handleBtnClick(View v){
		killProcess(true);
	}

}
