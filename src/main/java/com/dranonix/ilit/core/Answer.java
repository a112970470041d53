package com.dranonix.ilit.core;

import org.json.JSONObject;

/**
 * One answer option of a survey or poll question.
 */
public class Answer {

	public String answer_text_html = "";

	public void parseJson(JSONObject jobj) {
		// A missing key gives an empty string, not null.
		answer_text_html = jobj.optString("answer_text_html");
	}
}
