/*
 * Confirms a finished key operation: it shows the stored battery level, a tip naming open or close
 * from the stored operation, and a ten-minute countdown. A Runnable on the main-thread Handler
 * subtracts one second, redraws the time and posts itself again until the time runs out. The
 * button closes the screen, and onDestroy removes the pending callback.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class ActivityBleKeySuccess extends AActivityBase {

    /**
     * 1000 * 60 * 10 = 600000 ms, ten minutes.
     */
    private final static int DEFAULT_TIME = 1000 * 60 * 10;
    private int time = DEFAULT_TIME;

    View btn01;
    TextView txtTimer;

    TextView lockStatus;

    ViewBattery keyBatteryStatus;
    private int keyStatus;

    Handler mHandler = new Handler() {
    };

    Runnable postDelayOneSecond = new Runnable() {

        public void run() {

            // On expiry the countdown resets to ten minutes and stops posting, so it only restarts
            // if the Runnable is posted again.
            if (time<=0) {

                mHandler.removeCallbacks(postDelayOneSecond);
                time = DEFAULT_TIME;

                btnStatus.setText(R.string.ok);
            } else {
                time = time - 1000;
                // Example: the first run turns 600000 into 599000, giving h = 0, m = 9, s = 59 and
                // the text "09:59"; hours show only from 3600000 ms up.
                int h = time / 60 / 60 / 1000;
                int m = time / 60 / 1000 % 60;
                int s = time / 1000 % 60;

                String str = "";
                if (h > 0) {
                	str = String.format("%d:%s:%s", h, m < 10 ? "0" + m : String.valueOf(m), s < 10 ? "0" + s : String.valueOf(s));
                }else {
                    str = String.format("%s:%s", m < 10 ? "0" + m : String.valueOf(m), s < 10 ? "0" + s : String.valueOf(s));
                }

                txtTimer.setText(str);
                mHandler.postDelayed(postDelayOneSecond, 1000);
            }

        }
    };
	TextView btnStatus = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_blekey_success);

        setTitle(getString(R.string.title_cgs_codes));

		keyStatus = this.getAppIntData("key@batterylevel");
		txtTimer = (TextView) findViewById(R.id.txtTimer);
        btn01 = findViewById(R.id.btn01);
        keyBatteryStatus = (ViewBattery)findViewById(R.id.key_battery_status);

        keyBatteryStatus.setProgress(keyStatus);

        // Removing first keeps a single countdown chain; the post runs after onCreate returns,
        // once btnStatus and txtTimer are set.
        mHandler.removeCallbacks(postDelayOneSecond);
        mHandler.post(postDelayOneSecond);

        lockStatus = (TextView)findViewById(R.id.textView);

		btnStatus = (TextView)findViewById(R.id.btnStatus);
			
		btnStatus.setText(R.string.ok);

		String tipMessage = getString(R.string.mopro_cgs_code_tip);

		String operation = this.getAppData("com.mivador.Operation");
		// Only "O" counts as open; any other value, null included, shows the locked text, and "%s"
		// in the tip is swapped for the open or close word.
		if("O".equals(operation)) {
			btnStatus.setText(R.string.str_btn_opened);
			tipMessage = tipMessage.replace("%s", getString(R.string.mopro_open));
		} else {
			btnStatus.setText(R.string.str_btn_locked);
			tipMessage = tipMessage.replace("%s", getString(R.string.mopro_close));
		}
        lockStatus.setText(tipMessage);

        btn01.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { handleBtnClick(v); }
        });
    }

    void handleBtnClick(View v) {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the Runnable would keep posting itself after the screen is gone.
        mHandler.removeCallbacks(postDelayOneSecond);
    }

}
