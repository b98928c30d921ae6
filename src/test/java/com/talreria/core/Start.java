/*
 * Runs the app's flow end to end and prints what comes of it: the splash screen starts the
 * location service, a fix at 52.37, 4.89 is given, then a GCM registration and one push whose
 * alert and dfmp come from the system properties of those names. It prints each toast, each
 * notification's title, text, target and extras, and the history rows. The content server must
 * already be running.
 */
package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.talreria.core.resources.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The README's start: Robolectric does the device's part, with the content server running. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The service is built from the intent the splash screen started, as the system would do.
		Robolectric.buildService(LocalNotificationService.class, shadowOf(app).getNextStartedService()).create();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.37);
		fix.setLongitude(4.89);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Three seconds cover the service's content load, which begins a second after it is
		// created.
		Thread.sleep(3000);

		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		for (Intent intent : new Intent[] {
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"),
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", System.getProperty("alert"))
						.putExtra("dfmp", System.getProperty("dfmp")) }) {
			gcm.onHandleIntent(intent);
			// Each intent is handled on this thread, then the main looper shows the toast it
			// posted before it is printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		for (Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("Notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | "
					+ n.extras.get(Notification.EXTRA_TEXT) + " | opens " + tap.getComponent().getClassName() + " " + tap.getExtras());
		}
		try (Cursor history = NotificationManager.getInstance(app).getReadableDatabase()
				.rawQuery("SELECT id, title, summary FROM notification", null)) {
			while (history.moveToNext())
				System.out.println("History: " + history.getString(0) + " | " + history.getString(1) + " | " + history.getString(2));
		}
	}
}
