/*
 * Shows a result screen with the stored battery level, an opened or locked button label, and a
 * ten-minute countdown. onCreate starts postDelayOneSecond on mHandler. Each run takes one second
 * off, writes the rest to txtTimer and posts itself again. At zero it resets the time, hides the
 * battery layout and sets the label to OK. onDestroy removes the pending runnable, and the button
 * just finishes the screen.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class ActivityBleSuccess extends AActivityBase
{	
	/**
	 * Countdown length in milliseconds: 10 × 60 × 1000 = 600000, ten minutes.
	 */
	private static final int DEFAULT_TIME = 10 * 60 * 1000;
	private int time = DEFAULT_TIME;
	
	View btn01;
	private int keyStatus ;
	ViewBattery keyBatteryStatus;
	TextView lockStatus;
	TextView txtTimer;
	View layoutBattery = null;
	TextView btnStatus = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ble_cgs_withpin);
		setTitle(getString(R.string.title_cgs_codes));
		layoutBattery = findViewById(R.id.layoutBattery);
		keyStatus = getAppIntData("key@batterylevel");
		txtTimer = (TextView) findViewById(R.id.txtTimer);
		
		btn01 = findViewById(R.id.btn01);
		keyBatteryStatus = (ViewBattery) findViewById(R.id.key_battery_status);
		keyBatteryStatus.setProgress(keyStatus);
		// Removing before posting leaves only one pending chain of the runnable.
		mHandler.removeCallbacks(postDelayOneSecond);
		mHandler.post(postDelayOneSecond);
		lockStatus = (TextView) findViewById(R.id.textView);
		btnStatus = (TextView) findViewById(R.id.btnStatus);
		btnStatus.setText(R.string.ok);
		if("O".equals(getAppData("com.mivador.Operation")))
		{
			btnStatus.setText(R.string.str_btn_opened);
		}else{
			btnStatus.setText(R.string.str_btn_locked);
		}
		btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBtnClick(v);
			}
		});
    }
	
	
	void handleBtnClick(View v){
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(postDelayOneSecond);
	}
	
	/**
	 * No messages are handled; the handler only queues postDelayOneSecond on the main thread.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			
		};
	};
	
	
	Runnable postDelayOneSecond =  new Runnable() {
        @Override
        public void run() {
            // 每秒减少一秒;
            if (time <= 0){
                // 操作完成
                mHandler.removeCallbacks(postDelayOneSecond);
                time = DEFAULT_TIME;
                layoutBattery.setVisibility(View.GONE);
                btnStatus.setText(R.string.ok);
            }else{
                // Starting from 600000, the first run leaves 599000: hours 0, minutes 9, seconds
                // 59, shown as "09:59". Single digits get a leading zero, and hours appear only
                // when above zero.
                time = time - 1000;
                int hours = time/60/60/1000;
                int minutes = time /60 / 1000 % 60;
                int seconds = time /1000 % 60;
                String temp;
                if(hours > 0){
                    temp = String.format("%d:%s:%s", hours, minutes < 10 ? "0" + minutes : minutes,seconds < 10 ? "0" + seconds : seconds);
                }else{
                    temp = String.format("%s:%s",minutes < 10 ? "0" + minutes : minutes,seconds < 10 ? "0" + seconds : seconds);
                }
                txtTimer.setText(temp);
                mHandler.postDelayed(postDelayOneSecond, 1000);
            }
        }
    };
}
