package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the activity that the CLASS_NAME extra names, handing on the intent's extras, and
 * finishes.
 */
public class RedirectActivity extends Activity {

	public static final String CLASS_NAME = "className";
	public static final String ENTRY_VIEW_ACTIVITY = EntryViewActivity.class.getName();
	public static final String ENTRY_VIEW_FRAGMENT_ACTIVITY = EntryViewFragmentActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getIntent());
		intent.setClassName(this, intent.getStringExtra(CLASS_NAME));
		startActivity(intent);
		finish();
	}
}
