package com.dranonix.ilit.student.view20;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.VerbIDs;
import com.dranonix.myeld.student.viewbts2017.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener, ILITCustomDialogError.ILITCustomDialogErrorListener,NetworkReceiver.NetworkInfoListener,ILITBroadcastView.BroadcastListener,ILITPDFViewListener,BuzzAlert.ILITBuzzViewListener,ILITAssignmentBroadcastView.AssignmrntBroadcastListener,OfflineDataSyncManager.OfflineDataSyncManagerListener{

private Runnable mRunnable;

	/**
	 * Stops the class status polling while paused, otherwise schedules the
	 * next poll after three seconds.
	 */
	private void pauseService(){

		if(isPaused){
			if(mRunnable != null && getClassStatusHandler!= null){
				getClassStatusHandler.removeCallbacks(mRunnable);
				mRunnable = null;
			}
		}else{

			// CreateGetClassStatus is expected to set mRunnable; if it stays null, nothing is
			// posted and polling stays stopped.
			if(mRunnable == null){
				CreateGetClassStatus();
			}
			if(mRunnable != null && getClassStatusHandler!= null){
				getClassStatusHandler.postDelayed(mRunnable, 3000);
			}
		}
	}




	private boolean isPaused = false;
	Button bottomBarLibrary;

	/*****
	 * Calls the CheckAndAssignGradeableItems API and, if requested, passes the
	 * result back to the web view.
	 *
	 * */
	private void callForCheckAndAssignGradeableItems(final boolean isHTMLCallback)

	{
		try {

			CallWebAPI callWebAPI = new CallWebAPI(myApp);
			callWebAPI.CheckAndAssignGradeableItems(this,
					new DoWork() {
						@Override
						public void PostdoWork(Object obj) {

							ILITUtility.log(
									"ILITStudentActivity",
									"CheckAndAssignGrdeableItem : "
											+ obj.toString());

							if (webView != null && isHTMLCallback)
								webView.loadUrl("javascript:CheckAndAssignGradeableItemsCallback('"
										+ escapeJsString(obj.toString()) + "')");

						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string
	 * literal passed to the web view.
	 */
	private static String escapeJsString(String value) {
		// A null value becomes an empty JavaScript string rather than the text "null".
		if (value == null) {
			return "";
		}
		// The extra 16 chars leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// The result is embedded in a javascript: URL, so '%' is written as \x25 to keep the
			// web view's URL handling from reading it as a percent-escape.
			case '%': sb.append("\\x25"); break;
			// U+2028 and U+2029 count as line terminators in older JavaScript and would end the
			// string literal early, so they are escaped like \n.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}

			@Override
	public void onBuzzHide() {

		// A broadcast closed automatically while the buzz was showing is reopened here, and its
		// flag is cleared so it reopens only once.
		if(epubBroadcastView.isHasClosedAutomatically() && epubBroadcastView.getBroadcastedInfo() != null){
			showBroadcastedEPUB(epubBroadcastView.getBroadcastedInfo().getMediaFullUrl());
			epubBroadcastView.setHasClosedAutomatically(false);
		}
		if(broadcastedPdfView.isHasClosedAutomatically() && broadcastedPdfView.getBroadcastedInfo() != null){
			showBroadcastedPDF(broadcastedPdfView.getBroadcastedInfo());
			broadcastedPdfView.setHasClosedAutomatically(false);
		}
	}

	/**
	 * Handles the class status responses and schedules the next poll.
	 */
	private static class GetClassStatusHandler extends Handler {
		/**
		 * The handler holds the activity only weakly, so a queued message does not keep a finished
		 * activity alive. If the activity is gone, the message is dropped and polling stops.
		 */
		private final WeakReference<ILITStudentActivity> activityWeakReference;

		public GetClassStatusHandler(ILITStudentActivity activity) {
			activityWeakReference = new WeakReference<ILITStudentActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final ILITStudentActivity studentActivity = activityWeakReference.get();
			if(studentActivity != null){
				switch (msg.what) {
				// Code 0 does nothing and, unlike the other codes, does not schedule another poll.
				case 0: {
					break;
				}
				// Errors, socket timeouts, connection failures and unknown codes are only logged,
				// and the next poll is still scheduled.
				case 1: {
					ILITUtility.log("ILITStudentActivity", "DID_ERROR "+ msg.obj.toString());
					studentActivity.pauseService();
				}
					break;
				case 2: {
					String response = (String) msg.obj;
					// When the response reports an invalid token, no further poll is scheduled.
					if (studentActivity.ShowInvalidTokes(response) == false) {

						JSONObject jobj = null;
						
						try {
							jobj = new JSONObject(response);
							ILITUtility.log("ILITStudentActivity",
									"ClassStatusResponse : " + jobj.toString());
							// A non-200 status is thrown into the catch below, so it is logged the
							// same way as a parse failure and polling still continues.
							if (jobj.getInt("Status") == 200)

							{
								try {
									CallWebAPI callWebAPI = new CallWebAPI(
											myApp);
									studentActivity.getClassStatus = callWebAPI
											.GetClassStatusParser(jobj
													.toString());

									// The web view hears about the current RATA book and
									// broadcasts are shown only after the response has been parsed
									// into a class status.
									if (studentActivity.getClassStatus != null) {
										studentActivity.getClassStatus.setClassStatusResponse(response);
										JSONObject rataObj = new JSONObject();
										rataObj.put("currentRATABookID",
												studentActivity.getClassStatus
														.getCurrentRATABookID());
										if (studentActivity.webView != null)
											studentActivity.webView
													.loadUrl("javascript:GetCurrentRATACallback('"
															+ escapeJsString(rataObj.toString())
															+ "')");

										// display broadcast and check for
										// survey
										studentActivity.displayBroadcastAndSurvey();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}

							} else {
								throw new Exception(jobj.getJSONObject("Error")
										.getString("ErrorUserDescription"));
							}

						} catch (Exception e) {
							e.printStackTrace();
						}


						studentActivity.pauseService();
					}
				}
					break;
				case 3: {
					ILITUtility.log("ILITStudentActivity", "SOCKET_TIME_OUT "+ msg.obj.toString());
					studentActivity.pauseService();
				}
					break;
				case 4: {
					ILITUtility.log("ILITStudentActivity", "HTTP_HOST_CONNECTION_EXCEPTION "+ msg.obj.toString());
					studentActivity.pauseService();
				}
					break;
				default:
					ILITUtility.log("ILITStudentActivity", "IN DEFALUT");
					studentActivity.pauseService();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	private GetClassStatusHandler getClassStatusHandler;

	private ClassStatus getClassStatus = null;

	@SuppressWarnings("unused")
	private boolean isOfflineDownloading;
	private RelativeLayout loadingscreen;
	private FrameLayout clschooser;
	private TextView downloadprogress;
	private FrameLayout syncFrameLayout;
	private ILITBroadcastView epubBroadcastView;
	private ILITBroadcastedPDFView broadcastedPdfView;
	private long download_st;
	PostClassSelectionTask mPostClassSelectionTask;
	OfflineDataSyncManager syncMgr;
	ILITWebview webView;
	private boolean isSwitchClassDownloadInProcess;
	String libraryURL = "";
    String assignmentURL = "";
	private boolean isDownloading = false;
	public String currentItemId = "";
	private String currentEbookType = null;
	private int currentEbookNumPage = 0;
	private int wordCount = 0;
    /**
     * This flag is static, so its value is shared by every instance of the activity.
     */
    private static boolean isSyncInProgress = false;
	@Override
	public void onSyncStarted() {
		ILITUtility.log("ILITStudentActivity", "SYNC STARTED");
		isSyncInProgress = true;
		runOnUiThread(new Runnable() {


			@Override
			public void run() {
				syncFrameLayout.bringToFront();
				syncFrameLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onSyncCompleted() {
		ILITUtility.log("ILITStudentActivity", "SYNC END");
		isSyncInProgress = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				syncFrameLayout.setVisibility(View.GONE);

				// The assignment page is reloaded after a sync only if the Assignment tab was the
				// current one. CURRENT is then cleared either way.
				if ((ILITUtility.ReadPrference(myApp, "CURRENT")).
						equalsIgnoreCase("ASSIGN")) {
					if (webView != null) {
						ILITUtility.log("ILITStudentActivity", "Current TAB->" +
								ILITUtility.ReadPrference(myApp, "CURRENT"));
						webView.loadUrl(assignmentURL);
					}
				}
				ILITUtility.SavePrference(myApp, "CURRENT", "");
			}
		});
	}

    /*****
	 * This method is used to do the task after selecting the class
	 */
    private void AfterSelectClass() {

		clschooser.setVisibility(View.GONE);
		loadingscreen.setVisibility(View.VISIBLE);
		// the service will get pause until selection task is complete .

		isPaused = true;
		isSwitchClassDownloadInProcess = true;
		pauseService();

		

		mPostClassSelectionTask = null;

		mPostClassSelectionTask = new PostClassSelectionTask(myApp,
				this, new PostClassSelectionTask.DoSwitchWork() {

					@Override
					public void PostGradeInfo() {

					}

					@Override
					public void PostDownloadContent() {
						downloadprogress.setVisibility(View.INVISIBLE);
						ILITEventLogger.getInstance(myApp)
						.setSYSLRSLogPacket(
								VerbIDs.FGDownload,
								"",
								myApp.appConstants.downURLFirstTime,
								download_st, System.currentTimeMillis(),
								ILITEventLogger.LOGType.SYSTEM);
						ILITUtility.log("Download First Time URL",
								myApp.appConstants.downURLFirstTime);
						// The first-download URL is cleared after it has been logged, so it is
						// reported only once.
						myApp.appConstants.downURLFirstTime = "";
						// The cache status row for the class is updated if it exists and inserted
						// otherwise, which keeps one record per class.
						if (DBHelper.getInstance(myApp,getApplicationContext()).hasRecordInCacheStatus(myApp.appConstants.selectedClass.getClassID()))
						{
							DBHelper.getInstance(myApp,getApplicationContext()).updateCacheStatusWithGradeRevision(myApp.appConstants.gradeinfo.RevisionNumber);
						}
						else{
							DBHelper.getInstance(myApp,getApplicationContext()).insertGradeRevisionInCacheStatus(myApp.appConstants.selectedClass.getClassID(), myApp.appConstants.gradeinfo.ProductGradeID, myApp.appConstants.gradeinfo.RevisionNumber, myApp.appConstants.selectedClass.getClassrevisionnumber());
						}


						loadingscreen.setVisibility(View.GONE);
						// isPaused must be cleared before pauseService is called, or the call
						// would keep polling stopped.
						isPaused = false;
						isSwitchClassDownloadInProcess = false;
						pauseService();
						manageTabBarItemProductWise();
						resetSelection();
						webView.loadWebPage(libraryURL);
						ILITUtility.SavePrference(myApp, "CURRENT",
								"LIBRARY");
						bottomBarLibrary.setSelected(true);

						// The sync manager is created and given this activity as listener only
						// once, and then reused by both success paths.
						if(syncMgr == null){
							syncMgr = OfflineDataSyncManager.getInstance(ILITStudentActivity.this);
							syncMgr.setListener(ILITStudentActivity.this);
						}
						syncMgr.syncOfflineData();

					}

					@Override
					public void PostCompareClassCacheRevision() {

					}

					@Override
					public void downloadTaskonPreExecute() {

						mPostClassSelectionTask.isDownloading = true;
						downloadprogress.setVisibility(View.VISIBLE);
						downloadprogress.setText("");
					}

					@Override
					public void onPostExecute() {

					}

					@Override
					public void onPostToc() {

					}

					@Override
					public void onProgressUpdate(String val) {
						downloadprogress.setText(val);
					}

					@Override
					public void UnzipTaskStart() {
						downloadprogress.setText("Extracting");
					}

					@Override
					public void onPostUnzipTaskJSONZipURL() {

					}

					@Override
					public void onPostUnzipTask() {

					}

					@Override
					public void getTOCInfoAlert() {
						showAlert(getResources().getString(
								R.string.alert_msg_appzip_error),
								3);
						// isPaused stays true on this path, so pauseService keeps polling stopped
						// after the error alert.
						isSwitchClassDownloadInProcess = false;
						pauseService();

					}

					@Override
					public void onUnzipAppCompleted() {

						// The class chooser is shown again only when the user has more than one
						// class.
						if (myApp.appConstants.lmgperson
								.getClassInfo().size() > 1) {
							showClassListPopUp(myApp.appConstants.lmgperson
									.getClassInfo());
						}
						isSwitchClassDownloadInProcess = false;
						pauseService();
					}

					@Override
					public void onStartSession() {

					}

					@Override
					public void onRevisionExistInSession() {

						String eventLabel = "NativeAppVersion:" + myApp.version
								+ "," + "NativeAppType:Android" + ","
								+ "AppZipVersion:"
								+ myApp.appConstants.lmgperson.getAppZipRevisionNo()
								+ "," + "ProductType:LearniLit" + ","
								+ "UserID:" + myApp.appConstants.lmgperson.getUserID()
								+ "," + "RumbaUserID:"
								+ myApp.appConstants.lmgperson.getRumbaUserID();
						ILITStudentApplication.getGATracker().send(
								MapBuilder.createEvent("Login", // Event category
										// (required)
										"Login", // Event action (required)
										eventLabel, // Event label
										null). // Event value
										build());

						// This path runs when the cached revision is already current. It ends in
						// the same state as a finished download, with no cache status write.
						downloadprogress.setVisibility(View.INVISIBLE);
						loadingscreen.setVisibility(View.GONE);
						isPaused = false;
						isSwitchClassDownloadInProcess = false;
						pauseService();
						manageTabBarItemProductWise();
						resetSelection();
						webView.loadWebPage(libraryURL);
						ILITUtility.SavePrference(myApp, "CURRENT",
								"LIBRARY");
						bottomBarLibrary.setSelected(true);
						if(syncMgr == null){
							syncMgr = OfflineDataSyncManager.getInstance(ILITStudentActivity.this);
							syncMgr.setListener(ILITStudentActivity.this);
						}
						syncMgr.syncOfflineData();

					}
				});

		mPostClassSelectionTask.compareClassCacheRevision();
	}

	
	
	
	/*****
	 * AsyncTask that downloads one offline video file and records it in the
	 * offline content details of the item.
	 * */
	class DownloadTask extends AsyncTask<String, String, String> {

		AtomicBoolean abort = new AtomicBoolean(false);
		private String downloadUrl = "", filePathOnDevice = "";
		private String currentVideoName = "";
		private int totalDownloadCount = 0;
		private String currentItem = "";

		public DownloadTask(String videoName, int totalNumberOfDownloads,
				String currentItemId) {
			this.currentVideoName = videoName;
			this.totalDownloadCount = totalNumberOfDownloads;
			currentItem = currentItemId;
		}

		@SuppressWarnings("resource")
		public void downloadFunc(String baseUrl) throws IOException {
			int count;
			// The stored path is relative and is appended to the content base URL. The local file
			// takes its name from the last part of that URL.
			String downloadURL = baseUrl + downloadUrl;
			URL url = new URL(downloadURL);
			URLConnection con = url.openConnection();
			con.connect();
			int lenghtOfFile = con.getContentLength();
			Log.i("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile+" url : "+url);
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(filePathOnDevice + "/"
					+ ILITUtility.getFileName(downloadURL));
			// The file is copied in 16 KB chunks. The content length read above is only logged.
			byte data[] = new byte[16384];
			long total = 0;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			// Downloaded URLs are kept as one comma-separated string, for example "a" and then
			// "a,b".
			if (myApp.appConstants.downLoadurls.length() > 0)
				myApp.appConstants.downLoadurls += ",";
			myApp.appConstants.downLoadurls += downloadURL;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isOfflineDownloading = true;

		}

		@Override
		protected String doInBackground(String... params) {
			downloadUrl = params[0];
			filePathOnDevice = params[1];
			ILITUtility.log("ILITOnOfflineVideoDownload", "downloadURL : "
					+ downloadUrl);
			isOfflineDownloading = true;
			try {
				downloadFunc(myApp.appConstants.CONTENT_BASE_URL);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isOfflineDownloading = false;

			ILITUtility.log("ILITStudentActivity",
					"Complete Video Downloading for " + currentVideoName);
			try {
				JSONObject respObj = new JSONObject();
				JSONArray contentArr = new JSONArray();
				JSONObject jbj = new JSONObject();
				String contentResp = DBHelper
						.getInstance(
								myApp,
								getApplicationContext())
						.getContentOfflineDetails(currentItemId);
				// A missing or empty record starts a new Content array. Otherwise the new file is
				// appended to the entries already stored.
				if(contentResp!=null&&!contentResp.toString().equalsIgnoreCase(""))
				{
					JSONObject obj = new JSONObject(contentResp);
					contentArr = obj.getJSONArray("Content");
				}
				jbj.put("FileStatus", "1");
				jbj.put("File", currentVideoName);
				contentArr.put(jbj);
				respObj.put("Content", contentArr);
				DBHelper.getInstance(myApp,
						getApplicationContext())
						.updateContentOfflineDetails(respObj.toString(),
								currentItem);
				String contentOfflineDetails = DBHelper
						.getInstance(
								myApp,
								getApplicationContext())
						.getContentOfflineDetails(currentItemId);
				if(!contentOfflineDetails.equalsIgnoreCase(""))
				{
					JSONObject obj = new JSONObject(contentOfflineDetails);
					// The item is marked as available offline only when the number of stored
					// entries equals the expected total, for example the third of three videos.
					if(obj.getJSONArray("Content").length()==this.totalDownloadCount)					
					DBHelper.getInstance(myApp,
							getApplicationContext())
							.updateContentOffline(currentItem, "1");
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(String... message) {
		}

		@Override
		protected void onCancelled() {
			ILITUtility.log("ILITStudentActivity", "asynctack cancelled.....");
			isOfflineDownloading = false;
			super.onCancelled();
		}
	}
	
	class EbookData{
		public EbookData(String ebookID, String ebookName, String currentEbookType, int wordCount, int currentEbookNumPage)
			{
			this.currentEbookNumPage = currentEbookNumPage;
			this.currentEbookType = currentEbookType;
			this.wordCount = wordCount;
			this.ebookID = ebookID;
			this.ebookName = ebookName;
		}
		
		public String ebookID = "";
		public String ebookName = "";
		public String currentEbookType = "";
		public int wordCount = 0;
		public int currentEbookNumPage = 0;
	}

}
