/*
 * Rewrites item IDs inside server JSON responses, with one DBHelper lookup per ID. Most methods
 * parse the text and act only when Status is 200, then replace IDs within Content and return fresh
 * JSON text. ConvertJSONArrayToCMS is the shared step for arrays of objects and maps IDs with
 * ServtoCMSItemID. ConvertForAssignGradable runs the other way, through CMStoServItemID.
 */
package com.dranonix.ilit.utility;

import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to convert Server response ItemID/BookID to CMS ItemID/BookID
 */
public class Converter{

	private ILITStudentApplication myApp =null;
	public Converter(ILITStudentApplication app){
		myApp = app;
	}
	/**
	 * Each object in the input is changed in place. If an element fails, for example when it lacks
	 * ItemID, the array built so far is returned.
	 */
	public JSONArray ConvertForAssignGradable(JSONArray jsonArray)
	{
		JSONArray jarr = new JSONArray();
		try
		{
			for( int i = 0;i < jsonArray.length();i++)
			{
				JSONObject job = jsonArray.getJSONObject(i);
				job.put("ItemID", DBHelper.getInstance(myApp,myApp.getApplicationContext()).CMStoServItemID(job.getString("ItemID")));
				jarr.put(job);
			}

		}
		catch (Exception ex )
		{
			ex.printStackTrace();
		}

		return jarr;
	}
	
	/**
	 * Returns "" when Status isn't 200 or the text can't be parsed. On success the output is
	 * {"GradeBookData":[...]}, with each IID converted.
	 */
	public String ConvertGradebookAttemptDataResponse(String jsonText) {
		String response = "";
		try
		{
			JSONObject jobs = new JSONObject(jsonText);
			int status = jobs.getInt("Status");
			if( status == 200)
			{
				// Content is the array of attempts; the response is an object holding them, with
				// their item IDs converted, as GradeBookData.
				JSONArray jarr = jobs.getJSONArray("Content");
				JSONArray   jarritem = new JSONArray();
				jarritem = ConvertJSONArrayToCMS(jarr, "IID");

				JSONObject jobItem_of_content = new JSONObject();
				jobItem_of_content.put("GradeBookData", jarritem);

				response = jobItem_of_content.toString();
			}

		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		return response;
	}
	/**
	 * An ID whose lookup comes back blank keeps its server value. The objects are the input's own,
	 * changed in place, and an element without the key throws JSONException.
	 */
	public JSONArray ConvertJSONArrayToCMS(JSONArray contentArr, String key)throws JSONException {
		
		JSONArray jarritem = new JSONArray();
		for( int ji=0; ji<contentArr.length(); ji++)
		{
			JSONObject job = contentArr.getJSONObject(ji);
			String cmid = "";
			cmid = DBHelper.getInstance(myApp,myApp.getApplicationContext()).ServtoCMSItemID(job.getString(key));
			
			if( cmid.trim().length() > 0 )
				job.put(key, cmid);
			
			jarritem.put(job);
		}
		return jarritem;
	}


	/**
	 * When Status isn't 200, the input text is returned unchanged. On 200 the response is rebuilt
	 * to hold only the two converted IDs, so any other Content fields are dropped, and Error
	 * becomes the string "null".
	 */
	public String convertGradeBookToCMSItemID(String jsonText)throws JSONException {
	
		JSONObject jobj = new JSONObject(jsonText);
		if( jobj.getInt("Status") ==200)
		{
			JSONObject jsonContent = jobj.getJSONObject("Content");
			
			String rataBookID ="",myCurrentBookID = "";
			
			rataBookID = DBHelper.getInstance(myApp,myApp.getApplicationContext()).ServtoCMSItemID(jsonContent.getString("Ratabook_ItemID"));
			myCurrentBookID  = DBHelper.getInstance(myApp,myApp.getApplicationContext()).ServtoCMSItemID(jsonContent.getString("mycurrent_book_item_Id"));
			
			JSONObject resObj = new JSONObject();
			resObj.put("Status", 200);
			resObj.put("Error", "null");
			resObj.put("Content", new JSONObject().put("Ratabook_ItemID", rataBookID).put("mycurrent_book_item_Id", myCurrentBookID));
			
			jsonText = resObj.toString();
		}
		return jsonText;
	}
	
	public String convertGetStudentAttempt(ILITStudentApplication myApp,String jsonText) throws JSONException
	{
		// Throws JSONException when the text isn't JSON or has no Status. On 200 it also throws if
		// Content isn't an array of objects each holding ItemAttemptID.
		JSONObject jobj = new JSONObject(jsonText);
		if(jobj.getInt("Status") == 200)
		{
			JSONArray contentArr =jobj.getJSONArray("Content");
			
			for (int i = 0; i < contentArr.length(); i++) 
			{
				String cmid = "";
				cmid = contentArr.getJSONObject(i).getString("ItemAttemptID");
				contentArr.getJSONObject(i).put("ItemAttemptID", cmid);
			}
		}
		return jobj.toString();
	}
	
	/**
	 * Unlike ConvertJSONArrayToCMS, this drops IDs whose lookup is blank. For example, ["a","b"]
	 * with only "a" mapped becomes ["A"], where "A" is the CMS ID for "a".
	 */
	public String  convertBookItemIDS(String jsonText)throws JSONException
	{
		JSONObject jobj = new JSONObject(jsonText);
		if( jobj.getInt("Status") ==200)
		{
			JSONObject content = jobj.getJSONObject("Content");
			JSONArray bookItemIDs = content.getJSONArray("BookItemIDs");
			JSONArray bookItems = new JSONArray();
			for( int k =0; k <bookItemIDs.length();   k++)
			{
				String cmsItemId = "";
				cmsItemId = DBHelper.getInstance(myApp,myApp.getApplicationContext()).ServtoCMSItemID(bookItemIDs.getString(k));
				if( cmsItemId.trim().length()  > 0 )
					bookItems.put(cmsItemId);
			}
			content.put("BookItemIDs", bookItems);
			
			// BookCompletedItemIDs is optional and filtered the same way when present.
			if( content.has("BookCompletedItemIDs"))
			{
				JSONArray completedBookIDs = content.getJSONArray("BookCompletedItemIDs");
				
				JSONArray completedBooks = new JSONArray();
				
				for( int m =0; m < completedBookIDs.length(); m++)
				{
					String cmsItemId = "";
					cmsItemId = DBHelper.getInstance(myApp,myApp.getApplicationContext()).ServtoCMSItemID(completedBookIDs.getString(m));
					
					if( cmsItemId.trim().length() > 0 )
						completedBooks.put(cmsItemId);
				}
				content.put("BookCompletedItemIDs", completedBooks);
			}
			jobj.put("Content", content);
			 jsonText = jobj.toString();
		}
		return jsonText;
	}
	
	/**
	 * Content must be an array of objects. The field named by key is converted in each object
	 * through ConvertJSONArrayToCMS.
	 */
	public String  convertBookItemIDsToCMSItemIDs(String jsonText,String key)throws JSONException
	{
		JSONObject jobj = new JSONObject(jsonText);
		if(jobj.getInt("Status")==200)
		{
			JSONArray contentArr =jobj.getJSONArray("Content");
			
			contentArr = ConvertJSONArrayToCMS(contentArr, key);
			jobj.put("Content", contentArr);
		}
		return jobj.toString();
	}
}
