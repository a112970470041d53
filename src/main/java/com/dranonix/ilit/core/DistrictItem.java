/*
 * Holds one district's id, name and suffix from a JSON object; optString turns an absent key into
 * an empty string, so the getters give "" rather than null for missing keys.
 */
package com.dranonix.ilit.core;

import org.json.JSONObject;

/**
 * One district of the GetDistrictList reply.
 */
public class DistrictItem {

	private String DistrictID = "";
	private String DistName = "";
	private String DistSuffix = "";

	public void parseJson(JSONObject jobj) {
		DistrictID = jobj.optString("DistrictID");
		DistName = jobj.optString("DistName");
		DistSuffix = jobj.optString("DistSuffix");
	}

	public String getDistrictID() {
		return DistrictID;
	}
	public String getDistName() {
		return DistName;
	}
	public String getDistSuffix() {
		return DistSuffix;
	}
}
