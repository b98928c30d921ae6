/*
 * Drives GCMIntentService under Robolectric by handing it GCM intents directly and checking the
 * toasts, notifications and history rows that follow. Each intent goes through deliver, which
 * handles it on the test thread and then idles the main looper so posted toasts appear. Push
 * intents carry the text in alert and a URL in dfmp; status intents carry one extra.
 * assertLastSaved is shared with LocalNotificationServiceTest.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talreria.core.resources.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
	private final ShadowNotificationManager notifications = shadowOf(
			(android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void pushShowsToastSavesHistoryAndNotifiesOncePerUrl() {
		// The URL's last path segment, 42, becomes both entryId and category_push, and a
		// ContentList URL opens the splash screen with isContent and isMapList false.
		deliver(push("Concert tonight", "http://server/ContentList/42"));

		assertEquals(app.getString(R.string.gcm_message), ShadowToast.getTextOfLatestToast());
		Notification notification = notifications.getNotification(GCMIntentService.notificationId);
		View view = notification.contentView.apply(app, null);
		assertEquals(app.getString(R.string.app_name), ((TextView) view.findViewById(R.id.subject)).getText());
		assertEquals("Concert tonight", ((TextView) view.findViewById(R.id.message)).getText());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("42", tap.getStringExtra("entryId"));
		assertEquals("42", tap.getStringExtra("category_push"));
		assertFalse(tap.getBooleanExtra("isContent", true));
		assertFalse(tap.getBooleanExtra("isMapList", true));
		assertTrue(tap.getBooleanExtra(GCMIntentService.FROM_PUSH, false));
		assertLastSaved(app, "42", "Concert tonight");

		// The same URL a second time leaves the count at one, so no second notification is raised
		// for it.
		deliver(push("Concert tonight", "http://server/ContentList/42"));
		assertEquals(1, notifications.size());
	}

	@Test
	public void tapTargetFollowsTheUrlKind() {
		// A MapList URL also opens the splash screen, with 7 as entryId and both flags true.
		Intent tap = tapOf(push("Map", "http://server/MapList/7"));
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("7", tap.getStringExtra("entryId"));
		assertTrue(tap.getBooleanExtra("isContent", false));
		assertTrue(tap.getBooleanExtra("isMapList", false));

		// A URL of no known kind opens ListViewActivity directly and carries no entry id.
		tap = tapOf(push("Unknown", "http://server/Other/1"));
		assertEquals(ListViewActivity.class.getName(), tap.getComponent().getClassName());
		assertFalse(tap.hasExtra("entryId"));

		// an empty URL is shown every time
		assertEquals(SplashScreenActivity.class.getName(), tapOf(push("Hello", "")).getComponent().getClassName());
		tapOf(push("Hello", ""));
		// MapList, Other and the two empty-URL pushes give four notifications, so each got an id
		// of its own.
		assertEquals(4, notifications.size());
	}

	@Test
	public void statusIntentsShowTheirMessages() {
		// Registration, unregistration, a plain error, the recoverable SERVICE_NOT_AVAILABLE error
		// and deleted messages each show their own string, with the error id or the count 3
		// formatted in.
		assertToast(registration("registration_id", "REG-1"), app.getString(R.string.gcm_registered));
		assertEquals("REG-1", GCMIntentService.regId);
		assertToast(registration("unregistered", "com.talreria.core"), app.getString(R.string.gcm_unregistered));
		assertToast(registration("error", "ACCOUNT_MISSING"), app.getString(R.string.gcm_error, "ACCOUNT_MISSING"));
		assertToast(registration("error", "SERVICE_NOT_AVAILABLE"),
				app.getString(R.string.gcm_recoverable_error, "SERVICE_NOT_AVAILABLE"));
		assertToast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", 3), app.getString(R.string.gcm_deleted, 3));
		// None of these status intents posts a notification.
		assertEquals(0, notifications.size());
	}

	private void assertToast(Intent intent, String expected) {
		deliver(intent);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	static void assertLastSaved(Context context, String id, String summary) {
		// Reads the newest history row, highest _id first, and compares its id and summary
		// columns.
		try (Cursor history = NotificationManager.getInstance(context).getReadableDatabase()
				.rawQuery("SELECT id, summary FROM notification ORDER BY _id DESC", null)) {
			assertTrue(history.moveToFirst());
			assertEquals(id, history.getString(0));
			assertEquals(summary, history.getString(1));
		}
	}

	private static Intent push(String alert, String dfmp) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert).putExtra("dfmp", dfmp);
	}

	private static Intent registration(String key, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value);
	}

	private void deliver(Intent intent) {
		// Called directly, onHandleIntent runs on the test thread instead of the IntentService
		// worker; idle then runs what was posted to the main looper.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent tapOf(Intent push) {
		deliver(push);
		// The notification under GCMIntentService.notificationId is the one the latest push
		// raised, which the checks after each push rely on.
		return shadowOf(notifications.getNotification(GCMIntentService.notificationId).contentIntent).getSavedIntent();
	}
}
