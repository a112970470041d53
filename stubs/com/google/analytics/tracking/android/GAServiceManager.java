/*
 * Stand-in for Google Analytics v3's GAServiceManager (an analytics service): the stand-in
 * Tracker sends nothing over the network, so there is no dispatch period to keep.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	/**
	 * The period is ignored; Google Analytics uses it to schedule dispatch.
	 */
	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}
}
