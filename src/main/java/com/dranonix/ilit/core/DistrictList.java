package com.dranonix.ilit.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as dto for the GetDistrictList reply: one DistrictItem per element of
 * Content.
 */
public class DistrictList {

	public ArrayList<DistrictItem> Content = new ArrayList<DistrictItem>();

	public void parseJson(JSONObject response) throws JSONException {
		// Throws when Content is missing, is not an array, or holds a non-object. Items added
		// before the throw stay in the list.
		JSONArray jarray = response.getJSONArray("Content");
		for (int i = 0; i < jarray.length(); i++) {
			DistrictItem item = new DistrictItem();
			item.parseJson(jarray.getJSONObject(i));
			Content.add(item);
		}
	}
}
