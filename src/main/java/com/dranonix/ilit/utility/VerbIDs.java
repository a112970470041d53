package com.dranonix.ilit.utility;

/**
 * Verb ids of the events the app logs; toString gives the id sent as VerbID.
 */
public enum VerbIDs {
	LOGIN, LOGOUT, DOWNLOAD_ERROR, BGDownload, FGDownload, ItemLaunched, SurveyAttempted,
	AssignmentTabOpened("S-ATO"), LibraryTabOpened("S-LBTO"), NoteTabOpened("S-NTO");

	private final String id;

	/**
	 * Without an id, the constant's name is sent, so LOGIN sends "LOGIN".
	 */
	VerbIDs() {
		this.id = name();
	}

	VerbIDs(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
