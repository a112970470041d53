package com.dranonix.ilit.network.callservice;

import org.json.JSONObject;

/**
 * This class is used as dto for one student of a class roster (classStudent of the reply); it
 * keeps every key of the record.
 */
public class RosterForClass {

	public JSONObject student = new JSONObject();

	public void parseJson(JSONObject jobj) {
		// Keeps the given object itself, so later changes to jobj show here.
		student = jobj;
	}
}
