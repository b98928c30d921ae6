package com.talreria.core;

import android.content.Context;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.ResourceManager;

/**
 * Holds, once per process, what the app has from the content server: its configuration and the
 * session id.
 */
public class BaseAppHelper {

	private static final String TAG = "BaseAppHelper";

	private static BaseAppHelper instance;
	private static ResourceManager resourceManager;

	private volatile ApplicationConfiguration applicationConfiguration;
	private String sessionId;

	public interface ApplicationConfigurationCallbackHandler {
		void onResult(ApplicationConfiguration applicationConfiguration);
	}

	public static synchronized BaseAppHelper getInstance(Context context) {
		if (instance == null) {
			resourceManager = new ResourceManager(context.getString(R.string.content_server));
			instance = new BaseAppHelper();
		}
		return instance;
	}

	public static ResourceManager getResourceManager() {
		return resourceManager;
	}

	/**
	 * Returns the configuration held from an earlier load, null before the first. When reload is
	 * set or none is held, it is loaded off the main thread, kept and handed to the handler.
	 */
	public ApplicationConfiguration getApplicationConfiguration(boolean reload,
			final ApplicationConfigurationCallbackHandler handler) {
		ApplicationConfiguration held = applicationConfiguration;
		if (reload || held == null) {
			new Thread(() -> {
				try {
					applicationConfiguration = resourceManager.loadApplicationConfiguration();
					handler.onResult(applicationConfiguration);
				} catch (Exception e) {
					Log.e(TAG, "getApplicationConfiguration", e);
				}
			}).start();
		}
		return held;
	}

	/** The session id held; when none is held and create is set, a new one from the server. */
	public synchronized String getSessionId(boolean create) {
		if (sessionId == null && create) {
			try {
				sessionId = resourceManager.createSession();
			} catch (Exception e) {
				Log.e(TAG, "getSessionId", e);
			}
		}
		return sessionId;
	}
}
