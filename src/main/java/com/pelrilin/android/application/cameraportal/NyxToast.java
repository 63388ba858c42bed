package com.pelrilin.android.application.cameraportal;

import android.content.Context;
import android.widget.Toast;

public class NyxToast {

	/** Shows the message to the user as a toast. */
	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
