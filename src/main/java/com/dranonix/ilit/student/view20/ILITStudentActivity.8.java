package com.dranonix.ilit.student.view20;

import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dranonix.ilit.core.GetGradeableItemsForInsStudent;
import com.dranonix.ilit.core.StateObject;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.Converter;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.DownloadTaskBackground;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.QueueDS;
import com.dranonix.ilit.utility.VerbIDs;
import com.radaee.pdf.Document;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ILITStudentActivity extends StateSafeClass implements
        View.OnClickListener, ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
						ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener,
						ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener {

	public String currentItemId = "";
	public AsyncTask currentdownloader = null;
	private Document doc = null;

	ILITWebview webView;	
	
	public void parseXMLandDownloadVideo()

	{

		String assgnDir = myApp.appConstants.location + "/"
		+ myApp.appConstants.productAssignmentFolderPath + "/" 
		+ myApp.appConstants.gradeinfo.GradeCode+ "/"
		+ currentItemId + "/media/filelist_video.xml";
				

		try {

		File file = new File(assgnDir.toString());

		FileInputStream fi = new FileInputStream(file);
		
		DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance()
		.newDocumentBuilder();
		
		org.w3c.dom.Document doc = dBuilder.parse(fi);
		
		doc.getDocumentElement().normalize();

		ArrayList<String> XMLdownloadList = new ArrayList<String>();
		NodeList nl = doc.getDocumentElement().getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
		Node nodes = nl.item(i);

		// Only child nodes that have children of their own are kept. Whitespace text nodes between
		// elements have no children, so they are skipped, and each kept entry is the element's
		// text, taken as a file name.
		if (nodes.hasChildNodes()) {

		XMLdownloadList.add(nodes.getTextContent());

		}
}
		

		

		if (XMLdownloadList.size() > 0) {


		String downloadDir = myApp.appConstants.location + "/"
		+ myApp.appConstants.productAssignmentFolderPath + "/" 
		+ myApp.appConstants.gradeinfo.GradeCode 
		+ "/" + currentItemId +"/" + "media";

		currentdownloader = null;

				

		ArrayList<String> downloadedList = new ArrayList<String>();
		JSONArray contentArr = new JSONArray();
				
		String contentResp = DBHelper.getInstance(myApp,getApplicationContext()).getContentOfflineDetails(currentItemId);

		// With no stored offline record, downloadedList stays empty and every file named in the
		// XML is queued for download.
		if (contentResp != null && !contentResp.toString().equalsIgnoreCase("")) {					

		JSONObject contentArrayObj = new JSONObject(contentResp.toString());
		contentArr = contentArrayObj.getJSONArray("Content");


		if (contentArr != null && contentArr.length()>0) {

		for (int i=0 ;i < contentArr.length() ; i++) {

		JSONObject fileObj = (JSONObject) contentArr.get(i);
		String fileName = fileObj.getString("File");
		downloadedList.add(fileName);
		}

		}

		}

		
		Collection<String> xmlList = new ArrayList<String>(XMLdownloadList);
		Collection<String> dbList = new ArrayList<String>(downloadedList);

		// Set difference: only names listed in filelist_video.xml that have no row in the offline
		// Content record stay in the list. For example, an XML list of a.mp4, b.mp4, c.mp4 and a
		// DB record holding b.mp4 leaves a.mp4 and c.mp4 to download.
		xmlList.removeAll(dbList);

		ILITUtility.log("ILITStudentActivity", "Files to be downloaded-->: "+ xmlList);

		ArrayList<String> updateddownloadList = new ArrayList<String>(xmlList);


		if (updateddownloadList.size() > 0)

		{

		for (int i = 0; i < updateddownloadList.size(); i++) {

		String downloadURL = myApp.appConstants.gradeinfo.assignmentPath 
		+ "/" + myApp.appConstants.gradeinfo.GradeCode
		+ "/" + currentItemId + "/media/"	+ updateddownloadList.get(i);


		// Each task is given the total count from the XML list, not the count still missing, so
		// progress is measured against the full media set for the item.
		DownloadTask task = new DownloadTask(updateddownloadList.get(i), XMLdownloadList.size(),currentItemId);
		currentdownloader = task;

		// SERIAL_EXECUTOR runs these tasks one after another in submission order, so files for one
		// item never download in parallel. currentdownloader ends up holding only the last task
		// queued.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,new String[] { downloadURL, downloadDir });

	

		}

		}

		} else {

			// An XML file with no child elements that carry content marks the item's offline
			// content as complete ("1") straight away, because there is nothing to fetch.
			DBHelper.getInstance(myApp,getApplicationContext()).updateContentOffline(currentItemId, "1");
		}

		} catch (Exception e) {

		e.printStackTrace();

		}

	}		
	
	/**
	 * This function create data packet for the assignment
	 */
	protected String createAssignmentLaunchPacket() throws JSONException {
		ILITUtility.log("ILITStudentActivity","createAssignmentLaunchPacket");
		JSONObject jobj = new JSONObject();
		// Unlike the media and JS paths, rootFolderPath leaves out the grade folder.
		jobj.put("rootFolderPath", myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + currentItemId);
		jobj.put("gradeId", myApp.appConstants.gradeinfo.GradeCode);
		jobj.put("mediaPath", getMediaPath("assignment"));
		jobj.put("jsPath", getJSFilePath("assignment"));
		jobj.put("libraryJSPath", getJSFilePath("library"));
		jobj.put("gradeScoreJSPath", getJSFilePath("assessment_score"));
		jobj.put("currentVersion", myApp.version);
		jobj.put("appPlatform", "andrd");
		jobj.put("videoPath", myApp.getAssignmentVideoPath(currentItemId));
		jobj.put("productCode", myApp.appConstants.selectedClass
				.getProductCode());
		jobj.put("targetGradeCode", myApp.appConstants.selectedClass
				.getTargetGradeCode());
		jobj.put("isAutoCompleteGradeAssessment",
				myApp.appConstants.lmgperson.IsAutoCompleteGradeAssessment);
		jobj.put("isAutoReadBook",
				myApp.appConstants.lmgperson.IsAutoReadBook);
		jobj.put("classStartDate",
				myApp.appConstants.selectedClass.getClassStartDate());
		jobj.put("ShowOfflineAlert",
				myApp.appConstants.lmgperson.getShowOfflineAlert());
		// isOffline is sent as the string "1" when not online and "0" when online.
		jobj.put("isOffline",isOnline ? "0" : "1");
		
		// isBroadcast is added only while the assignment broadcast view is open. The page sees the
		// key as absent otherwise, never as "N".
		if (isAssignmentBroadCastOpen()) {
			jobj.put("isBroadcast", "Y");
		}
		
		String assgnInfo = jobj.toString();
		ILITUtility.log("ILITStudentActivity", "assgnInfo:" + assgnInfo);
		return assgnInfo;
	}
	
	protected String createNoteBookResourcesLaunchPacket()
			throws JSONException {
		ILITUtility.log("ILITStudentActivity","createNoteBookResourcesLaunchPacket");
		JSONObject jobj = new JSONObject();
		jobj.put("mediaPath", getMediaPath("note"));
		jobj.put("jsPath", getJSFilePath("note"));
		return jobj.toString();
	}

	/**
	 * Helper function to determine the media folder path for the given item type.
	 */
	private String getMediaPath(String whichFile) {
		String filepath = "";
		// "assesment" is matched as spelled. Any type other than assignment or assesment gets the
		// remote projection URL instead of a local folder.
		if(whichFile.equalsIgnoreCase("assignment")||whichFile.equalsIgnoreCase("assesment")){			
			filepath = myApp.appConstants.location + "/"
			+ myApp.appConstants.productAssignmentFolderPath + "/" 
			+ myApp.appConstants.gradeinfo.GradeCode
			+ "/" + currentItemId+ "/media/";
		}else{			
			filepath =  myApp.appConstants.gradeinfo.ContentBaseURL +myApp.appConstants.selectedClass.getProductCode()+"/curriculum/"+myApp.appConstants.gradeinfo.GradeCode+"/projection/";
		}
		return filepath;
	}
	private String getJSFilePath(String whichFile) {

		String filepath = null;
		// Returns null for a type that matches no branch.
		if(whichFile.equalsIgnoreCase("assignment")||whichFile.equalsIgnoreCase("assesment")){
			filepath = myApp.appConstants.location + "/"+ myApp.appConstants.productAssignmentFolderPath + "/"
			+ myApp.appConstants.gradeinfo.GradeCode + "/" 
			+ currentItemId + "/"+ currentItemId + ".js";
		}else if(whichFile.equalsIgnoreCase("library")){
			filepath = myApp.appConstants.location + "/"+ myApp.appConstants.productLibraryFolderPath
			+ "/" + myApp.appConstants.gradeinfo.GradeCode + "_library.js";
		}else if(whichFile.equalsIgnoreCase("note")){
			filepath = myApp.appConstants.location + "/"
			+ myApp.appConstants.productAssignmentFolderPath + "/"
			+ myApp.appConstants.gradeinfo.GradeCode + "/grade_resources.js";
		}else if(whichFile.equalsIgnoreCase("assessment_score")){
			filepath = myApp.appConstants.location + "/"
			+ myApp.appConstants.productAssignmentFolderPath + "/"
			+ myApp.appConstants.gradeinfo.GradeCode + "/grade_assessment_score.js";
		}	
		
		return filepath;

	}
			
	/**
	 * This function will send GetAssignmentTOCInfo response back to html page
	 */
	private void sendAssignmentListCallbackToHtml() {
		GetGradeableItemsForInsStudent gradblim = new GetGradeableItemsForInsStudent(
				myApp);
		JSONObject gradeableItem = gradblim.getGradebleItem();
		if (webView != null) {
			// call java script for item list
			String str = gradeableItem.toString();
			
			// Single quotes become &#39; before JSONObject.quote, so the argument of the
			// javascript: URL stays intact however the page's script handles quotes.
			str = str.replace("'", "&#39;");
			webView.loadUrl("javascript:GetAssignmentTOCInfoCallback(" + JSONObject.quote(str)
					+ ")");

		}

	}
	
	private boolean GetAttempt = false;
	/**
	 * This function will send GetAttempt response back to html page
	 */
	private void sendGetAttemptDataForGradeableItemCallback(String response) {

		try {
			if (webView != null) {
				// Both ' and ? are encoded here, and this flag is always reset, even when the
				// callback fails.
				response = response.replace("'", "&#39;");
				response = response.replace("?", "&#63;");
				
				
				webView.loadUrl("javascript:GetAttemptDataCallback(" + JSONObject.quote(response) 
						+ ")");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			GetAttempt = false;
		}
	}
	
	/**
	 * This method is used to start download for background content download.
	 */
	public void startDownloadContent() {
		downloaditem = null;
		
		if (stateObject == null) {
			stateObject = new StateObject();
		}

		// The queue is empty, so background downloading is finished. The UI is reset, the saved
		// queue file is replaced by an empty one, and one BGDownload event is logged from
		// download_st up to now, with the first URL. That URL is then cleared from memory and from
		// preferences.
		if (myApp.urlQueue != null && (!(myApp.urlQueue.size() > 0))) {// Check queue data
			backgroundProgress.setProgress(0);
			backgroundProgress.setVisibility(View.INVISIBLE);
			progressupdate.setText("");

			File f = new File(qpath);

			if (f.exists()) {
				f.delete();
			}

			try {
				myApp.urlQueue.SaveToDisk(this, qpath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(
					VerbIDs.BGDownload, "", myApp.appConstants.downURLFirstTime, download_st,
					System.currentTimeMillis(), ILITEventLogger.LOGType.SYSTEM);
			myApp.appConstants.downURLFirstTime = "";
			ILITUtility.SavePrference(myApp, "DOWNURLFIRSTTIME",myApp.appConstants.downURLFirstTime);

		}else if(myApp.urlQueue != null && myApp.urlQueue.size() > 0){

			try {

				// The pending queue is saved before pop(), so the file on disk still holds the
				// item now being downloaded. If the app stops during this download, that item is
				// read back and tried again.
				if (!(myApp.urlQueue.peek().filename.equals(""))) {
					// save the pending queue
					myApp.urlQueue.SaveToDisk(this, qpath);
				}

			
				
				ILITUtility.SavePrference(myApp, "DOWNURLFIRSTTIME",myApp.appConstants.downURLFirstTime);

				downloaditem = myApp.urlQueue.pop();
				backgroundProgress.setProgress(0);

				// THREAD_POOL_EXECUTOR keeps this background download from waiting behind the
				// serial video downloads started by parseXMLandDownloadVideo.
				downloadTaskBackground = new DownloadTaskBackground(this,downloaditem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String 
						[] {downloaditem.url,downloaditem.filename});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}


	private DownloadItem downloaditem;	
	private boolean isOnline;
	private ILITBroadcastView epubBroadcastView;
	private boolean isEbookBroadcast;
	private ProgressBar backgroundProgress;	
	private AsyncTask<String, String, String> downloadTaskBackground;	
	public TextView progressupdate;	
	StateObject stateObject;
	private long download_st;
	private String qpath;
	private FrameLayout prg_lay_downlaod;
	public RelativeLayout bottomBarContainer;	
	
	/**
	 * Helper function to read Queue data.
	 */
	public QueueDS<DownloadItem> readQueueDS(String fileName) throws Exception {	    
	    File file = new File(fileName);
	    QueueDS<DownloadItem> qd = null;
	    if (file.exists()) {
	        // The existence check uses the raw path, but openFileInput reads from the app's
	        // private files directory and accepts only a plain name. A null return means there is
	        // no queue file.
	        FileInputStream fis = openFileInput(fileName);
	        ObjectInputStream is = new ObjectInputStream(fis);
	        qd = (QueueDS<DownloadItem>) is.readObject();
	        is.close();
	    }
	    return qd;
	}

	public void updateBackgroundProgressdata(int progress) {
		if (backgroundProgress != null) {
			backgroundProgress.setProgress(progress);
		}
	}

	private Converter convert;
	
	private void showHideBottomBar(boolean isShow) {
		if (isShow) {
			bottomBarContainer.setVisibility(View.VISIBLE);
		} else {
			bottomBarContainer.setVisibility(View.GONE);
		}
	}
	
	private void showBackgroundProgress() {
		if (prg_lay_downlaod != null) {
			prg_lay_downlaod.setVisibility(View.VISIBLE);

		}
	}

	private void hideBackgroundProgress() {
		if (prg_lay_downlaod != null) {
			prg_lay_downlaod.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setGoogleAnalyticsEvent(String verbID, String itemID) {

		String event = null;
		String action = null;
		String label = "";
		event = myApp.gaEvents.getEventName(verbID);
		action = myApp.gaEvents.getActionName(verbID);

		// A null or empty itemID makes the class name the label. If the display-name lookup fails,
		// the label stays "".
		if (itemID == null || itemID.isEmpty())
			label = myApp.appConstants.selectedClass.getClassName();
		else
			try {
				String itemName = DBHelper.getInstance(myApp,
						getApplicationContext()).getPGIValue(
						"ITEM_DISPLAY_NAME",
						itemID, myApp.appConstants.gradeinfo.GradeCode,
						myApp.appConstants.selectedClass.getProductCode());
				label = itemName;
			} catch (Exception e) {
				e.printStackTrace();
			}

		ILITStudentApplication.getGATracker().send(
				MapBuilder.createEvent(event, action, label, null).build());

	}

	private void setGoogleAnalyticsForItemLaunch(String label) {
		String event = "Item Launched";
		ILITStudentApplication.getGATracker().send(
				MapBuilder.createEvent(event, event, label, null).build());

	}

	/**
	 * This function will send GetLibraryProgressCallback response back to html
	 * page
	 */
	private void sendLibraryProgressDataForGradeableItemCallback(String response) {

		try {
			// If the ID conversion throws, the response is passed on unconverted and with its
			// quotes unescaped.
			response = convert.convertBookItemIDsToCMSItemIDs(response,
					"ItemID");
			response = response.replace("'", "&#39;");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String quotedResponse = JSONObject.quote(response);
		// webView is not null-checked here, unlike the other callbacks.
		webView.loadUrl("javascript:GetLibraryProgressCallback(" + quotedResponse
				+ ")");
		// if open then callback sending
		if (isBroadCastViewOpen() && isEbookBroadcast) {
			epubBroadcastView.callbackWebView("javascript:GetLibraryProgressCallback("
					+ quotedResponse + ")");
		}

	}

	/**
	 * This function will send GetLibraryProgress data callback
	 */
	private void getLibraryProgress(String itemID) {

		String serviceItemID = DBHelper.getInstance(myApp,
				getApplicationContext()).CMStoServItemID(itemID);
		// The attempt key has the form classID_userID_serviceItemID, for example "12_34_567".
		String itemAttemptId = myApp.appConstants.selectedClass
				.getClassID() + "_"+ myApp.appConstants.lmgperson.getUserID() + "_" + serviceItemID;
		
		JSONArray contentArray;
		JSONObject dict;
		JSONObject attemptDataDetails;
		try {
			
			String attemptData = DBHelper.getInstance(myApp,getApplicationContext()).getAttemptDetailsResponse("UAI_SAVE_ATTEMPT_DETAILS", itemAttemptId);
			
			// A locally saved attempt, if present, is reshaped into the service response format
			// (Status "200", a Content array with one entry) and stored back. Missing numeric
			// fields default to "0".
			if (attemptData != null && !attemptData.equalsIgnoreCase("")) {

				JSONObject attemptDataObj = new JSONObject(attemptData);
				
				attemptDataDetails = new JSONObject();
				attemptDataDetails.put("Error", "null");
				attemptDataDetails.put("Status", "200");
				contentArray = new JSONArray();

				dict = new JSONObject();

				dict.put("ItemID",
						attemptDataObj.has("itemId") ? attemptDataObj.getString("itemId") : "");
				dict.put("ProgressDataSummary",
						attemptDataObj.has("progressDataSummary") ? attemptDataObj.getString("progressDataSummary") : "");
				dict.put("ProgressDataDetails",
						attemptDataObj.has("progressDataDetails") ? attemptDataObj.getString("progressDataDetails") : "");
				dict.put("TotalNumberOfWordsRead",
						attemptDataObj.has("numberOfWordsRead") ? attemptDataObj.getString("numberOfWordsRead") : "0");
				dict.put("TotalNumberOfPagesRead",
						attemptDataObj.has("totalNumberOfPagesRead") ? attemptDataObj.getString("totalNumberOfPagesRead") : "0");
				dict.put("TotalNumberOfSecondsSpent",
						attemptDataObj.has("totNumberOfSecondsSpent")? attemptDataObj.getString("totNumberOfSecondsSpent") : "0");

				contentArray.put(dict);

				attemptDataDetails.put("Content", contentArray);
				
				DBHelper.getInstance(myApp, getApplicationContext()).updateSaveAttemptDetails(itemAttemptId, itemID,attemptDataDetails.toString());
			}
			
			String serviceData = DBHelper.getInstance(myApp, getApplicationContext()).getAttemptDetailsResponse("UAI_ATTEMPT_DETAILS", itemAttemptId);
			// When offline, the cached service data is sent as is, even when it is null or empty.
			if (!isOnline) {
				sendLibraryProgressDataForGradeableItemCallback(serviceData);
			}else{
				
				// When online, the cache is used only if it is not empty and the item is not
				// flagged as needing a cloud sync (flag value 1). Otherwise the server is asked.
				if (serviceData != null && !serviceData.equalsIgnoreCase("") && DBHelper.getInstance(myApp,getApplicationContext()).getIsSyncWithCloudinOfflineTable(itemID) != 1) {
					sendLibraryProgressDataForGradeableItemCallback(serviceData);
				} else {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI.GetLibraryProgress(this, new DoWork() {

						@Override
						public void PostdoWork(Object obj) {
							ILITUtility.log("ILITStudentActivity","GetLibraryProgress Responce : "+ obj.toString());
							if (webView != null && obj != null) {

								try {
									JSONObject responseObj = new JSONObject(
											obj.toString());
									// Only a 200 response is cached under UAI_ATTEMPT_DETAILS and
									// sent to the page. Any other status is thrown as an error and
									// only printed, so the page gets no callback.
									if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {

										DBHelper.getInstance(myApp,
												getApplicationContext())
												.insertOrUpdateOfflineData(
														itemAttemptId,
														myApp.appConstants.selectedClass
																.getClassID(),
														myApp.appConstants.lmgperson
																.getUserID(),
														itemID,
														"ebook",
														"UAI_ATTEMPT_DETAILS",
														obj.toString(),
														myApp.appConstants.selectedClass
																.getProductCode(),
														myApp.appConstants.gradeinfo.GradeCode);

										sendLibraryProgressDataForGradeableItemCallback(obj
												.toString());

									} else if(responseObj.getInt("Status") != 200){
										throw new Exception(
												responseObj
														.getJSONObject(
																"Error")
														.getString(
																"ErrorUserDescription"));
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					}, itemID);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
