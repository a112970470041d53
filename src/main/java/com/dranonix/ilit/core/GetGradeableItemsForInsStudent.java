/*
 * Turns the rows of DBHelper.getGradeItem into a reply shaped like the server's, with Status
 * "200", a null Error and one JSON object per row as Content.
 */
package com.dranonix.ilit.core;

import android.database.Cursor;

import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.student.view20.ILITStudentApplication;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the student's open assignments (assigned or in progress) from the local database, in
 * the Status/Error/Content form of the server's replies.
 */
public class GetGradeableItemsForInsStudent {

	private ILITStudentApplication myApp;

	public GetGradeableItemsForInsStudent(ILITStudentApplication myApp) {
		this.myApp = myApp;
	}

	public JSONObject getGradebleItem() {
		JSONObject result = new JSONObject();
		JSONArray content = new JSONArray();
		Cursor cursor = null;
		try {
			cursor = DBHelper.getInstance(myApp, myApp.getApplicationContext()).getGradeItem();
			if (cursor != null && cursor.getCount() > 0) {
				// The do-while reads the current row before moving, so it relies on the cursor
				// already standing on its first row.
				do {
					JSONObject item = new JSONObject(new String(cursor.getBlob(cursor.getColumnIndex("JSON_DATA"))));
					// Every column besides JSON_DATA is put on top of the parsed object as a
					// string, replacing a key of the same name.
					for (String column : cursor.getColumnNames()) {
						if (!column.equals("JSON_DATA"))
							item.put(column, cursor.getString(cursor.getColumnIndex(column)));
					}
					content.put(item);
				} while (cursor.moveToNext());
			}
			result.put("Status", "200");
			result.put("Error", JSONObject.NULL);
			result.put("Content", content);
		} catch (Exception e) {
			// On any exception the object comes back as far as it was filled, without Status or
			// Content if the failure came before them.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
}
