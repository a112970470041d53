/*
 * Measures and trims the on-disk content cache kept under the app location's "content" folder. A
 * single shared instance is built from the first Context given to getInstance, and each
 * getInstance call recomputes contentFolder from the current location. clearOldestCache takes the
 * oldest entries from DBHelper and deletes their folders. It then resets their download flags and
 * repeats while the remaining size sits within a tenth of the configured maximum. The path helpers
 * build item folders from the current product folder and grade code.
 */
package com.dranonix.ilit.utility;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentCacheManager {
	private final String TAG=ContentCacheManager.class.getSimpleName();
	private Context context=null;
	public static ContentCacheManager instance=null;
	private String contentFolder="";
	
	private ILITStudentApplication myApp = null;
	/**
	 * The Context must be a FragmentActivity, since the cast is needed to reach the Application;
	 * any other Context throws ClassCastException.
	 */
	private ContentCacheManager(Context context){
		this.context=context;
		myApp = (ILITStudentApplication) ((FragmentActivity)context).getApplication();
		
	}
	/**
	 * Later calls reuse the first instance and ignore their Context, but they still pick up a
	 * changed location.
	 */
	public static ContentCacheManager getInstance(Context cont){
		if(instance==null){
			instance =new ContentCacheManager(cont);
		}
		instance.contentFolder=instance.myApp.appConstants.location+"/"+"content";
		return instance;
	}
	
	/**
	 * Returns whole megabytes by integer division, so 1,572,864 bytes reports 1.
	 */
	public long checkCacheSize(){
		File cacheFile= new File(contentFolder);
		return (getFolderSize(cacheFile)/(1024*1024));
		
	}
	
	/**
	 * Recursive byte total; a missing folder counts as 0.
	 */
	public long getFolderSize(File folder){
		long size=0;
		File[] files = folder.listFiles();
		if(files == null)
			return size;
		for(File file : files){
			if(file.isFile()){
				size +=file.length();
			}
			else
				size +=getFolderSize(file);
		}
		return size;
	}
	
	public void clearOldestCache(){
		ILITUtility.log(TAG, "clearOldestCache :: ");;
		ArrayList<JSONObject> oldestcaches = new ArrayList<JSONObject>();
		// The empty list built above is replaced by whatever DBHelper returns.
		oldestcaches =DBHelper.getInstance(myApp,context).getOldestEntry();
		ILITUtility.log(TAG, "oldestcaches :>> "+oldestcaches.toString());
		for (JSONObject object : oldestcaches) {
			try {
				String itemID =object.getString("CMS_ITEM_ID");
				String itemType=object.getString("ITEM_TYPE");
				String gradeID =object.getString("GRADE_CODE");
				String productCode =object.getString("PRODUCT_CODE");
				// Ebooks sit under library/itemID with no grade level. Other items sit under
				// curriculum/grade/itemID and also have their offline details blanked.
				if(itemType.equalsIgnoreCase("ebook")){
					ILITUtility.deleteSubFolder(myApp.appConstants.location+ File.separator+"content/"+productCode+"/library"+File.separator+itemID);
				}else{
					ILITUtility.deleteSubFolder(myApp.appConstants.location+ File.separator+"content/"+productCode+"/curriculum"+File.separator+gradeID+File.separator+itemID);
					DBHelper.getInstance(myApp,context).updateAndClearContentOfflineDetails("", "0", itemID,productCode,gradeID);
				}
				// Both kinds then have all four downloaded flags set to false, so they count as
				// not downloaded.
				DBHelper.getInstance(myApp,context).updateValues(itemID, productCode, gradeID, false, "IS_JSON_DOWNLOADED","IS_IMAGE_DOWNLOADED","IS_AUDIO_DOWNLOADED","IS_VIDEO_DOWNLOADED");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		long size=checkCacheSize();
		ILITUtility.log(TAG, "CacheSize : "+size+" mb");
		// With a 500 MB maximum the margin is 50, so clearing repeats while usage is at least 450
		// MB and there are items left to clear.
		int ten_per_of_cache =(int) (0.10*myApp.appConstants.lmgperson.getMaxCacheSizeInMB());
		if(!oldestcaches.isEmpty() && ten_per_of_cache+size>=myApp.appConstants.lmgperson.getMaxCacheSizeInMB())
			clearOldestCache();

	}
	
	
	/**
	 * The path is location/productAssignmentFolderPath/GradeCode/itemid; getMediaPath appends
	 * /media to the same path.
	 */
	public String getJSONPath(String itemid){
		return myApp.appConstants.location+"/"+myApp.appConstants.productAssignmentFolderPath+"/"+myApp.appConstants.gradeinfo.GradeCode+"/"+itemid;
	}
	public String getMediaPath(String itemid){
		return myApp.appConstants.location+"/"+myApp.appConstants.productAssignmentFolderPath+"/"+myApp.appConstants.gradeinfo.GradeCode+"/"+itemid+"/media";
	}
	
	/**
	 * Ebook paths skip the grade level and use the library folder instead.
	 */
	public String getEbookJSONPath(String bookid){
		return myApp.appConstants.location+"/"+myApp.appConstants.productLibraryFolderPath+"/"+bookid;
	}
	public String getEbookMediaPath(String bookid){
		return myApp.appConstants.location+"/"+myApp.appConstants.productLibraryFolderPath+"/"+bookid+"/media";
	}
	
	
}
