/*
 * Runs LocalNotificationService against the content server serving the sample data and feeds it
 * simulated location fixes, checking which entries raise a notification and what a tap opens. fix
 * moves the clock and delivers a fix on the main looper; awaitNotification waits for the content
 * the service loads on another thread. The service is destroyed after each test so its listener
 * and timers do not carry over.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.talreria.server.ContentServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(
			(android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private ServiceController<LocalNotificationService> controller;

	@BeforeClass
	public static void startContentServer() throws IOException {
		// Started once for the class on localhost:8765, the content_server setting, and shared by
		// all tests.
		ContentServer.main(new String[] { "stubs/server/sample" });
	}

	@After
	public void stopService() {
		if (controller != null)
			controller.destroy();
	}

	@Test
	public void splashScreenStartsTheServiceUnlessItRuns() {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());

		// running is set by hand and reset straight after, so the flag does not leak into other
		// tests.
		LocalNotificationService.running = true;
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		LocalNotificationService.running = false;
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void fixNearADueEntryRaisesItOnce() throws Exception {
		controller = Robolectric.buildService(LocalNotificationService.class).create();
		fix(52.3700, 4.8900);
		Notification notification = awaitNotification();

		// Market is in range too, but its interval has not passed; Concert is not due yet
		assertEquals(1, notifications.size());
		assertEquals("Harbour", shadowOf(notification).getContentTitle());
		assertEquals("The harbour tour starts here", shadowOf(notification).getContentText());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap goes through RedirectActivity, which forwards to the class named in the extras:
		// EntryViewFragmentActivity with entry 101.
		Robolectric.buildActivity(RedirectActivity.class, tap).create();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(EntryViewFragmentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", opened.getStringExtra("entryId"));
		// Raising an entry also marks its cid true in the macroview preferences and appends it to
		// the history.
		assertTrue(app.getSharedPreferences("macroview", Context.MODE_PRIVATE).getBoolean("101", false));
		GCMIntentServiceTest.assertLastSaved(app, "101", "The harbour tour starts here");

		// a fix 110 m on, still in Harbour's range
		fix(52.3710, 4.8900);
		assertEquals(1, notifications.size());
		// About 1.2 km from the first fix (0.009° north is about 1.0 km, 0.01° east at this
		// latitude about 0.68 km), a second notification is raised.
		fix(52.3790, 4.9000);
		assertEquals(2, notifications.size());
	}

	@Test
	public void stoppedServiceRaisesNothing() throws Exception {
		// Threads alive before the service starts, so only timer threads it created are checked
		// later.
		Set<Thread> timers = Thread.getAllStackTraces().keySet();
		controller = Robolectric.buildService(LocalNotificationService.class).create();
		fix(52.3700, 4.8900);
		awaitNotification();
		controller.destroy();

		fix(52.3790, 4.9000);
		assertEquals(1, notifications.size());
		// Market's interval timer is cancelled too
		Thread.sleep(100);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			assertTrue(timers.contains(thread) || !thread.getName().startsWith("Timer"));
	}

	/** The service asks for a fix every ten seconds at the most. */
	private void fix(double latitude, double longitude) {
		// Eleven seconds passes the ten-second limit, so each fix is taken; its elapsed time is
		// set to the advanced clock.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The service loads its content group a second after it starts. */
	private Notification awaitNotification() throws InterruptedException {
		// Polls at most 100 times 100 ms, ten seconds in all, then requires exactly one
		// notification.
		for (int i = 0; i < 100 && notifications.size() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, notifications.size());
		return notifications.getAllNotifications().get(0);
	}
}
