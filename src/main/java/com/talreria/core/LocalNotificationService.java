/*
 * Watches the device location and posts local notifications for content headers whose coordinates
 * are near the user. After the application configuration arrives, startNotificationListeners
 * schedules a daily timer that reloads the category content list named by the configuration. On
 * each reload, and on each location fix from either listener, sendNotifications measures the
 * distance to every header of the first category. It notifies when the user is within the header's
 * radius, its push date has passed, and its cid is not yet marked in the "macroview" preferences.
 * Headers whose two radii differ instead get a one-second polling timer. onDestroy cancels all
 * timers and location updates.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(11)
public class LocalNotificationService extends Service {

	/**
	 * True from onCreate until onDestroy, and readable by other code to tell whether the service
	 * is alive.
	 */
	public static boolean running;
	/**
	 * Daily reload timers. These are replaced whenever startNotificationListeners runs again.
	 */
	private HashSet<Timer> listeners = new HashSet<Timer>();
	/**
	 * Per-header polling timers. The set is synchronized because timer threads remove their own
	 * entries while onDestroy may be clearing it.
	 */
	private final Set<Timer> intervalTimers = Collections.synchronizedSet(new HashSet<Timer>());

	private CategoryContentList categoryContentList;
	private NotificationManager mNotificationManager;
	private SharedPreferences prefs;

	private final static String TAG = "LocalNotificationService";

	private BaseAppHelper baseAppHelper;

	@Override
	public void onCreate() {
		super.onCreate();

		createWithNewUI = Boolean.parseBoolean(getString(R.string.createWithNewUI));
		running = true;

		baseAppHelper = BaseAppHelper.getInstance(this);

		Utils.disableThreadPolicy();

		prefs = getApplicationContext().getSharedPreferences("macroview",
				Context.MODE_PRIVATE);

		// The configuration may come back at once, through the callback, or both. Either way
		// startNotificationListeners runs, and it cancels the previous timers first, so a second
		// call replaces the first schedule rather than doubling it.
		ApplicationConfiguration ac = baseAppHelper.getApplicationConfiguration(true,
				new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
					// Handle the server response and start the listeners
					
					@Override
					public void onResult(ApplicationConfiguration applicationConfiguration) {
						startNotificationListeners(applicationConfiguration);
					}
				});

		// If starting the listeners throws, it is logged and location updates are not requested.
		try {

			if (ac != null)
				startNotificationListeners(ac);

			requestLocationUpdates();

		} catch (Exception e) {
			Log.e(TAG, "onCreate", e);
		}

	}

	/**
	 * Location updates come at most once per 10,000 ms and only after at least 50 m of movement.
	 */
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 50; // in Meters
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000 * 10; // in
																		// Millisecond
	protected LocationManager locationManager;
	private MyLocationListener gpsListener;
	private MyLocationListener networkListener;

	private void requestLocationUpdates() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		// Listeners are created on each call and kept in fields so removeLocationUpdates can
		// unregister the same instances.
		gpsListener = new MyLocationListener();
		networkListener = new MyLocationListener();

		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES,
				MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, networkListener);

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES,
				MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, gpsListener);

	}

	/**
	 * Any exception is swallowed, including the one thrown when locationManager was never created
	 * because onCreate failed before requesting updates.
	 */
	private void removeLocationUpdates() {
		try {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		removeLocationUpdates();
		for (Timer listener : listeners)
			listener.cancel();
		listeners.clear();
		// The lock must be held while iterating the synchronized set, because polling timers
		// remove themselves from it concurrently.
		synchronized (intervalTimers) {
			for (Timer timer : intervalTimers)
				timer.cancel();
			intervalTimers.clear();
		}
	}

	public synchronized void startNotificationListeners(ApplicationConfiguration ac) {
		for (Timer listener : listeners)
			listener.cancel();
		listeners.clear();
		// An empty id cancels the old schedule and starts none.
		if (!ac.getLocalNotificationsCID().equals(""))
			scheduleNotificationGroup(ac.getLocalNotificationsCID());

	}

	private void scheduleNotificationGroup(final String key) {
		TimerTask updateCategoryTask = new TimerTask() {
			public void run() {
				try {
					// With no session the run is skipped, and the next attempt comes a day later.
					String sessionId = baseAppHelper.getSessionId(true);
					if (sessionId != null) {
						BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionId, key, true, null,
								new XmlResourceLoadedCallback<CategoryContentList>() {
									@Override
									public void xmlResourceLoaded(CategoryContentList ccl) {
										// Replaces the list that later location fixes are checked
										// against.
										categoryContentList = ccl;

										try {
											sendNotifications("CCL", null);
										} catch (Exception e) {
											Log.e(TAG, "sendNotifications", e);
										}

									}
								});
					}
				} catch (Exception e) {
					Log.e(TAG, "scheduleNotificationGroup", e);
				}

			}
		};
		Timer listener = new Timer();
		// The first run comes after 1 second, then every 86,400,000 ms (24 hours). Each Timer runs
		// on its own thread.
		listener.schedule(updateCategoryTask, 1000, 1000 * 60 * 60 * 24);
		listeners.add(listener);
	}

	/**
	 * from is used only for logging.
	 */
	private void sendNotifications(String from, Location mylocation) throws Exception {

		// The listeners pass their fix; the content reload reads the last network, else GPS, fix.
		if (mylocation == null)
			mylocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (mylocation == null)
			mylocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mylocation == null)
			return;

		Log.i(TAG, "Location from=" + from);
		Log.i(TAG, "Location Lat=" + mylocation.getLatitude() + ", Long=" + mylocation.getLongitude());

		// A single Location is reused for every header, with only its latitude and longitude reset
		// each time.
		Location notificationlocation = new Location(LocationManager.NETWORK_PROVIDER);

		if (categoryContentList != null) {
			// Only the headers of the first CategoryContent are checked.
			for (int i = 0; i < categoryContentList.getCategoryContent().get(0).getHeaders().size(); i++) {
				final ContentHeader ch = categoryContentList.getCategoryContent().get(0).getHeaders().get(i);

				notificationlocation.setLatitude(ch.getLatitude());
				notificationlocation.setLongitude(ch.getLongitude());

				// distance should be less than radius to send notification
				float distance = mylocation.distanceTo(notificationlocation);

				// A radius that does not parse skips this header only.
				final float zoomRadiusInMeters;
				final float secondaryZoomRadiusInMeters;
				try {
					zoomRadiusInMeters = Float.parseFloat(ch.getZoomRadius());
					secondaryZoomRadiusInMeters = Float.parseFloat(ch.getSecondaryZoomRadius());
				} catch (NumberFormatException e) {
					Log.e(TAG, "sendNotifications", e);
					continue;
				}

				// The interval only matters when the two radii differ, because with equal radii
				// this header is handled in one step below.
				int intervalToSecondaryRadius = 0;
				if (secondaryZoomRadiusInMeters != zoomRadiusInMeters) {
					intervalToSecondaryRadius = ch.getIntervalToSecondaryRadius();
				}
				// Minutes to milliseconds, for example 5 gives 300,000. A result of zero selects
				// the single-step branch.
				final int intervalToSecondaryRadiusInMillis = intervalToSecondaryRadius * 1000 * 60;
				final int j = i;
				if (intervalToSecondaryRadiusInMillis != 0) { // intervals are set

					final Timer intervalTimer = new Timer();
					final long start = System.currentTimeMillis();

					TimerTask checkforIntervalTask = new TimerTask() {
						public void run() {
							try {
								long now = System.currentTimeMillis();
								long timeDiff = now - start;

								// distance is the value measured when this task was created, so
								// later fixes do not change it. For example, with zoom radius 500,
								// secondary radius 200 and distance 300, the header is notified on
								// the first tick after the interval has passed.
								if (distance > secondaryZoomRadiusInMeters
										&& timeDiff > intervalToSecondaryRadiusInMillis
										&& ch.getPushDate().getTime() <= System.currentTimeMillis()
										&& !prefs.getBoolean(ch.getCid(), false)) {
									sendNotification(ch, j);

									intervalTimer.purge();
									intervalTimer.cancel();
									intervalTimers.remove(intervalTimer);
								} else if (distance <= secondaryZoomRadiusInMeters
										|| prefs.getBoolean(ch.getCid(), false)) {
									// Inside the secondary radius, or sent already: this can't fire.
									intervalTimer.cancel();
									intervalTimers.remove(intervalTimer);
								}

							} catch (Exception e) {
								Log.e(TAG, "scheduleNotificationGroup", e);
							}
						}
					};

					// within the inner rim, due and not sent before: start the
					// timer for sending the notification
					if (distance <= zoomRadiusInMeters &&
							ch.getPushDate().getTime() <= System.currentTimeMillis() &&
							!prefs.getBoolean(ch.getCid(), false)) {

						// Polls every second, starting one second from now, until one of the
						// branches above cancels it.
						intervalTimer.schedule(checkforIntervalTask, 1000, 1000);
						intervalTimers.add(intervalTimer);

					}

				} else { // there are no intervals set
					// within the inner rim, due and not sent before
					if (distance <= zoomRadiusInMeters &&
							ch.getPushDate().getTime() <= System.currentTimeMillis() &&
							!prefs.getBoolean(ch.getCid(), false)) {

						// Without an interval, the header is notified as soon as it is within the
						// zoom radius.
						sendNotification(ch, i);
					}
				}

			}
		}
	}

	/**
	 * Builds an ongoing notification for one header that opens RedirectActivity with the chosen
	 * entry screen named in an extra. It marks the header's cid as sent so later checks skip it,
	 * and saves a model record.
	 */
	private void sendNotification(ContentHeader ch, int i) {

		Intent notificationIntent = null;

		try {
			if (Build.VERSION.SDK_INT >= 13 && createWithNewUI) {
				notificationIntent = new Intent(this, EntryViewFragmentActivity.class);
			} else {
				notificationIntent = new Intent(this, EntryViewActivity.class);
			}
		} catch (Exception e) {
			notificationIntent = new Intent(this, EntryViewActivity.class);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// This replaces the class chosen above. The real target travels in the CLASS_NAME extra
		// instead.
		notificationIntent.setClass(getBaseContext(), RedirectActivity.class);

		try {
			if (Build.VERSION.SDK_INT >= 13 && createWithNewUI) {
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
			} else {
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
			}
		} catch (Exception e) {

			notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
		}

		// A value from 0 to 99 serves as both request code and notification id. Two headers
		// drawing the same value share one slot, and FLAG_UPDATE_CURRENT gives the earlier
		// PendingIntent the later entryId.
		int randomNumber = (int) (Math.random() * 100);

		notificationIntent.putExtra("entryId", ch.getCid());

		notificationIntent.setAction(Intent.ACTION_MAIN);

		// the next two lines initialize the Notification, using the
		// configurations above
		PendingIntent contentIntent = PendingIntent.getActivity(this, randomNumber, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification(R.drawable.icon, ch.getSummary(),
				System.currentTimeMillis());

		notification.setLatestEventInfo(this, ch.getTitle(), ch.getSummary(), contentIntent);

		notification.icon = R.drawable.icon;
		// The notification cannot be swiped away, and tapping it cancels it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_NO_CLEAR;

		ch.setViewed(true);

		// commit writes the flag synchronously, so from here on every check sees this cid as
		// already sent.
		prefs.edit().putBoolean(ch.getCid(), true).commit();
		
		com.talreria.core.model.Notification n = new com.talreria.core.model.Notification();
		n.setId(ch.getCid());
		n.setTitle(""+new Date());
		n.setTimestamp(""+new Date());
		n.setSummary(ch.getSummary());
		n.setRead(false);
		com.talreria.core.resources.NotificationManager.getInstance(this).saveNotification(n);
		
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(randomNumber, notification);

	}

	CharSequence contentTitle = "";
	CharSequence contentText = "";

	/**
	 * The default is replaced in onCreate by the createWithNewUI resource.
	 */
	boolean createWithNewUI = true;
	Notification notification;

	private int icon = R.drawable.icon;
	CharSequence tickerText = "Hello";
	long when = System.currentTimeMillis();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service works only when started.
		return null;
	}

	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// loop to check through the list of notification and then trigger
			try {
				// Each fix is passed straight in, so the last-known-location lookup in
				// sendNotifications is not needed on this path.
				sendNotifications("OnLocation Chnage", location);
			} catch (Exception e) {
				Log.e(TAG, "sendNotifications", e);
			}

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}
}
