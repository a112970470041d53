/*
 * Fills a survey question from a JSON object by reflection. Each public String or int field whose
 * name matches a key is set from that key. The key of a public ArrayList field is read as an array
 * of answer objects, each parsed by Answer.parseJson.
 */
package com.dranonix.ilit.core;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Survey question parsed from JSON, together with its answers
 */
public class SurveyQuestion
{

	public String content = "", question_id = "";
	public ArrayList<Answer> answers = new ArrayList<Answer>();

	public void parseJson(JSONObject jobj)
	{

		// getFields returns only public fields, so the JSON keys must be exactly "content",
		// "question_id" and "answers".
		Field[] fields = this.getClass().getFields();

		for (Field fld : fields)
		{

			if (fld.getType().equals(String.class))
			{

				try
				{
					if (jobj.has(fld.getName()))
					{
						fld.set(this, jobj.getString(fld.getName()));
					}
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			} else if (fld.getType().equals(int.class))
			{

				try
				{
					if (jobj.has(fld.getName()))
					{
						fld.set(this, jobj.getInt(fld.getName()));
					}
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			} else if (fld.getType().equals(ArrayList.class))
			{

				// Only JSONException and IllegalArgumentException are caught here, since this
				// branch never calls fld.set.
				try
				{
					if (jobj.has(fld.getName()))
					{
						JSONArray jarray = jobj.getJSONArray(fld.getName());

						for (int i = 0; i < jarray.length(); i++)
						{

							Answer ans = new Answer();

							ans.parseJson((JSONObject) jarray.get(i));
							answers.add(ans);
						}
					}

				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}

				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
