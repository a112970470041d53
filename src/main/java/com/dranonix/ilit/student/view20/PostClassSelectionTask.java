/*
 * Runs the work that follows choosing a class: it clears stale cached attempt data, fetches grade
 * info, picks the content base URL, and then either keeps the stored grade content or downloads
 * and extracts its zips. compareClassCacheRevision is the entry point. Downloads run one at a
 * time. Each finished DownloadTask posts CONTENT_COMPLETED to taskHandler, which starts an
 * UnzipTask, whose UNZIP_COMPLETED message calls startDownloadContent for the next queued item
 * until the queue is empty. The json zip also parses grade_items.js and calls the TOC service
 * before the chain continues. The DoSwitchWork callback is told of each stage and of each failure.
 */
package com.dranonix.ilit.student.view20;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dranonix.ilit.core.GradeInfoDetails;
import com.dranonix.ilit.core.StateObject;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.sqllite.GradeItems;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.CommonResponseCode;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.PostTOCCall;
import com.dranonix.ilit.utility.QueueDS;
import com.dranonix.ilit.utility.UnzipUtil;
import com.dranonix.ilit.utility.VerbIDs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostClassSelectionTask implements CommonResponseCode {

	private ILITStudentApplication myApp;
	private FragmentActivity activity;
	private DoSwitchWork doswitchwork;
	/**
	 * Set while DownloadTask copies bytes and cleared in its onPostExecute, whether or not the
	 * download worked.
	 */
	public boolean isDownloading;
	/**
	 * Set from UnzipTask.onPreExecute onward; on the json zip path it is cleared only once the TOC
	 * call has answered.
	 */
	public boolean isExtracting;
	/**
	 * Local file name of the zip being downloaded or extracted; the progress text shown to the
	 * caller includes it.
	 */
	public String whichZip;
	/**
	 * Queue item now in progress. startDownloadContent resets it to null before popping, and the
	 * handler and UnzipTask read its filename and track afterwards.
	 */
	private DownloadItem downloaditem;
	private String qpath;
	public long classStartDateTime;
	public String currentDeploymentOption;
	protected long fgDownloadStartTime;
	protected long fgDownloadStopTime;
	private AsyncTask<String, String, String> downloadTaskBackground;
	private ArrayList<GradeItems> gradeItemList;
	/**
	 * Maps each TOC entry's CMSItemID to its ItemID; createDatabase uses it to fill service item
	 * IDs.
	 */
	protected HashMap<String, String> TOCMap;
	ArrayList<GradeItems> gradeListItems;
	/**
	 * ProductGradeItems array from the available-cache service; it keeps its earlier value, or
	 * null, if that response fails to parse.
	 */
	private JSONArray productGrades;
	public static String currentZip;
	/**
	 * Static, so one value is shared by every instance; prepairPostGradeTask sets it to 1.
	 */
	public static int track=-1;
	int currentTrack, download_track;
	public String displayName;
	private ILITCustomDialogError alertDialog;
	public StateObject stateObject;
	private String TAG=PostClassSelectionTask.class.getSimpleName();

	String download_url="", download_zip="";
	/**
	 * Holds items flagged isBackground that the foreground pass skips. They are pushed back into
	 * myApp.urlQueue, and the queue is saved to disk, once it empties.
	 */
	QueueDS<DownloadItem> qback = new QueueDS<DownloadItem>();
	/**
	 * Time the download list was built; it becomes the start time of the FGDownload log packet.
	 */
	private long download_st;


	//Constructor
	public PostClassSelectionTask(ILITStudentApplication myApp,
			FragmentActivity activity) {
		// With this constructor doswitchwork stays null; compareClassCacheRevision checks for that
		// before its callback.
		this.myApp = myApp;
		this.activity = activity;
	}

	//Constructor
    public PostClassSelectionTask(ILITStudentApplication myApp,
            FragmentActivity activity,DoSwitchWork doswitchwork) { 
        this.myApp = myApp;
        this.activity = activity;
        this.doswitchwork = doswitchwork;
    }
	@SuppressLint("HandlerLeak")
	private Handler taskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle extras = msg.getData();
			// For messages sent with sendEmptyMessage, getData returns an empty Bundle, so
			// download_track becomes 0.
			download_track = extras.getInt("currentTrack");
			switch (msg.what) {
                case APP_COMPLETED:
                    // Copying is marked incomplete before the app zip is extracted. The "-1" track
                    // makes UnzipTask treat the zip as the app zip and end with
                    // UNZIP_APP_COMPLETED.
                    ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "false");
                    new UnzipTask().execute(new String[] { ILITUtility
                            .getFileName(myApp.appConstants.lmgperson
                                    .getAppZipUrl()),"-1" });
                    break;
                case CONTENT_COMPLETED:
                    // The file DownloadTask just wrote is extracted; no track is passed, so
                    // UnzipTask takes it from downloaditem.
                    new UnzipTask().execute(new String[] { downloaditem.filename });
                    break;
                case UNZIP_COMPLETED:
                    // The extracted zip has been deleted, so the next queue item may reuse the
                    // same local file name.
                    startDownloadContent();
                    break;
                case UNZIP_APP_COMPLETED:
                    ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE",
                            "true");
                    // The revision number is turned into a String by appending "".
                    ILITUtility.SavePrference(myApp, "APP_VERSION",
                            myApp.appConstants.lmgperson.getAppZipRevisionNo()
                                    + "");
                    doswitchwork.onUnzipAppCompleted();
                    break;
			}
			super.handleMessage(msg);
		}
	};
	//Task Class
	class UnzipTask extends AsyncTask<String, String, String> {
		/**
		 * Second execute argument when one is given, otherwise the queue item's track; a negative
		 * value marks the app zip.
		 */
		private int tracks;
		@Override
		protected void onPreExecute() {
			isExtracting = true;
			doswitchwork.UnzipTaskStart();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			isExtracting = true;
			try {
				whichZip = params[0];
				if(params.length > 1) {
					tracks = Integer.parseInt(params[1]);
				} else {
					tracks = downloaditem.track;
				}
				File unzipFile = new File(myApp.appConstants.location + "/"
						+ params[0]);
				// A missing zip is skipped and returns null, so onPostExecute carries on exactly
				// as after a successful extraction.
				if (unzipFile.exists()) {
					UnzipUtil unzipUtil = new UnzipUtil(myApp,
							myApp.appConstants.location + "/" + params[0],
							myApp.appConstants.location + "/", tracks);
					try {
						unzipUtil.unzip();
						File f = new File(myApp.appConstants.location + "/"
								+ whichZip);
						if (f.exists()) {
							// The zip is removed only after unzip returns without an exception.
							f.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
						return e.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			ILITUtility.log(TAG, "Extract onPostExecute");
			doswitchwork.onPostToc();
			// An extraction that failed ends here with the content alert.
			if (result != null) {
				isExtracting = false;
				doswitchwork.getTOCInfoAlert();
				return;
			}
			// Only the grade JSON zip needs the parse-and-TOC step; the other tracks move straight
			// on to the next message.
			if (downloaditem.track == JSONZipURL) {
				parseGradeItemJSON();
				// The next message depends on the TOC reply. If the TOC call fails, it sends ERROR
				// instead of continuing the chain.
				getTOCInfo(new PostTOCCall() {
					@Override
					public void onPostToc(boolean status) {
						isExtracting = false;
						if (status) {
							if (tracks < 0) {
								taskHandler.sendEmptyMessage(UNZIP_APP_COMPLETED);
							} else {
								taskHandler.sendEmptyMessage(UNZIP_COMPLETED);
							}
						} else {
							taskHandler.sendEmptyMessage(ERROR);
						}
					}
				});
			} else {
				isExtracting = false;
				doswitchwork.onPostUnzipTaskJSONZipURL();
				if(tracks < 0) {
					taskHandler.sendEmptyMessage(UNZIP_APP_COMPLETED);
				} else {					
					taskHandler.sendEmptyMessage(UNZIP_COMPLETED);
				}
			}
			doswitchwork.onPostUnzipTask();
		}
	}
	//Check Class Cache Revision
	public void compareClassCacheRevision() {
		classStartDateTime = System.currentTimeMillis();
		DBHelper dbHelper = DBHelper.getInstance(myApp,
				myApp.getApplicationContext());
		JSONObject classCacheStatus = dbHelper
				.getClassRevisonAndCacheTimeStamp(myApp.appConstants.selectedClass
						.getClassID());
		if (classCacheStatus != null) {
			if (classCacheStatus.has("ClassRevisionNO")
					&& classCacheStatus.has("FirstCacheTimeStamp")) {
				try {
					// Both revisions are parsed as integers, so "07" and "7" count as equal. A
					// value that is not a number throws, is caught below, and nothing is cleared.
					if (Integer.parseInt(classCacheStatus
							.getString("ClassRevisionNO")) != Integer
							.parseInt(myApp.appConstants.selectedClass
									.getClassrevisionnumber())) {
						dbHelper.removeAllUserAttemptDataForClassID(myApp.appConstants.selectedClass
								.getClassID());
						dbHelper.updateCacheStatusWithClassRevision(
								myApp.appConstants.selectedClass
										.getClassrevisionnumber(), "", "");
					} else {
						String firstCacheTimeStamp = classCacheStatus
								.getString("FirstCacheTimeStamp");
						// An empty first-cache stamp means no expiry check is made.
						if (!firstCacheTimeStamp.equalsIgnoreCase("")) {
							int interval = Integer
									.valueOf(myApp.appConstants.selectedClass
											.getCachedurationindays());
							// Expiry is first-cache time plus days in milliseconds. The 24L makes
							// the product long: 30 days gives 2,592,000,000, which would overflow
							// an int. For example, a stamp of 1,000,000,000 with 2 days expires at
							// 1,172,800,000.
							long cacheDurationInMillis = Long
									.valueOf(firstCacheTimeStamp)
									+ (interval * 24L * 60 * 60 * 1000);
							if (cacheDurationInMillis < System
									.currentTimeMillis()) {
								dbHelper.removeAllUserAttemptDataForClassID(myApp.appConstants.selectedClass
										.getClassID());
								dbHelper.updateCacheStatusWithClassRevision(
										myApp.appConstants.selectedClass
												.getClassrevisionnumber(), "",
										"");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "No records found in cache status for this class!");
			}
		} else {
			Log.i(TAG, "No records found in cache status for this class!");
		}
        if(doswitchwork!=null)
        {
            doswitchwork.PostCompareClassCacheRevision();
        }
		getGradeInfoDetails();
	}
	
	//Get Grade Details	
	private void getGradeInfoDetails() {
		ILITUtility.log(TAG, "getGradeInfoDetails : ");
		CallWebAPI callWebAPI = new CallWebAPI(myApp);
		callWebAPI.GetGradeInfoInDetail(activity, myApp.token.TokenID,
				myApp.appConstants.lmgperson.getUserID(),
				myApp.appConstants.selectedClass.getClassID(),
                myApp.appConstants.selectedClass.getProductGradeID(), new DoWork() {
					@Override
					public void PostdoWork(Object obj) {
						GradeInfoDetails ginfo = GetGradeInfoInDetailParser((String) obj);
						if (ginfo != null) {
							DBHelper.getInstance(myApp, activity)
									.insertorupdateOfflineServiceData(
											myApp.appConstants.selectedClass
													.getClassID(), "",
											"GetGradeInfoInDetail",
											obj.toString());
							myApp.appConstants.gradeinfo = ginfo;
							myApp.appConstants.productAssignmentFolderPath = "content/"
									+ myApp.appConstants.selectedClass.getProductCode()
									+ "/" + "curriculum";
							myApp.appConstants.productLibraryFolderPath = "content/"
									+ myApp.appConstants.selectedClass.getProductCode()
									+ "/" + "library";
							myApp.appConstants.ContentLibDirMedia = myApp.appConstants.productLibraryFolderPath
									+ "/media/";
                            if (!myApp.appConstants.isAws()) {
								myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
								currentDeploymentOption = "A";
                                doswitchwork.PostGradeInfo();
							prepairPostGradeTask();
                            }else {
								getListOfAvailableCache();
							}
						} else {
							// No grade info: the switch ends with the content alert.
							doswitchwork.getTOCInfoAlert();
						}
					}
				});
	}
    //Parsing GradeInfo Details from JSON
	private GradeInfoDetails GetGradeInfoInDetailParser(String response) {
		// Returns null on a non-200 status or on any JSON failure; the ErrorUserDescription
		// exception is caught here and only printed.
		GradeInfoDetails GradeInfo = null;
		JSONObject jsonObj = null;
		JSONObject SingleObj = null;
		try {
			jsonObj = new JSONObject(response);
			if (jsonObj.getInt("Status") == 200) {
				if (jsonObj != null) {
					GradeInfo = new GradeInfoDetails();
					SingleObj = jsonObj
							.getJSONObject("Content");
					GradeInfo.parseJson(SingleObj);
					// The parsed ProductGradeID is replaced by the selected class's own value.
					GradeInfo.ProductGradeID=myApp.appConstants.selectedClass.getProductGradeID();
				}
			} else {
				throw new Exception(jsonObj.getJSONObject(
						"Error").getString(
						"ErrorUserDescription"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return GradeInfo;
	}
	
	/**
	 * Fetches the product grades that have a local cache. Whether or not the reply parses, it goes
	 * on to choose the base URL and prepare the grade.
	 */
	public void getListOfAvailableCache() {
		CallWebAPI callWebAPI = new CallWebAPI(myApp);
		callWebAPI.ListOfAvailableCacheForProductGrades(activity, new DoWork() {
			@Override
			public void PostdoWork(Object obj) {
				ILITUtility.log(TAG, "ListOfAvailableCache : " + obj.toString());
				try {
					JSONObject contentObj = new JSONObject(obj.toString())
							.getJSONObject("Content");
					productGrades = contentObj.getJSONArray("ProductGradeItems");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				checkContentCacheAvailability();
                doswitchwork.PostGradeInfo();
				prepairPostGradeTask();
			}
		});
	}
	//Prepair For Grade download
	private void prepairPostGradeTask() {
        // Three outcomes follow. If the stored content has the same revision, it is kept and a
        // cache-status row is added if none exists. If the revision differs, the old content is
        // deleted on a worker thread and then downloaded again. If there is no content, it is
        // downloaded at once.
        doswitchwork.onStartSession();
		track =1;
        if (isContentExists()) {
            if (isRevisionExists()) {
            	DBHelper dbHelper = DBHelper.getInstance(myApp, myApp.getApplicationContext());
            	JSONObject classCacheStatus = dbHelper.getClassRevisonAndCacheTimeStamp(myApp.appConstants.selectedClass
    					.getClassID());
            	if(classCacheStatus == null || !classCacheStatus.has("ClassRevisionNO")) {
            		dbHelper.insertIntoCacheStatusWithGradeVersion(myApp.appConstants.selectedClass
        					.getClassID(), myApp.appConstants.gradeinfo.ProductGradeID,
        					myApp.appConstants.gradeinfo.RevisionNumber,
        					myApp.appConstants.selectedClass
                            .getClassrevisionnumber());
            	}
            	doswitchwork.onRevisionExistInSession();
            } else{
				// Deletion runs off the calling thread; createDownlaodList posts its own work back
				// to the UI thread.
				new Thread(new Runnable() {
                	public void run() {
						deleteGradeInfo();
                        createDownlaodList();
                    }
                }).start();
            }
            } else{
				createDownlaodList();
            }
    }
	//Check Content Cache Availabiblity 
	public void checkContentCacheAvailability() {
		ILITUtility.log("", "checkContentCacheAvailability");
		if (myApp.appConstants.isAws()) {
			// This is a plain substring test on the array's JSON text, so an ID contained in a
			// longer ID also matches.
			if (productGrades != null
					&& productGrades.toString().contains(
                            myApp.appConstants.gradeinfo.ProductGradeID)) {
				myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.lmgperson
						.getLocalServerIPAddress(myApp);
				currentDeploymentOption = myApp.appConstants.lmgperson.getDeploymentOptionNumber();
				ILITUtility.log("", " CONTENT_BASE_URL"
						+ myApp.appConstants.CONTENT_BASE_URL);

			} else {
				myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
				currentDeploymentOption = "A";

			}
		}else{
			myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
			currentDeploymentOption = "A";
		}

    }
    //Check Existance of Content
	private boolean isContentExists() {
		boolean isExists = false;
		DBHelper dbHelper;
		try {
			dbHelper = DBHelper.getInstance(myApp, activity);
			String contentPath = myApp.appConstants.location + "/"
					+ myApp.appConstants.productAssignmentFolderPath + "/"
					+ myApp.appConstants.gradeinfo.GradeCode;
			File f = new File(contentPath);
			if (dbHelper.isGradeExists(myApp.appConstants.gradeinfo.GradeCode)
					&& f.isDirectory() && f.exists()) {
				isExists = true;
			}
		} catch (Exception ex) {
			isExists = false;
		}
		return isExists;
	}
    //check Revision Number
	private boolean isRevisionExists() {
		ILITUtility.log(TAG, "RevisionNumber : "
				+ myApp.appConstants.gradeinfo.RevisionNumber);
		String gradeRevision = DBHelper.getInstance(myApp,
				myApp.getApplicationContext()).getGradeRevision(
                myApp.appConstants.gradeinfo.ProductGradeID);
		// The comparison ignores case; a null stored revision makes equalsIgnoreCase false, so the
		// grade is fetched again.
		if (myApp.appConstants.gradeinfo.RevisionNumber
				.equalsIgnoreCase(gradeRevision)) {
			return true;
		} else {
			return false;
		}
	}
    //Delete Grade Info
	private void deleteGradeInfo() {
		DBHelper dbHelper = DBHelper.getInstance(myApp, activity);
		try {
			dbHelper.deleteGradeInfo(myApp.appConstants.gradeinfo.GradeCode);
			File f = new File(myApp.appConstants.location + "/"
					+ myApp.appConstants.productAssignmentFolderPath + "/"
					+ myApp.appConstants.gradeinfo.GradeCode);
			if (f.exists() && f.isDirectory()) {
				// Make a system call to delete that directory
				String deleteCmd = "rm -r " + f.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				try {
					runtime.exec(deleteCmd);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    //Create Download List
	public void createDownlaodList() {
		// Built on the UI thread, where the AsyncTask for the first download is then executed.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myApp.urlQueue = new QueueDS<>();
				boolean isBackground=false;

				// Queue order is grade JSON, grade images, library JSON, each library image zip,
				// audio, then video; any blank URL is left out.
				if (myApp.appConstants.gradeinfo.JsonZipURL.trim().length() > 0) {
					myApp.urlQueue.push(new DownloadItem(
                            myApp.appConstants.gradeinfo.JsonZipURL,
							JSONZipURL,
							"json.zip",isBackground));
				}
				if (myApp.appConstants.gradeinfo.ImageZipURL.trim().length() > 0) {
					myApp.urlQueue.push(new DownloadItem(
                            myApp.appConstants.gradeinfo.ImageZipURL,
							ImageZipURL,
							"image.zip",isBackground));
				}
				if (myApp.appConstants.gradeinfo.LibraryJsonZipURL.trim()
						.length() > 0) {
					myApp.urlQueue.push(new DownloadItem(
                            myApp.appConstants.gradeinfo.LibraryJsonZipURL,
							LibraryJSONZipURL,
							"json.zip",isBackground));
				}
				try {
					// Comma-separated list: "a.zip,,b.zip" yields two items, because the empty
					// piece is skipped.
					String[] imgs = myApp.appConstants.gradeinfo.LibraryImageZipURL
							.split(",");
					for (String str : imgs) {
						if (str.trim().length() > 0) {
							myApp.urlQueue.push(new DownloadItem(str,
									LibraryImageZipURL,
									"image.zip",isBackground));
						}
					}
				} catch (Exception e) {
				}
				if (myApp.appConstants.gradeinfo.AudioZipURL.trim().length() > 0) {
					myApp.urlQueue.push(new DownloadItem(
                            myApp.appConstants.gradeinfo.AudioZipURL,
							AudioZipURL,
							"audio.zip",isBackground));
				}
				if (myApp.appConstants.gradeinfo.VideoZipURL.trim().length() > 0) {
					myApp.urlQueue.push(new DownloadItem(
                            myApp.appConstants.gradeinfo.VideoZipURL,
							VideoZipURL,
							"video.zip",isBackground));
				}
				// Every item here is foreground (isBackground false), so qback stays empty for
				// this list.
				download_st = System.currentTimeMillis();
				startDownloadContent();
			}
		});
	}
    //Start Download Content
	private void startDownloadContent() {
		downloaditem = null;
		if (stateObject == null) {
			stateObject = new StateObject();
		}
		if (myApp.urlQueue.size() == 0) {
			qpath = "BKGDownlaodQ" + myApp.appConstants.selectedClass.getClassID() + "_"
                    + myApp.appConstants.selectedClass.getProductCode() + ".png";
			while (qback.size() > 0) myApp.urlQueue.push(qback.pop());
			try {
				myApp.urlQueue.SaveToDisk(activity, qpath);
            } catch (Exception e) {
				e.printStackTrace();
            }
			ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(
					VerbIDs.FGDownload, "", myApp.appConstants.downURLFirstTime,
                    download_st, System.currentTimeMillis(),
				ILITEventLogger.LOGType.SYSTEM);
			ILITUtility.log("Download First Time URL",
					myApp.appConstants.downURLFirstTime);
			// Cleared after logging so the next session's list starts empty.
			myApp.appConstants.downURLFirstTime="";
			if (DBHelper.getInstance(myApp, activity).hasRecordInCacheStatus(
                    myApp.appConstants.selectedClass.getClassID())) {
				DBHelper.getInstance(myApp, activity)
						.updateCacheStatusWithGradeRevision(
                                myApp.appConstants.gradeinfo.RevisionNumber);
			} else {
				DBHelper.getInstance(myApp, activity)
						.insertGradeRevisionInCacheStatus(
                                myApp.appConstants.selectedClass.getClassID(),
                                myApp.appConstants.gradeinfo.ProductGradeID,
                                myApp.appConstants.gradeinfo.RevisionNumber,
                                myApp.appConstants.selectedClass
                                        .getClassrevisionnumber());
			}
            doswitchwork.PostDownloadContent();
			qback.clear();
		} else {
			downloaditem = myApp.urlQueue.pop();
			// Background items are deferred and the method calls itself for the next item; each
			// call pops one, so the recursion ends when the queue empties.
			if(downloaditem.isBackground){
				qback.push(downloaditem);
				startDownloadContent();
			}else{
				new DownloadTask().execute(new String[] { downloaditem.url,
					downloaditem.filename,downloaditem.displayName });
			}
        }
    }
	//Parsing of Grade JSON
	private void parseGradeItemJSON() {
        String filePath = null;
        filePath = myApp.appConstants.location + "/"
                + myApp.appConstants.productAssignmentFolderPath + "/"
                + myApp.appConstants.gradeinfo.GradeCode + "/" +
                "grade_items.js";
        // The file is a script assignment; removing its "var objGradeItemsData =" prefix leaves
        // the JSON object.
        String jsonContent = ILITUtility.getFileContent(filePath).replace(
                "var objGradeItemsData =", "");
        gradeItemList = new ArrayList<GradeItems>();
        JSONObject gettingJSON = null;
        try {
            gettingJSON = new JSONObject(jsonContent);
            JSONArray items = gettingJSON.getJSONArray("item");
            int len = items.length();
            JSONObject obj = null;
            for (int i = 0; i < len; i++) {
                obj = items.getJSONObject(i);
                // A failure partway leaves gradeItemList holding the items parsed so far.
                if (obj != null) {
                    gradeItemList.add(ILITMessagePackets.getGradeItemObject(
                            myApp, items.getJSONObject(i)));
                }
            }
            ILITUtility.log(TAG, "parseGradeItemJSON : " +gradeItemList.size());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Get TOC Info
	private void getTOCInfo(final PostTOCCall ptc) {
		CallWebAPI callWebAPI = new CallWebAPI(myApp);
		callWebAPI.GetTOCItems(activity, new DoWork() {
			@Override
			public void PostdoWork(Object obj) {
				ILITUtility.log(TAG,
						"GetServiceToken Response : " + obj.toString());
				boolean status = true;
				try {
					JSONObject jsonObj = new JSONObject(obj.toString());
					if (jsonObj != null) {
						if (jsonObj.getInt("Status") != 200) {
							status = false;
							throw new Exception(jsonObj.getJSONObject(
									"Error").getString(
									"ErrorUserDescription"));
						}
						JSONArray arrayOfTOC = jsonObj
								.getJSONArray("Content");
						if (arrayOfTOC != null && arrayOfTOC.length() != 0) {
							TOCMap = new HashMap<String, String>(
									arrayOfTOC.length());
							JSONObject item;
							for (int i = 0; i < arrayOfTOC.length(); i++) {
								try {
									item = arrayOfTOC.getJSONObject(i);
									TOCMap.put(
											item.getString("CMSItemID"),
											item.getString("ItemID"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Rows are written only after the map is complete, since each grade
							// item needs its service item ID.
							createDatabase();
						} else {
							throw new Exception("List Empty");
						}
					}
				} catch (Exception e) {
					status = false;
                    doswitchwork.getTOCInfoAlert();
				} finally {
					ptc.onPostToc(status);
				}
			}
		},
				myApp.appConstants.selectedClass.getClassID(),
				myApp.appConstants.lmgperson.getUserID(),
                myApp.appConstants.selectedClass.getProductGradeID());
	}
    //Create DB For GradeItme
	private void createDatabase() {
		DBHelper dbHelper = DBHelper.getInstance(myApp, activity);
		gradeListItems = null;
		gradeListItems = new ArrayList<GradeItems>();
		try {
			for (int i = 0; i < gradeItemList.size(); i++) {
				gradeItemList.get(i).setServiceitemid(
						TOCMap.get(gradeItemList.get(i).getItemID()));
				gradeListItems.add(gradeItemList.get(i));
			}
			dbHelper.insertGradeItemValues(gradeListItems);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	class DownloadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			doswitchwork.downloadTaskonPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			ILITUtility.log(TAG, "doInBackground : params[0]" +params[0] + " params[1] : "+ params[1]);
			whichZip = params[1];
			isDownloading = true;
			try {
				getContent(myApp.appConstants.CONTENT_BASE_URL, params[0],
						params[1]);
			} catch (Exception e) {
				if (!myApp.appConstants.BASE_URL
						.equals(myApp.appConstants.CONTENT_BASE_URL)) {
					ILITEventLogger iev = ILITEventLogger.getInstance(myApp);
					iev.setSYSLRSLogPacket(
							VerbIDs.DOWNLOAD_ERROR,
							"",
                            myApp.appConstants.CONTENT_BASE_URL + params[0], 0,
							0, ILITEventLogger.LOGType.SYSTEM);
					try {
						getContent(myApp.appConstants.BASE_URL, params[0],
								params[1]);
						return null;
					} catch (Exception e1) {
						iev.setSYSLRSLogPacket(
								VerbIDs.DOWNLOAD_ERROR,
								"",
                                myApp.appConstants.BASE_URL + params[0], 0,
								0, ILITEventLogger.LOGType.SYSTEM);
						e.printStackTrace();
					}
				}
				// The download failed: the result tells onPostExecute not to unzip it.
				return e.toString();
			}
			return null;
		}
		/**
		 * Builds the full URL as base plus relative path and writes the body to the local file
		 * name under the app location. Each successful URL is added to the comma-separated
		 * downURLFirstTime.
		 */
		public void getContent(String baseurl, String urlstr, String fileName)
				throws Exception {
			String finalurl = baseurl + urlstr;
			URL url = new URL(finalurl);
			// This connection gives only the length; the bytes come from the separate stream that
			// url.openStream opens.
			URLConnection con = url.openConnection();
			con.connect();
			int lenghtOfFile = con.getContentLength();
			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
			// Both streams are closed however the copy ends.
			try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(
							myApp.appConstants.location + "/" + fileName)) {
				byte data[] = new byte[1024];
				long total = 0;
				long byext = 1024 * 1024;
				String ext;
				// Picks the progress unit from the reported length. For 5,242,880 bytes it uses
				// MB, so after 1,048,576 bytes it shows "1 MB/ 5 MB" by integer division. An
				// unknown length of -1 falls to bytes.
				if (lenghtOfFile >= byext) {
					ext = " MB";
				} else if (lenghtOfFile >= 1024) {
					byext = 1024;
					ext = " KB";
				} else {
					byext = 1;
					ext = " B";
				}
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(total/byext + ext + "/ " + lenghtOfFile/byext + ext);
					output.write(data, 0, count);
				}
				output.flush();
			}
			if(myApp.appConstants.downURLFirstTime.length()>0){
				myApp.appConstants.downURLFirstTime +=",";
			}
			myApp.appConstants.downURLFirstTime += finalurl;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			doswitchwork.onPostExecute();
			isDownloading = false;
			// A failed download stops the chain with the alert, and nothing is unzipped.
			if (result != null) {
				doswitchwork.getTOCInfoAlert();
				return;
			}
			taskHandler.sendEmptyMessage(CONTENT_COMPLETED);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			doswitchwork.onProgressUpdate("Downloading " + whichZip + " " + values[0]);
		}
	}
	//Switch Work Interface
	interface DoSwitchWork
	{
		/**
		 * Called for every extraction, before UnzipTask checks its result.
		 */
		public void onPostToc();
		public void onUnzipAppCompleted();
		public void onPostUnzipTaskJSONZipURL();
		public void onPostUnzipTask();
		public void onStartSession();
		public void onRevisionExistInSession();
		public void PostDownloadContent();
		public void onPostExecute();
		public void onProgressUpdate(String string);
		public void downloadTaskonPreExecute();
		public void PostGradeInfo();
		public void PostCompareClassCacheRevision();
		/**
		 * Called on each path that ends the chain early: failed extraction, missing grade info,
		 * failed TOC call or failed download.
		 */
		public void getTOCInfoAlert();
		public void UnzipTaskStart();
	}
}
