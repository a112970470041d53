/*
 * Loads data/vids.json from the assets at construction and answers lookups keyed by verb ID. Each
 * verb ID maps to an object with event, action and label strings. The getters re-parse that entry
 * and return one field, or null when the ID or field is missing. Every getter call also overwrites
 * the shared verbIdInfo with the entry last read.
 */
package com.dranonix.ilit.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class GoogleAnalyticEvents {

	public JSONObject eventInfo;
	public JSONObject verbIdInfo;
	private Context ctx;
	/**
	 * Lines are joined with no separator, which JSON parsing tolerates.
	 */
	private String GetVerbIDsFromAssest() throws IOException{
		StringBuilder buf=new StringBuilder();
		InputStream json=ctx.getAssets().open("data/vids.json");
		BufferedReader in=new BufferedReader(new InputStreamReader(json));
		String str;

		while ((str=in.readLine()) != null) {
			buf.append(str);
		}

		in.close();
		return buf.toString();
	}
	
	/**
	 * Throws if the asset is missing or isn't a JSON object.
	 */
	public GoogleAnalyticEvents(Context ctx) throws Exception{
		this.ctx = ctx;
		String mEvents= GetVerbIDsFromAssest();
		eventInfo = new JSONObject(mEvents);
	}
	
	public  String getEventName(String verbID) {
		String eventStr=null;
		try {
			// getString on an object value returns its JSON text, which is then parsed back into
			// an object.
			String event = eventInfo.getString(verbID);
			verbIdInfo = new JSONObject(event);
			eventStr =verbIdInfo.getString("event");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventStr;
	}
	
	public  String getActionName(String verbID) {
		String actionStr=null;
		try {
			String event = eventInfo.getString(verbID);
			verbIdInfo = new JSONObject(event);
			actionStr =verbIdInfo.getString("action");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionStr;
	}

	public  String getLabel(String verbID) {
		String labelStr =null;
		try {
			String event = eventInfo.getString(verbID);
			verbIdInfo = new JSONObject(event);
			labelStr = verbIdInfo.getString("label");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return labelStr;
	}

}
