/*
 * Stand-in for Google Analytics v3's Logger (an analytics service): the stand-in logs nothing.
 */
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	/**
	 * Ignored; the library's logger filters by this level.
	 */
	public void setLogLevel(LogLevel level) {
	}
}
