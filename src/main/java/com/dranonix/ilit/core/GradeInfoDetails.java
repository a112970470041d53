/*
 * Fills the public fields from the GetGradeInfoInDetail content by reflection and keeps the whole
 * content as text in mainjson, so a later parseJson(new JSONObject(mainjson)) restores the same
 * values.
 */
package com.dranonix.ilit.core;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * This class is used as dto for the Content of GetGradeInfoInDetail; each key fills the public
 * field of the same name.
 */
public class GradeInfoDetails {

	public String GradeCode = "";
	public String RevisionNumber = "";
	public String ContentBaseURL = "";
	public String ProductGradeID = "";
	public String assignmentPath = "";
	public String libraryPath = "";
	public String JsonZipURL = "";
	public String ImageZipURL = "";
	public String LibraryJsonZipURL = "";
	public String LibraryImageZipURL = "";
	public String AudioZipURL = "";
	public String VideoZipURL = "";
	public int TotalUnits;
	public int TotalWeeksWithInGrade;
	public int TotalLessonsWithInGrade;
	public String mainjson = "";

	public void parseJson(JSONObject content) {
		mainjson = content.toString();
		// Only String and int fields are set; getString gives a number's text, as RevisionNumber 3
		// becomes "3", and a failing getInt leaves that field unchanged. mainjson is public too,
		// so a key of that name would replace the copy.
		for (Field fld : this.getClass().getFields()) {
			if (!content.has(fld.getName()))
				continue;
			try {
				if (fld.getType().equals(String.class))
					fld.set(this, content.getString(fld.getName()));
				else if (fld.getType().equals(int.class))
					fld.set(this, content.getInt(fld.getName()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
