package com.talreria.core.model;

/**
 * The app's configuration from the content server.
 */
public class ApplicationConfiguration {

	/** The content group whose entries raise local notifications; "" when none is given. */
	private String localNotificationsCID = "";

	public String getLocalNotificationsCID() {
		return localNotificationsCID;
	}

	public void setLocalNotificationsCID(String localNotificationsCID) {
		this.localNotificationsCID = localNotificationsCID;
	}
}
