/*
 * Turns GCM push messages into status-bar notifications, and reports registration, deletion and
 * error events through CommonUtilities.displayMessage. For each message, generateNotification
 * reads the "alert" text and the "dfmp" URL from the intent extras. It takes a content id from the
 * URL's type segment, saves a model Notification record, and posts a notification whose tap opens
 * the app with that id. The static fields currentURL and pushURL keep their values between
 * messages, so a message that repeats the previous URL is dropped. The registration id is kept in
 * the static regId.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	/**
	 * Overwritten with a fresh random value before every post, so each notification gets its own
	 * slot instead of replacing the previous one.
	 */
	static int notificationId = -1;
	
	public static Random random = new Random();
	
	static int onRecieveCounter = 0;
	/**
	 * Holds the URL of the last message that was shown. Starting at "dummy" means the first
	 * message is shown unless its URL is exactly that string.
	 */
	private static String currentURL ="dummy";
	private static String pushURL ="";
	public static String regId = null;
	
	public static String FROM_PUSH  = "fromPush";
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		random = new Random();
		
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
		// Kept in a static field so other code can read the id after registration completes.
		regId = registrationId;
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = getString(R.string.gcm_message);

		CommonUtilities.displayMessage(context, message);
		Log.i(TAG, "Got Message");

		// notifies user
		generateNotification(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);

	}

	@Override
	public void onError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// The base class's answer decides whether the operation is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, Intent payloadIntent) {
		int icon = R.drawable.icon;

		boolean isContentList = false;
		boolean isMapList = false;
		boolean proceed = true;
		String alert = "";
		String url = "";
		String cid = "";
		Bundle bundle = payloadIntent.getExtras();

		if (bundle.getString("alert") != null) {
			alert = bundle.getString("alert");
		}

		if (bundle.getString("dfmp") != null) {
			url = bundle.getString("dfmp");
		}

		// a message whose URL matches the previous one is not shown again
		pushURL = url;
		// An empty URL always passes this test. For example, two messages in a row with "x/Item/7"
		// show only the first, while two with no "dfmp" extra both show.
		if (!currentURL.equals(pushURL) || pushURL.equals("")) {
			currentURL = pushURL;
			long when = System.currentTimeMillis();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, alert, when);

			String title = context.getString(R.string.app_name);
			// intent on click on the notification item
			Intent notificationIntent = new Intent(context, ListViewActivity.class);

			// Set the cid from the part of the url after the type segment.
			if (url.contains("ContentList")) {
				isContentList = true;
				// Each branch skips past the segment and its slash, so "a/ContentList/42" yields
				// cid "42" here. "a/Content/42" reaches the Content/ branch and yields the same
				// cid with isContentList false.
				cid = url.substring(url.indexOf("ContentList/") + 12);
			} else if (url.contains("ContentGroup")) {
				isContentList = true;
				cid = url.substring(url.indexOf("ContentGroup/") + 13);	
			} else if (url.contains("Content/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Content/") + 8);
			} else if (url.contains("Dial/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Dial/") + 5);		
			} else if (url.contains("Map/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Map/") + 4);
			} else if (url.contains("MapList/")) {
				isContentList = false;
				isMapList = true;
				cid = url.substring(url.indexOf("MapList/") + 8);
			} else if (url.contains("Item/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Item/") + 5);
			} else {
				proceed = false;
			}

			
			// The record is saved even when the URL type is not recognised, using the cid as its
			// id and the alert as its summary.
			com.talreria.core.model.Notification n = new com.talreria.core.model.Notification();
			n.setId(cid);
			n.setTitle(""+new Date());
			n.setTimestamp(""+new Date());
			n.setSummary(alert);
			n.setRead(false);
			
			com.talreria.core.resources.NotificationManager.getInstance(context).saveNotification(n);
			// An empty URL gets here with proceed false and an empty cid. A non-empty but
			// unrecognised URL skips this block, so the tap opens ListViewActivity with no extras.
			if (proceed||pushURL.equals("")){

				notificationIntent.putExtra("entryId", cid);
				notificationIntent.putExtra("category_push", cid);
				
				// Inverted because the receiving side reads it as "single content": ContentList
				// and ContentGroup URLs give false, and every other recognised type gives true.
				notificationIntent.putExtra("isContent", !isContentList);
				notificationIntent.putExtra("isMapList", isMapList);
				
				
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				notificationIntent.setClass(context, RedirectActivity.class);

				Boolean.parseBoolean(context.getString(R.string.createWithNewUI));
				
				notificationIntent.putExtra(FROM_PUSH, true);
				// This last setClass wins over the earlier ones, so the intent opens
				// SplashScreenActivity carrying the extras and FROM_PUSH.
				notificationIntent.setClass(context, SplashScreenActivity.class);
			}

			notificationId = random.nextInt();
			Random generator = new Random();
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// A random request code keeps each message's PendingIntent separate.
			// FLAG_UPDATE_CURRENT then replaces extras only when two codes happen to collide.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, generator.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title, alert, pendingIntent);
			// The custom three-line layout replaces the standard content view that
			// setLatestEventInfo just built, and shows the app name and the alert.
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_three_lines);

			contentView.setTextViewText(R.id.subject, context.getResources().getString(R.string.app_name));
			contentView.setTextViewText(R.id.message, alert);
			notification.contentView = contentView;
			// Tapping the notification dismisses it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(notificationId, notification);
		}
	}
}
