/*
 * Fetches each resource as one string from the server address plus a path, then reads XML bodies
 * with a pull parser into model objects; the session id comes back as plain text. Every call
 * blocks on the network, so BaseAppHelper runs the configuration load on a thread of its own.
 */
package com.talreria.core.resources;

import android.app.Activity;
import android.util.Xml;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Loads the app's resources from the content server and parses them into the model.
 */
public class ResourceManager {

	private final String server;

	public ResourceManager(String server) {
		this.server = server;
	}

	/** Asks the server for a new session id. */
	public String createSession() throws IOException {
		// trim drops the whitespace and line breaks around the id before it is sent back in a
		// query string.
		return load("Session").trim();
	}

	public ApplicationConfiguration loadApplicationConfiguration() throws Exception {
		XmlPullParser parser = parser("ApplicationConfiguration");
		// nextTag skips the prolog and any leading whitespace to the root element, whose
		// localNotificationsCID attribute is read; when it is absent the empty default stays.
		parser.nextTag();
		ApplicationConfiguration ac = new ApplicationConfiguration();
		String cid = parser.getAttributeValue(null, "localNotificationsCID");
		if (cid != null)
			ac.setLocalNotificationsCID(cid);
		return ac;
	}

	/**
	 * Loads group cid's content list for the session and hands it to the callback on the calling
	 * thread. Nothing is cached, whatever reload says; no caller gives an activity or a language.
	 */
	public void loadCategoryContentList(Activity activity, String sessionId, String cid, boolean reload,
			String language, XmlResourceLoadedCallback<CategoryContentList> callback) throws Exception {
		XmlPullParser parser = parser("ContentList/" + cid + "?sessionId=" + sessionId);
		CategoryContentList ccl = new CategoryContentList();
		List<CategoryContent> categories = ccl.getCategoryContent();
		SimpleDateFormat pushDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// Every event to the end of the document is visited, but only start tags act, so nesting
		// and text content are ignored.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			} else if (parser.getName().equals("categoryContent")) {
				// Headers go to the latest category until the next categoryContent, so a
				// contentHeader before any category makes get(-1) throw.
				categories.add(new CategoryContent());
			} else if (parser.getName().equals("contentHeader")) {
				ContentHeader ch = new ContentHeader();
				ch.setCid(parser.getAttributeValue(null, "cid"));
				ch.setTitle(parser.getAttributeValue(null, "title"));
				ch.setSummary(parser.getAttributeValue(null, "summary"));
				// latitude, longitude, intervalToSecondaryRadius and pushDate are required: a
				// missing one reaches its parse call as null, and the exception ends the load
				// before the callback runs.
				ch.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "latitude")));
				ch.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "longitude")));
				ch.setZoomRadius(parser.getAttributeValue(null, "zoomRadius"));
				ch.setSecondaryZoomRadius(parser.getAttributeValue(null, "secondaryZoomRadius"));
				ch.setIntervalToSecondaryRadius(Integer.parseInt(parser.getAttributeValue(null, "intervalToSecondaryRadius")));
				ch.setPushDate(pushDateFormat.parse(parser.getAttributeValue(null, "pushDate")));
				categories.get(categories.size() - 1).getHeaders().add(ch);
			}
		}
		callback.xmlResourceLoaded(ccl);
	}

	private XmlPullParser parser(String path) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(load(path)));
		return parser;
	}

	/** A status other than 2xx throws. */
	private String load(String path) throws IOException {
		try (Scanner scanner = new Scanner(new URL(server + path).openStream(), "UTF-8")) {
			// The delimiter \A matches only at the input's start, so next returns the whole body
			// as one token; an empty body throws NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
