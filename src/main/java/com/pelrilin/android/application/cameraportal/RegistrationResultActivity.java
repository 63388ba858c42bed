/*
 * Displays the "registration_id" extra in an EditText; acknowledge takes a View, the form of a
 * layout click handler, and only finishes the activity.
 */
package com.pelrilin.android.application.cameraportal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** Opened from the push registration notification: shows the registration id. */
public class RegistrationResultActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c2dm_register_result);

		EditText result = (EditText) findViewById(R.id.result);
		result.setText(getIntent().getStringExtra("registration_id"));
	}

	public void acknowledge(View view) {
		finish();
	}
}
