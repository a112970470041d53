/*
 * Bean describing one media item in a session: its type, id, action, project item type, URL,
 * scribble data and whether it is being projected. Accessors store and return values with no
 * checks, so object fields stay null until set and isProjecting starts false.
 */
package com.dranonix.ilit.core;

/**
 * This class is used as session Item
 */
public class ILITSessionItem {
	private String mediaType;
	private String mediaID;
	private String mediaAction;
	private String projectItemType;
	private String mediaURL;
	/**
	 * Stored as an opaque string; nothing in this class parses or validates it.
	 */
	private String scribbleData;
	private boolean isProjecting;
	
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaID(String mediaID) {
		this.mediaID = mediaID;
	}
	public String getMediaID() {
		return mediaID;
	}
	public void setMediaAction(String mediaAction) {
		this.mediaAction = mediaAction;
	}
	public String getMediaAction() {
		return mediaAction;
	}
	public void setProjectItemType(String projectItemType) {
		this.projectItemType = projectItemType;
	}
	public String getProjectItemType() {
		return projectItemType;
	}
	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}
	public String getMediaURL() {
		return mediaURL;
	}
	public void setScribbleData(String scribbleData) {
		this.scribbleData = scribbleData;
	}
	public String getScribbleData() {
		return scribbleData;
	}
	public void setProjecting(boolean isProjecting) {
		this.isProjecting = isProjecting;
	}
	public boolean isProjecting() {
		return isProjecting;
	}
	
}
