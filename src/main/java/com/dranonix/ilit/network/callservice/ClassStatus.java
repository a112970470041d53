/*
 * Holds one class's live status as reported by the server and answers questions about it by
 * reparsing JSON text on demand. parseJson fills the public String fields by matching JSON keys to
 * field names. The getters then read CurrentActionData (question, media, screen metadata, buzz) or
 * ClassCurrentActivities (unit, week, book, lesson) and parse that text again on every call. Book
 * and lesson IDs pass through DBHelper's ServtoCMSItemID, both in the getters and when
 * setClassStatusResponse rewrites a whole response, so the app given to the constructor must be
 * able to supply an application context.
 */
package com.dranonix.ilit.network.callservice;

import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassStatus {
	public String ClassID="";
	public String Status="";
	public String CurrentAction="";
	public String CurrentActionData="";
	public String ClassCurrentActivities="";
	public String Started ="";
	/**
	 * Last results of the getters. When parsing fails, a getter returns whatever its field held
	 * from an earlier call, starting from empty.
	 */
	@SuppressWarnings("unused")
	private String itemID="",metaData="",mediaType="",mediaID="", mediaFullUrl="",currentUnit="",currentWeek="", currentRATABookID = "", currentLessonID = "";
	private ILITStudentApplication myApp;
	/**
	 * Set only through setClassStatusResponse; parseJson never touches it because it is private.
	 */
	private String classStatusResponse = "";
	
	public ClassStatus(ILITStudentApplication myApp){
		this.myApp = myApp;
	}
				
	/**
	 * Fields are joined with no separator, so ClassID 7 and Status A give 7A followed by the rest,
	 * and null fields appear as the text null.
	 */
	@Override
	public String toString() {
		return ClassID+Status+CurrentAction+CurrentActionData+ClassCurrentActivities;
	}
	
	public String getStarted() {
		return Started;
	}

	public String getClassID() {
		return ClassID;
	}

	public void setClassID(String classID) {
		ClassID = classID;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}
	
	public String getItemID() {
		// The literal text null, in any case, counts as absent and clears the cached value. A
		// missing QuestionID key or malformed JSON throws, leaving itemID as it was.
		if(CurrentActionData == null || CurrentActionData.equalsIgnoreCase("null"))
			itemID="";
		else{
			try {
				JSONObject jObj = new JSONObject(CurrentActionData);
					itemID = jObj.getString("QuestionID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return itemID;
	}
	
	/**
	 * Same pattern as getItemID, reading the MediaID key.
	 */
	public String getMediaID() {
		if(CurrentActionData == null || CurrentActionData.equalsIgnoreCase("null"))
			mediaID="";
		else{
			try {
				JSONObject jObj = new JSONObject(CurrentActionData);
					mediaID = jObj.getString("MediaID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mediaID;
	}
	
	public String getMediaType() {
		if(CurrentActionData == null || CurrentActionData.equalsIgnoreCase("null"))
			mediaType="";
		else{
			try {
				JSONObject jObj = new JSONObject(CurrentActionData);
					mediaType = jObj.getString("MediaType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mediaType;
	}
	
	public String getScreenMetaData() {
		if(CurrentActionData == null || CurrentActionData.equalsIgnoreCase("null"))
			metaData="";
		else{
			try {
				JSONObject jObj = new JSONObject(CurrentActionData);
					metaData = jObj.getString("ScreenMetadata");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return metaData;
	}
	
	/**
	 * ScreenMetadata holds JSON inside a string, so it is parsed a second time to reach revID. Any
	 * failure returns an empty string because the result is a local, not a cached field.
	 */
	public String getScreenMetaDataRevID() {
		String screenMetaDataRevID = "";
		if(CurrentActionData != null && !CurrentActionData.equalsIgnoreCase("null")){
			try {
				JSONObject jObj = new JSONObject(CurrentActionData);
				String screenMetaData = jObj.getString("ScreenMetadata");
				jObj = new JSONObject(screenMetaData);
				screenMetaDataRevID = jObj.getString("revID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return screenMetaDataRevID;
	}
	
	/**
	 * Returns 00 unless MediaType is buzz (any case) and QuestionInfo, a URL-encoded JSON string,
	 * decodes as UTF-8 and holds buzzId. It also stores MediaType in the field that getMediaType
	 * falls back on.
	 */
	public String getBuzzID(){
		String buzzID = "00";
		if(CurrentActionData != null && !CurrentActionData.equalsIgnoreCase("null")){
			JSONObject currentActionDataJson, questionInfoJson;
			String questionInfo = "";
			try {
				currentActionDataJson = new JSONObject(CurrentActionData);
				mediaType = currentActionDataJson.getString("MediaType");
				if(mediaType.equalsIgnoreCase("buzz")){
					questionInfo= currentActionDataJson.getString("QuestionInfo");
					try{
						questionInfoJson = new JSONObject(URLDecoder.decode(questionInfo, "UTF-8"));
						buzzID = questionInfoJson.getString("buzzId");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return buzzID;
	}
	
	public String getMediaFullUrl() {
		if(CurrentActionData == null || CurrentActionData.equalsIgnoreCase("null"))
			mediaFullUrl="";
		else{
			try {
				JSONObject jObj = new JSONObject(CurrentActionData);
				// A missing MediaFullURL key yields an empty string instead of an exception,
				// unlike the other CurrentActionData getters.
				if(jObj.has("MediaFullURL"))
					mediaFullUrl = jObj.getString("MediaFullURL");
				else 
					mediaFullUrl = "";
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mediaFullUrl;
	}
	
	public String getCurrentUnit(){
		// These getters catch every Exception, and a key that is absent or JSON null gives an
		// empty string.
		if(ClassCurrentActivities == null || ClassCurrentActivities.equalsIgnoreCase("null"))
			currentUnit = "";
		else{
			try {
				JSONObject jObj = new JSONObject(ClassCurrentActivities);
				if(jObj.has("CurrentLessonUnit") && !jObj.isNull("CurrentLessonUnit"))
					currentUnit = jObj.getString("CurrentLessonUnit");
				else {
					currentUnit = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentUnit;
	}
	
	public String getCurrentWeek(){
		if(ClassCurrentActivities == null || ClassCurrentActivities.equalsIgnoreCase("null"))
			currentWeek = "";
		else{
			try {
				JSONObject jObj = new JSONObject(ClassCurrentActivities);
				if(jObj.has("CurrentLessonWeek") && !jObj.isNull("CurrentLessonWeek"))
					currentWeek = jObj.getString("CurrentLessonWeek");
				else {
					currentWeek = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentWeek;
	}
	
	public String getCurrentRATABookID(){
		if(ClassCurrentActivities == null || ClassCurrentActivities.equalsIgnoreCase("null"))
			currentRATABookID = "";
		else{
			try {
				JSONObject jObj = new JSONObject(ClassCurrentActivities);
				// The server's book ID goes through ServtoCMSItemID before being returned; a
				// failure there also leaves the previous value.
				if(jObj.has("CurrentRATABookID") && !jObj.isNull("CurrentRATABookID"))
					currentRATABookID = DBHelper.getInstance(myApp, myApp.getApplicationContext())
					.ServtoCMSItemID(jObj.getString("CurrentRATABookID"));
				else {
					currentRATABookID = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentRATABookID;
	}
	
	public String getCurrentLessonID() {
		if (ClassCurrentActivities == null || ClassCurrentActivities.equalsIgnoreCase("null"))
			currentLessonID = "";
		else {
			try {
				JSONObject jObj = new JSONObject(ClassCurrentActivities);
				if (jObj.has("CurrentLessonID") && !jObj.isNull("CurrentLessonID"))
					currentLessonID = DBHelper.getInstance(myApp, myApp.getApplicationContext())
							.ServtoCMSItemID(jObj.getString("CurrentLessonID"));
				else {
					currentLessonID = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentLessonID;
	}
	
	/**
	 * Reflection sees public fields only, and for ClassStatus these are all Strings, so just the
	 * String branch runs. Each JSON key must match a field name exactly, case included. Keys with
	 * no matching field are ignored, and a field whose key is absent keeps its value.
	 */
	public void parseJson(JSONObject jobj){
		Field[] fields = this.getClass().getFields();
		for (Field fld : fields) {

			if(fld.getType().equals(String.class))
				try {
					if(jobj.has(fld.getName()))
						fld.set(this, jobj.getString(fld.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			else if(fld.getType().equals(boolean.class))
				try {
					if(jobj.has(fld.getName()))
						fld.set(this, jobj.getBoolean(fld.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			else if(fld.getType().equals(int.class))
				try {
					if(jobj.has(fld.getName()))
						fld.set(this, jobj.getInt(fld.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}
	public String getClassStatusResponse() {
		return classStatusResponse;
	}

	/**
	 * Rewrites Content.ClassCurrentActivities so CurrentLessonID and CurrentRATABookID hold
	 * translated IDs, with absent or null entries turned into empty strings, then stores the
	 * re-serialized text. If the text is not JSON, lacks Content or ClassCurrentActivities, or a
	 * translation throws, the input is stored unchanged.
	 */
	public void setClassStatusResponse(String classStatusResponse) {
		JSONObject classStatusResponseobj;
		try {
			classStatusResponseobj = new JSONObject(classStatusResponse);
			JSONObject classCurrentActivitiesobj = classStatusResponseobj.getJSONObject("Content").getJSONObject("ClassCurrentActivities");
			if(classCurrentActivitiesobj.has("CurrentLessonID") && !classCurrentActivitiesobj.isNull("CurrentLessonID"))
				classCurrentActivitiesobj.put("CurrentLessonID",
						DBHelper.getInstance(myApp, myApp.getApplicationContext())
						.ServtoCMSItemID(classCurrentActivitiesobj.getString("CurrentLessonID")));
			else 
				classCurrentActivitiesobj.put("CurrentLessonID", "");
			
			if(classCurrentActivitiesobj.has("CurrentRATABookID") && !classCurrentActivitiesobj.isNull("CurrentRATABookID"))
				classCurrentActivitiesobj.put("CurrentRATABookID",
					DBHelper.getInstance(myApp, myApp.getApplicationContext())
					.ServtoCMSItemID(classCurrentActivitiesobj.getString("CurrentRATABookID")));
			else
				classCurrentActivitiesobj.put("CurrentRATABookID","");
			
			classStatusResponseobj.put("Content", classStatusResponseobj.getJSONObject("Content").put("ClassCurrentActivities", classCurrentActivitiesobj));
			
			this.classStatusResponse = classStatusResponseobj.toString();
			
		} catch ( Exception e) {
			this.classStatusResponse = classStatusResponse;
		}	
	}
}
