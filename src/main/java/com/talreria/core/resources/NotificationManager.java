/*
 * Keeps the notification history in the SQLite database notifications.db; callers share one
 * instance from getInstance and append rows with saveNotification, and the tests read them back by
 * _id.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.model.Notification;

/**
 * The notification history: a row per saved notification in the table "notification".
 */
public class NotificationManager extends SQLiteOpenHelper {

	private static NotificationManager instance;

	private NotificationManager(Context context) {
		super(context, "notifications.db", null, 1);
	}

	public static synchronized NotificationManager getInstance(Context context) {
		// Holds the application context rather than the caller's, so the shared helper does not
		// keep an activity alive.
		if (instance == null)
			instance = new NotificationManager(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT,"
				+ " timestamp TEXT, summary TEXT, read INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each call inserts a new row, even for an id already saved; the autoincrement _id keeps
	 * insertion order, which is how the newest row is found.
	 */
	public synchronized void saveNotification(Notification n) {
		ContentValues values = new ContentValues();
		values.put("id", n.getId());
		values.put("title", n.getTitle());
		values.put("timestamp", n.getTimestamp());
		values.put("summary", n.getSummary());
		values.put("read", n.isRead());
		getWritableDatabase().insert("notification", null, values);
	}
}
