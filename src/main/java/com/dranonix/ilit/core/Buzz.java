package com.dranonix.ilit.core;

import com.dranonix.ilit.student.view20.ILITStudentApplication;

import org.json.JSONObject;

/**
 * A teacher's buzz: the stars given and a comment, from the QuestionInfo of a "BZ" class status.
 */
public class Buzz {

	public String buzzId = "";
	public String starCount = "0";
	public String comment = "";

	public static Buzz parseJson(ILITStudentApplication app, JSONObject questionInfo) {
		Buzz buzz = new Buzz();
		buzz.buzzId = questionInfo.optString("buzzId");
		// A missing starCount gives "0" rather than an empty string. The app argument is not read.
		buzz.starCount = questionInfo.optString("starCount", "0");
		buzz.comment = questionInfo.optString("comment");
		return buzz;
	}
}
