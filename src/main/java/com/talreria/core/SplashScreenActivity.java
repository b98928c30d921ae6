package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: it starts the local notification service unless that runs already.
 */
public class SplashScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LocalNotificationService.running)
			startService(new Intent(this, LocalNotificationService.class));
	}
}
