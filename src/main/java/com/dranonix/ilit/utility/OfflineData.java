/*
 * A plain record for one item attempt's stored and cloud-sync state. The constructor sets every
 * String field to "" so none start as null, while the int flags start at 0.
 */
package com.dranonix.ilit.utility;

public class OfflineData {

	public String ITEM_ATTEMPT_ID, ITEM_ID, ITEM_TYPE;
	public String UAI_ATTEMPT_DETAILS, UAI_SAVE_ATTEMPT_DETAILS, CONTENT_OFFLINE_DETAILS;
	public String LAST_UPDATED_ON, timestamp;
	public int SUBMIT_BUTTON_PRESSED;
	public int IS_SYNCED_WITH_CLOUD;
	public int IS_CONTENT_OFFLINE;
	
	public OfflineData() {
		ITEM_ATTEMPT_ID = "";
		ITEM_ID = "";
		ITEM_TYPE = "";
		UAI_ATTEMPT_DETAILS = "";
		UAI_SAVE_ATTEMPT_DETAILS = "";
		CONTENT_OFFLINE_DETAILS = "";
		LAST_UPDATED_ON = "";
		timestamp = "";
	}
}
