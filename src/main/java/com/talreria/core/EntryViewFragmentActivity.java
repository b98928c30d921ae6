package com.talreria.core;

import android.app.Activity;

/**
 * Opened from a notification. Its screen belongs to the rest of the app, which is not here.
 */
public class EntryViewFragmentActivity extends Activity {
}
