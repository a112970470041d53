/*
 * Carries the progress state of a download-then-extract job as two flags and a percentage. The
 * plain accessors apply no checks, so neither the percentage range nor the flags' consistency is
 * enforced here.
 */
package com.dranonix.ilit.core;

public class StateObject {
    private boolean isDownloading;
    private int downloadPercentage;
    private boolean isExtracting;
    
	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}
	public boolean isDownloading() {
		return isDownloading;
	}
	public void setDownloadPercentage(int downloadPercentage) {
		this.downloadPercentage = downloadPercentage;
	}
	public int getDownloadPercentage() {
		return downloadPercentage;
	}
	public void setExtracting(boolean isExtracting) {
		this.isExtracting = isExtracting;
	}
	public boolean isExtracting() {
		return isExtracting;
	}
}
