/*
 * Carries a class's session state and ID and turns them into a JSON request body.
 */
package com.dranonix.ilit.network.callservice;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class RequestSetSession {
	public String classID = "";
	public String SessionState = "";
	public String SessionID = "";
	
	public String getClassID() {
		return classID;
	}
	public void setClassID(String classID) {
		this.classID = classID;
	}
	public String getSessionState() {
		return SessionState;
	}
	public void setSessionState(String sessionState) {
		SessionState = sessionState;
	}
	public String getSessionID() {
		return SessionID;
	}
	public void setSessionID(String sessionID) {
		SessionID = sessionID;
	}
	/**
	 * Each public field becomes a key of the same name, case kept, so the output has classID,
	 * SessionState and SessionID. Reflection or put failures propagate to the caller.
	 */
	public JSONObject getJSon() throws Exception{
		JSONObject json = new JSONObject();
		Field[] fldarr = this.getClass().getFields();
		
		for (Field fld : fldarr) {
			json.put(fld.getName(), fld.get(this));
		}		
		return json;		
	}
}
