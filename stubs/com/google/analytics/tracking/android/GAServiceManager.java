/*
 * Stand-in for Google Analytics v3's GAServiceManager (an analytics service): it only keeps the
 * dispatch period, since the stand-in Tracker sends nothing over the network.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();
	private int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		dispatchPeriod = dispatchPeriodInSeconds;
	}
}
