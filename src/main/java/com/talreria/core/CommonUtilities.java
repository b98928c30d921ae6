package com.talreria.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class CommonUtilities {

	/** Shows the message as a toast; callers may be on any thread, so it is posted to the main one. */
	static void displayMessage(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
	}
}
