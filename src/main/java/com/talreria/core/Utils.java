package com.talreria.core;

import android.os.StrictMode;

public final class Utils {

	/** Lets the calling thread use the network and disk. */
	public static void disableThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
