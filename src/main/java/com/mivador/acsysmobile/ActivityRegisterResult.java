package com.mivador.acsysmobile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows why the registration failed (extra K.KEY_REGISTER_RESULT); OK goes back to the registration form.
 */
public class ActivityRegisterResult extends AActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register_result);
		setTitle(getString(R.string.title_register_result));
		((TextView)findViewById(R.id.txtStatus)).setText(getIntent().getStringExtra("key@registered@result"));
		findViewById(R.id.rs_tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
