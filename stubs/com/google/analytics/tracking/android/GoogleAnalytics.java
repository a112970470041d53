/*
 * Stand-in for Google Analytics v3 (libGoogleAnalyticsServices), an analytics service that is not
 * served by any package registry. Only the members the app calls; hits are kept in memory, so
 * every run is a dry run.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/**
	 * Ignored; in the library, dry run stops hits being sent.
	 */
	public void setDryRun(boolean dryRun) {
	}

	public Logger getLogger() {
		return logger;
	}
}
