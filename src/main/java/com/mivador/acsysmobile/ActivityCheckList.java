/*
 * An activity whose creation only calls the base class and whose click handler has an empty body.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class ActivityCheckList extends AActivityBase implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View arg0) {
	}

}
