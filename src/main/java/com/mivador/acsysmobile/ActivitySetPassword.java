/*
 * Asks for the app password twice after registration. The password must be non-empty, pass
 * ValidationUtils.isPasswordMeetRule and match the confirmation; it is then stored, the user is
 * marked registered and the landing screen opens.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.utils.ValidationUtils;

/**
 * Sets the app password after a successful registration.
 */
public class ActivitySetPassword extends AActivityBase {
	private EditText passwordEt;
	private EditText confirmEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_password);
		setTitle(getString(R.string.title_set_password));
		passwordEt = (EditText)findViewById(R.id.sp_et_password);
		confirmEt = (EditText)findViewById(R.id.sp_et_confirm);
		findViewById(R.id.sp_tv_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure, which gets the error and focus; nothing
	 * is stored until all three pass.
	 */
	void onSaveClicked() {
		String password = passwordEt.getText().toString();
		if (password.length() == 0) {
			passwordEt.setError(getString(R.string.error_empty_field));
			passwordEt.requestFocus();
		} else if (!ValidationUtils.isPasswordMeetRule(password)) {
			passwordEt.setError(getString(R.string.error_password_rule));
			passwordEt.requestFocus();
		} else if (!password.equals(confirmEt.getText().toString())) {
			confirmEt.setError(getString(R.string.error_password_confirm));
			confirmEt.requestFocus();
		} else {
			// The password is stored before the user_registered flag, so the flag is only set once
			// a password exists.
			setAppData("app_password", password);
			setAppData("user_registered", "true");
			openLandingActivity(this);
		}
	}
}
