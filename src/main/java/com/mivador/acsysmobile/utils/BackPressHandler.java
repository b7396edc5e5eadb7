/*
 * Exits the activity on a second back press within 1.5 seconds, and otherwise shows a hint toast.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;

import com.mivador.acsysmobile.R;

public class BackPressHandler {
	
	public static final int INTERVAL_BACK = 1500;
	
	Activity mActivity = null;
	/**
	 * The last two press times. Slots are overwritten in turn, as chosen by backIndex.
	 */
	long[] mBackPressMillis = new long[2];

	
	long diffMillis = 0l;
	int backIndex = 0;
	
	public BackPressHandler(Activity act) {
		mActivity = act;
	}

	public boolean onBackPress() {
		
		ViewUtils.dismissToastMessage();
		// The first press fills both slots, so the difference is 0 and only the hint shows.
		// Example: presses at 1000 and 2000 ms differ by 1000, which is under 1500, so the
		// activity finishes.
		if ( mBackPressMillis[0] == 0 ) {
			mBackPressMillis[0] = System.currentTimeMillis();
			mBackPressMillis[1] = System.currentTimeMillis();
		} else {
			mBackPressMillis[backIndex] = System.currentTimeMillis();
		}
		backIndex = (backIndex + 1) % 2;
		diffMillis = Math.abs(mBackPressMillis[1] - mBackPressMillis[0]);
		
		if ( ( diffMillis < INTERVAL_BACK ) && ( diffMillis > 0 ) ) {
			mActivity.finish();
		} else  {
			ViewUtils.showToastMessage(mActivity, mActivity.getString(R.string.hint_tap_to_back));
		}
		return true;
	}
}
