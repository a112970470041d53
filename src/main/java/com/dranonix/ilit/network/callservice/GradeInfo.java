/*
 * Describes one grade's content package: identifiers, a revision and unit count, and four zip
 * URLs, filled from JSON by parseJson or set through the accessors.
 */
package com.dranonix.ilit.network.callservice;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class GradeInfo {
	public String gradeID = "";
	public String gradeDisplayName = "";
	/**
	 * -1 marks a revision or unit count not yet received; it survives parseJson when the key is
	 * absent or getInt fails.
	 */
	public int revisionNumber=  -1;
	public int totalUnits = -1;
	public String JSONZipURL = "";
	public String MediaZipURL = "";
	public String LibraryJSONZipURL = "";
	public String LibraryImageZipURL = "";
	
	public String getGradeID() {
		return gradeID;
	}
	public void setGradeID(String gradeID) {
		this.gradeID = gradeID;
	}
	public String getGradeDisplayName() {
		return gradeDisplayName;
	}
	public void setGradeDisplayName(String gradeDisplayName) {
		this.gradeDisplayName = gradeDisplayName;
	}
	public int getRevisionNumber() {
		return revisionNumber;
	}
	public void setRevisionNumber(int revisionNumber) {
		this.revisionNumber = revisionNumber;
	}
	public int getTotalUnits() {
		return totalUnits;
	}
	public void setTotalUnits(int totalUnits) {
		this.totalUnits = totalUnits;
	}
	public String getJSONZipURL() {
		return JSONZipURL;
	}
	public void setJSONZipURL(String jSONZipURL) {
		JSONZipURL = jSONZipURL;
	}
	public String getMediaZipURL() {
		return MediaZipURL;
	}
	public void setMediaZipURL(String media) {
		MediaZipURL = media;
	}
	public String getLibraryJSONZipURL() {
		return LibraryJSONZipURL;
	}
	public void setLibraryJSONZipURL(String libraryJSONZipURL) {
		LibraryJSONZipURL = libraryJSONZipURL;
	}
	public String getLibraryImageZipURL() {
		return LibraryImageZipURL;
	}
	public void setLibraryImageZipURL(String libraryImageZipURL) {
		LibraryImageZipURL = libraryImageZipURL;
	}
	
	/**
	 * Copies each JSON key whose name equals a public field, case-sensitive, using getString for
	 * the six String fields and getInt for the two int fields; the boolean branch matches none
	 * here. Each failure is printed and skipped, so the remaining fields still load, and absent
	 * keys leave defaults. For example, a JSON object with gradeID G3 and totalUnits 5 sets those
	 * two and leaves revisionNumber at -1.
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
}
