package com.dranonix.ilit.student.view20;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import com.dranonix.ilit.audiolib.PlayAudio;
import com.dranonix.ilit.audiolib.PlayStopEvent;
import com.dranonix.ilit.audiolib.Recorder;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.Converter;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITOnDemandUnzip;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.VerbIDs;
import com.dranonix.myeld.student.viewbts2017.R;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Student activity; HandleJSCall routes each call from the web page to the matching
// network, storage, audio or display action.
public class ILITStudentActivity extends StateSafeClass implements
		View.OnClickListener, ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
		ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener,
		ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener {

	public long startDateTime, itemLaunchTime;
	ILITWebview webView;
	private ILITPDFView pdfView;
	private boolean isManualPDF = false;
	public RelativeLayout bottomBarContainer;
	private ILITMediaBroadcastView mediaBroadCastView;
	private ILITBroadcastView epubBroadcastView;
	private ILITAssignmentBroadcastView assignmentBroadcastView;
	private ILITWebview webViewMainView, webViewIFrame;
	String assignmentURL = "";
	private boolean isPDF = false;
	private boolean isPDFBroadcast = false;
	private boolean isEbookBroadcast = false;

	private boolean GetAssignmentSlidesInfo;

	private boolean GetAttempt;

	private boolean isOnline;

	private boolean isDownloading = false, isExtracting = false;
	public String currentItemId = "";
	private String currentEbookId = "";
	boolean assignmenthit = false;
	public AsyncTask currentdownloader = null;
	protected ILITOnDemandUnzip unzipTask;

	private String currentEbookName = null, currentEbookType = null,
			contextReferal = null, lexileLevel = null;
	private int currentEbookNumPage = 0, wordCount = 0;

	private ClassStatus getClassStatus = null;

	private Converter convert;

	private String LastView = "";

	private long frontdownloadtime = 0;
	long tabstartDateTime;
	Recorder recorder = null;
	String filepath;

	private String audioFileName;

	PlayAudio playAudio;

	private static boolean isSyncInProgress = false;

	protected String attemptIDs;

	protected String MaxRevisionID;

	private String callbackName;

	class EbookData {
		public EbookData(String ebookID, String ebookName,
				String currentEbookType, int wordCount, int currentEbookNumPage) {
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

	private EbookData ebookpdf;

	private static boolean isInsideFolder(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void HandleJSCall(String strJSFunction, JSONObject jsonObj)
			throws JSONException {

		ILITUtility.log("ILITStudentActivity", "HandleJSCall => "
				+ strJSFunction);

		//Essay, summary and paragraph scoring and feedback requests
		if (strJSFunction.equalsIgnoreCase("setProcessPKT")) {
			try {
				final String type = jsonObj.getString("type");
				String request = jsonObj.getString("studentResponse");
				String readingId = jsonObj.getString("readingId");
				 callbackName = jsonObj.has("callbackName") ? jsonObj.getString("callbackName") : "";
				String paragraphType = jsonObj.has("paragraphType") ? jsonObj.getString("paragraphType") : "introduction"; 
				
				//call essay feedback request
				if(type.equalsIgnoreCase("essayFeedback")){
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
				
					callWebAPI.GetEssayFeedbackRequest(this, new DoWork() {
						
						@Override
						public void PostdoWork(Object obj) {
							
							try {
								JSONObject job = new JSONObject((String) obj);
								if(webView != null)
									webView.loadUrl("javascript:essayPKTCallback('"
											+ job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
							} catch (JSONException e) {
								if(webView != null)
									webView.loadUrl("javascript:essayPKTCallback('"
											+ obj + "')");
							} 
							catch (Exception e) {
							}
						}
					}, myApp.token.TokenID, request);		
					}
				
				
				//call essay score request
				else if(type.equalsIgnoreCase("essayScore")){
					CallWebAPI callWebAPI = new CallWebAPI(myApp);

					callWebAPI
							.GetEssayRequest(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											try {
												JSONObject job = new JSONObject((String) obj);
												if(webView != null)
													webView.loadUrl("javascript:essayScorePKTCallback('"
															+ job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
											} catch (JSONException e) {
												if(webView != null)
													webView.loadUrl("javascript:essayScorePKTCallback('"
															+ obj + "')");
											}
											catch (Exception e) {
											}
										}

									}, myApp.token.TokenID, request, readingId);

				} 
				//call summary score request
				else if(type.equalsIgnoreCase("summaryScore")){
					CallWebAPI callWebAPI = new CallWebAPI(myApp);

					callWebAPI
							.GetScoreSummaryRequest(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											try {
												JSONObject job = new JSONObject((String) obj);
												if(webView != null)
													webView.loadUrl("javascript:summaryPKTCallback('"
															+ job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
											} catch (JSONException e) {
												if(webView != null)
													webView.loadUrl("javascript:summaryPKTCallback('"
															+ obj + "')");
											}
											catch (Exception e) {
											}
										}

									}, myApp.token.TokenID, request, readingId);

				} 
				//call summary feedback request
				else if(type.equalsIgnoreCase("SummaryFeedbackRequest")){
					CallWebAPI callWebAPI = new CallWebAPI(myApp);

					callWebAPI
							.GetScoreSummaryFeedBackRequest(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											try {
												JSONObject job = new JSONObject((String) obj);
												if(webView != null)
													webView.loadUrl("javascript:SummaryFeedbackPKTCallback('"
															+ job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
											} catch (JSONException e) {
												if(webView != null)
													webView.loadUrl("javascript:SummaryFeedbackPKTCallback('"
															+ obj + "')");
											}
											catch (Exception e) {
											}
										}

									}, myApp.token.TokenID, request, readingId);

				} 
				//call paragraph feedback request
				else if(type.equalsIgnoreCase("paragraph")){
					CallWebAPI callWebAPI = new CallWebAPI(myApp);

					callWebAPI
							.GetParagraphFeedbackRequest(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											try {
												JSONObject job = new JSONObject((String) obj);
												if(webView != null) {
													if(callbackName.equals("essay")) {
														webView.loadUrl("javascript:essayPKTCallback('"
														+ job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
													} else if(callbackName.equals("paragraph")) {
														webView.loadUrl("javascript:paragraphPKTCallback('" + job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
													}
												}
											} catch (JSONException e) {
												if(callbackName.equals("essay")) {
													webView.loadUrl("javascript:essayPKTCallback('"
														+ obj + "')");
												} else if(callbackName.equals("paragraph")) {
													webView.loadUrl("javascript:paragraphPKTCallback('"
															+ obj + "')");
												}
											}
											catch (Exception e) {
												if(callbackName.equals("essay")) {
													webView.loadUrl("javascript:essayPKTCallback('"
														+ obj + "')");
												} else if(callbackName.equals("paragraph")) {
													webView.loadUrl("javascript:paragraphPKTCallback('"
															+ obj + "')");
												}
											}
										}

									}, myApp.token.TokenID, request, readingId, paragraphType);

				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		//Check Mic status
		else if(strJSFunction.equalsIgnoreCase("CheckMicStatus")){
			try{
				String micStatus = "allowed";
				if(recorder == null || !recorder.isMicPresent(getApplicationContext())){
					micStatus = "denied";
				}
				
					JSONObject obj = new JSONObject();
					obj.put("micstatus", micStatus);	
					webView.loadUrl("javascript:CheckMicStatusCallback('"
							 + obj.toString() + "')");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		//Record/Stop Audio
		else if(strJSFunction.equalsIgnoreCase("RecordStopAudio")){
			
			String assignmentID = jsonObj.getString("assignmentId");
			String questionID = jsonObj.getString("questionId");
			String action = jsonObj.has("action") ? jsonObj.getString("action") : "Stop";
			
			String itemID = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(assignmentID);
			
			audioFileName = myApp.appConstants.selectedClass.getClassID()+"_"+myApp.appConstants.lmgperson.getUserID()+"_"+itemID+"_"+questionID+".wav";
			
			//Start recording
			if(action.equalsIgnoreCase("Start")){
				if(!recorder.isRecording){
					recorder.createRecorder(this,myApp.appConstants.location+"/Audiorecorder" , new Recorder.isRecordingStop() {
					
					@Override
					public void isRecordingFinished() {
						if(myApp != null){
						JSONObject obj = new JSONObject();
						int timetaken = recorder.getRecordDuration();
						try {
							obj.put("status", true);
							obj.put("timeTaken", timetaken);
						} catch (Exception e) {}
						webView.loadUrl("javascript:RecordStopAudioCallback('"
								+ obj.toString() + "')");	
						
					}
					}
				},120000L);
				}
				recorder.startRecording();
			}
			//Stop recording audio 
			else{
					recorder.stopRecording();	
			}
			
		}
		//Play/Pause Audio
		else if(strJSFunction.equalsIgnoreCase("PlayPauseAudio")){
			
			playAudio = new PlayAudio(new PlayStopEvent() {
				JSONObject obj = new JSONObject();

				@Override
				public void onPlayStop() {
					try {
						obj.put("playingStatus", "finished");
					} catch (Exception e) {
					}
					webView.loadUrl("javascript:PlayPauseAudioCallback('"
							+ obj.toString() + "')");
				}
				
				@Override
				public void onPlayStart() {
					try {
						obj.put("playingStatus", "start");
					} catch (Exception e) {
					}
					webView.loadUrl("javascript:PlayPauseAudioCallback('"
							+ obj.toString() + "')");
				}
				
				@Override
				public void onPlayPause() {
					try {
						obj.put("playingStatus", "paused");
					} catch (Exception e) {
					}
					webView.loadUrl("javascript:PlayPauseAudioCallback('"
							+ obj.toString() + "')");
				}
			});
			String action = jsonObj.has("action") ? jsonObj.getString("action") : "Pause";
			// Start playing

			if (action.equalsIgnoreCase("Play")) {	
				if (!playAudio.isPlaying()) {

					try {
						playAudio.playSound(getApplicationContext(),filepath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			} else if (action.equalsIgnoreCase("Pause")) {
				if (playAudio.isPlaying()) {
					playAudio.stop();
				}
			}

		}
		//SaveAudio
		else if (strJSFunction.equalsIgnoreCase("SaveAudio")) {
			
			try {		
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.SaveAudio(this, new com.dranonix.ilit.network.callservice.DoWork() {
					
					@Override
					public void PostdoWork(Object obj) {
						ILITUtility.log("ILITStudentActivity", "SaveAudio"+obj.toString());
						webView.loadUrl("javascript:SaveAudioCallback('"+(String)obj+"')");
					}
				},filepath , audioFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//OralfluencySubmitScoreRequest
		else if(strJSFunction.equalsIgnoreCase("OralfluencySubmitScoreRequest")){
			try{
				
				String testInstanceId,contentName,contentURL,itemType;
			
			testInstanceId = jsonObj.has("testInstanceId") ? jsonObj.getString("testInstanceId") : "";
			contentName = jsonObj.has("contentName") ? jsonObj.getString("contentName") : "";
			contentURL = jsonObj.has("contentURL") ? jsonObj.getString("contentURL") : "";
			itemType = jsonObj.has("itemType") ? jsonObj.getString("itemType") : "";
			CallWebAPI webApiclass = new CallWebAPI(myApp);
			webApiclass.OralfluencySubmitScoreRequest(this, new DoWork() 
			{
				@Override
				public void PostdoWork(Object object) 
				{
					webView.loadUrl("javascript:OralfluencySubmitScoreRequestCallback('"+(String)object+"')");
				}
			},testInstanceId,itemType,"406.1",contentName,contentURL);
			}catch(Exception e){}
		}
		//OralfluencyReservation
		else if(strJSFunction.equalsIgnoreCase("OralfluencyReservation"))
		{
			try
			{
				CallWebAPI webApiclass = new CallWebAPI(myApp);
				webApiclass.OralfluencyReservation(this,new DoWork()
				{
					@Override
					public void PostdoWork(Object object) 
					{
						webView.loadUrl("javascript:OralfluencyReservationCallback('"+(String)object+"')");
					}
				});
			}
			catch(Exception e){}
		}
		//GetBuzzCmtDetails
		else if (strJSFunction.equalsIgnoreCase("GetBuzzCmtDetails"))
		{
			try
			{
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetBuzzCmtDetails(this, new DoWork()
				{
					@Override
					public void PostdoWork(Object obj)
					{
						if (obj != null)
						{
							
							webView.loadUrl("javascript:GetBuzzCmtDetailsCallback('"+ ((String)obj).replace("\\", "\\\\").replace("'", "&#39;")+ "')");
							
							
						}
					}
				});
			}
			catch (Exception e) {}
		}
		//GetUserSettings
		else if (strJSFunction.equalsIgnoreCase("GetUserSettings"))
		{
			try {
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetUserSettings(this, new DoWork() {
					@Override
					public void PostdoWork(Object obj) {
						
						if(obj != null) {
							webView.loadUrl("javascript:GetUserSettingsCallback('" + obj.toString() + "')");
						}
					}
					
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//SaveUserSettings
		else if(strJSFunction.equalsIgnoreCase("SaveUserSettings")) {
			
			String personalSettings = jsonObj.getString("personalSettings");
			try {
				
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
			callWebAPI.SaveUserSettings(this, new DoWork() {
				
				@Override
				public void PostdoWork(Object obj) {
					
					if(webView != null && obj != null) {
						webView.loadUrl("javascript:SaveUserSettingsCallback('"+obj.toString()+"')");
					}
					
				}
			}, personalSettings);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//GetClassSettings
		else if(strJSFunction.equalsIgnoreCase("GetClassSettings")) {
			
			if(!isOnline){//offline mode
				
				String response = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("GetClassSettings", myApp.appConstants.selectedClass.getClassID());
				webView.loadUrl("javascript:GetClassSettingsCallback('"+ response.toString() + "')");
				
			}else{//online mode
			try{
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetClassSettings(this, new DoWork() {
					
					@Override
					public void PostdoWork(Object obj) {
						if(isAssignmentBroadCastOpen()){
							assignmentBroadcastView.loadURL("javascript:GetClassSettingsCallback('" + obj.toString()+"')");
						}else{
							if(obj != null) {
							webView.loadUrl("javascript:GetClassSettingsCallback('" + obj.toString()+"')");
							}
						}
						
						DBHelper.getInstance(myApp,getApplicationContext()).insertorupdateOfflineServiceData(myApp.appConstants.selectedClass.getClassID(), "", "GetClassSettings", obj.toString());
					}
				});
			}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		//GetCurrentWeekForClass
		else if(strJSFunction.equalsIgnoreCase("GetCurrentWeekForClass")){
			
			try {
				
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetCurrentWeekForClass(this, new DoWork() {
					
					@Override
					public void PostdoWork(Object obj) {
						if(obj != null) {
							webView.loadUrl("javascript:GetCurrentWeekForClassCallback('"+obj.toString()+"')");
						}
					}
				});
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}
		//updateLibraryView
		else if (strJSFunction.equalsIgnoreCase("updateLibraryView")) {

			LastView = jsonObj.getString("view");

		}
		//ShowWebView
		else if (strJSFunction.equalsIgnoreCase("ShowWebView")) {

			webViewMainView.setVisibility(View.INVISIBLE);
			webViewIFrame.setVisibility(View.VISIBLE);
			webView = webViewIFrame;
			String pageUrl = jsonObj.getString("pageUrl");
			webView.loadUrl("file:///"+ myApp.appConstants.location+ "/" + myApp.appConstants.app + "/"+ pageUrl);

		} 
		//CloseWebView
		else if (strJSFunction.equalsIgnoreCase("CloseWebView")) {

			if (webView == webViewIFrame) {
				webView.loadUrl("about:blank");
			}
			webViewMainView.setVisibility(View.VISIBLE);
			webViewIFrame.setVisibility(View.INVISIBLE);
			webView = webViewMainView;

		}
		//onPageLoadComplete
		else if (strJSFunction.equalsIgnoreCase("onPageLoadComplete")) {

			String type = jsonObj.getString("type");
			ILITUtility.log("ILITStudentActivity", "onPageLoadComplete : " + type);

			long endDateTime = System.currentTimeMillis();
			if (type.equalsIgnoreCase("Assignment") && assignmenthit) {
				ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
				assignmenthit = false;
				ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.AssignmentTabOpened, "", "", tabstartDateTime,endDateTime,ILITEventLogger.LOGType.LRS);
				setGoogleAnalyticsEvent("S-ATO", "");
				
				if (myApp.appConstants.selectedClass.getProductCode().toLowerCase().startsWith("ilit20"))
				{
					callForCheckAndAssignGradeableItems(false);
				}
			} 
			else if(type.equalsIgnoreCase("Dashboard")){
				ILITUtility.SavePrference(myApp, "CURRENT", "DASH");
			}
			else if (type.equalsIgnoreCase("Notebook"))
			{
				ILITUtility.SavePrference(myApp, "CURRENT", "NOTE");
				setGoogleAnalyticsEvent("S-NTO", "");
			} 
			else if (type.equalsIgnoreCase("Library")) {

				ILITUtility.SavePrference(myApp, "CURRENT", "LIBRARY");

				ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.LibraryTabOpened, "", "", tabstartDateTime,endDateTime,ILITEventLogger.LOGType.LRS);
				setGoogleAnalyticsEvent("S-LBTO", "");
				showHideBottomBar(true);
			} 
			else if (type.equalsIgnoreCase("Ebook")) {

				ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.ItemLaunched,getConcatenatedBookId(currentEbookId), "", itemLaunchTime,endDateTime , ILITEventLogger.LOGType.LRS);
				String label = "Book:-";

				try {

					String itemName = DBHelper.getInstance(myApp,getApplicationContext()).getPGIValue("ITEM_DISPLAY_NAME",currentEbookId,myApp.appConstants.gradeinfo.GradeCode,myApp.appConstants.selectedClass.getProductCode());


					label += itemName;

				} catch (Exception e) {
					e.printStackTrace();
				}

				setGoogleAnalyticsForItemLaunch(label);
			} 
			else if (type.equalsIgnoreCase("AssignmentSlide")) {

				ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.ItemLaunched, currentItemId, "", itemLaunchTime,endDateTime,ILITEventLogger.LOGType.LRS);
				String label = "Assignment:-";

				try {

					String itemName = DBHelper.getInstance(myApp,getApplicationContext()).getPGIValue("ITEM_DISPLAY_NAME",currentItemId,myApp.appConstants.gradeinfo.GradeCode,myApp.appConstants.selectedClass.getProductCode());

					label += itemName;

				} catch (Exception e) {
					e.printStackTrace();
				}

				setGoogleAnalyticsForItemLaunch(label);
			}

		} 
		//GetData
		else if (strJSFunction.equalsIgnoreCase("GetData")) {

			String key = jsonObj.getString("key");
			String val = ILITUtility
					.ReadPrference(myApp, key + "_"
							+ myApp.appConstants.gradeinfo.GradeCode);

			ILITUtility.log("ILITStudentActivity", "GETDATA VALUE : " + val);

			if (webView != null)
				webView.loadUrl("javascript:GetDataCallback('" + val + "')");

		} 
		//SaveData
		else if (strJSFunction.equalsIgnoreCase("SaveData")) {

			String key = jsonObj.getString("key");
			String val = jsonObj.getString("value");
			ILITUtility.SavePrference(myApp,
					key + "_" + myApp.appConstants.gradeinfo.GradeCode, val);

		} 
		//GetUnitDetails
		else if (strJSFunction.equalsIgnoreCase("GetUnitDetails")) {

			JSONObject finaljson = new JSONObject();
			try {
				JSONObject unitDetails = new JSONObject();

				unitDetails.put("TotalUnits",
						myApp.appConstants.gradeinfo.TotalUnits);
				unitDetails.put("TotalWeeksWithInGrade",
						myApp.appConstants.gradeinfo.TotalWeeksWithInGrade);
				unitDetails
						.put("TotalLessonsWithInGrade",
								myApp.appConstants.gradeinfo.TotalLessonsWithInGrade);

				finaljson.put("Error", "null");
				finaljson.put("Status", "200");
				finaljson.put("Content", unitDetails);
				finaljson.put("productCode",myApp.appConstants.selectedClass.getProductCode());

			} catch (Exception e) {

				String err = "{\"ErrorCode\":\"U1019\",\"ErrorTechDescription\":\"Record Not Found\",\"ErrorUserDescription\":\"Record Not Found\"}";

				JSONObject errjson = new JSONObject(err);
				finaljson.put("Status", "200");
				finaljson.put("Error", errjson);
				finaljson.put("Content", null);
			}

			if (webView != null)
				webView.loadUrl("javascript:GetUnitDetailsCallback('"
						+ finaljson.toString() + "')");

			ILITUtility.log("ILITStudentActivity",
					"GetUnitDetailsCallback Response : " + finaljson.toString());

		} 
		//HideNativeBottomBar
		else if (strJSFunction.equalsIgnoreCase("HideNativeBottomBar")) {

			String status = jsonObj.getString("status");

			try {
				if (Boolean.valueOf(status))

					bottomBarContainer.setVisibility(View.GONE);

				else if (!Boolean.valueOf(status)) {

					bottomBarContainer.setVisibility(View.VISIBLE);

				}

			} catch (Exception e) {
				bottomBarContainer.setVisibility(View.VISIBLE);
			}

		} 
		//DisableNativeBottomBar
		else if (strJSFunction.equalsIgnoreCase("DisableNativeBottomBar")) {

			String statusValue = jsonObj.getString("status");

			try {
				disableNativeBottomBar(Boolean.valueOf(statusValue));

			} catch (Exception e) {

				e.printStackTrace();
			}

		} 
		//GetBookPageContent
		else if (strJSFunction.equalsIgnoreCase("GetBookPageContent")) {

			try {

				String bookId = jsonObj.getString("bookid");
				String pageId = jsonObj.getString("pageid");

				String filePath = myApp.appConstants.location + "/"
						+ myApp.appConstants.productLibraryFolderPath + "/"
						+ bookId + "/" + pageId;

				String content = isInsideFolder(myApp.appConstants.location + "/"
						+ myApp.appConstants.productLibraryFolderPath, filePath)
						? readPageContent(filePath) : "";

				if (webView != null)
					webView.loadUrl("javascript:GetBookPageContentCallback('"
							+ content + "')");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} 
		//GetBookFileContent
		else if (strJSFunction.equalsIgnoreCase("GetBookFileContent")) {

			try {

				String bookId = jsonObj.getString("bookid");
				String pageId = jsonObj.getString("pageid");

				String filePath = myApp.appConstants.location + "/"
						+ myApp.appConstants.productLibraryFolderPath + "/"
						+ bookId + "/" + pageId;

				String content = isInsideFolder(myApp.appConstants.location + "/"
						+ myApp.appConstants.productLibraryFolderPath, filePath)
						? readFileContent(filePath) : "";

				if (webView != null)
					webView.loadUrl("javascript:GetBookFileContentCallback('"
							+ content + "')");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} 
		//GetGradeInfo
		else if (strJSFunction.equalsIgnoreCase("GetGradeInfo")) {

			if (myApp.appConstants.gradeinfo != null) {
				if (webView != null)
					webView.loadUrl("javascript:GetGradeInfoCallback('"
							+ myApp.appConstants.gradeinfo.GradeCode + "')");
			}

		} 
		//GetLibraryInfo
		else if (strJSFunction.equalsIgnoreCase("GetLibraryInfo")) {

			String libraryInfo = ILITMessagePackets.getLibraryInfo(myApp,
					LastView, currentEbookId);
			tabstartDateTime = System.currentTimeMillis();

			ILITUtility.log("ILITStudentActivity", "libraryInfo : " + libraryInfo);
			if (webView != null)
				webView.loadUrl("javascript:GetLibraryInfoCallback('"
						+ libraryInfo + "')");

			String bottomBarVisiblityFlag = ILITUtility.ReadPrference((ILITStudentApplication) getApplication(),"BOTTOM_BAR_VISIBILITY");
			if (bottomBarVisiblityFlag.equalsIgnoreCase("false")) {
				showHideBottomBar(true);
				ILITUtility.SavePrference((ILITStudentApplication) getApplication(), "BOTTOM_BAR_VISIBILITY", "true");
			}

		} 
		//GetEbookInfo
		else if (strJSFunction.equalsIgnoreCase("GetEbookInfo")) {

			isPDF = false;
			isPDFBroadcast = false;

			currentEbookId = jsonObj.getString("bookId");
			isEbookBroadcast = jsonObj.getBoolean("isBroadCast");

			frontdownloadtime = System.currentTimeMillis();

			if (currentEbookId.trim().length() == 0)
				return;

			ILITUtility.SavePrference((ILITStudentApplication) getApplication(),"BOTTOM_BAR_VISIBILITY", "false");

			if (!isEbookBroadcast) {
				showHideBottomBar(false);
			}

			if (isEBookContentExists(currentEbookId)) {
				launchEbook(false);
			} 
			else 
			{
				itemLaunchTime = System.currentTimeMillis();
				getEbookContentOnDevice();
			}

		} 
		//GetPDFInfo
		else if (strJSFunction.equalsIgnoreCase("GetPDFInfo")) {

			isPDF = true;

			currentEbookId = jsonObj.getString("BookID");
			currentEbookName = jsonObj.getString("BookTitle");
			currentEbookType = jsonObj.getString("BookType");
			wordCount = jsonObj.getInt("WordCount");
			currentEbookNumPage = jsonObj.getInt("BookNumPage");
			isPDFBroadcast = false;

			lexileLevel = jsonObj.has("bookLexileLevel") ? jsonObj.getString("bookLexileLevel") : "";
			contextReferal = jsonObj.has("context") ? jsonObj.getString("context") : null;

			isManualPDF = true;

			ebookpdf = new EbookData(currentEbookId,currentEbookName,currentEbookType,wordCount,currentEbookNumPage);

			frontdownloadtime = System.currentTimeMillis();

			if (pdfView != null) {
				pdfView.resetTitle();
				pdfView.setVisibility(View.VISIBLE);
			}

			if (isEBookContentExists(currentEbookId)) {
				openManualPDF( jsonObj.getString("BookID"));
			} else {
				itemLaunchTime = System.currentTimeMillis();
				showProgressDialog();
				getEbookContentOnDevice();
			}

		} 
		//GetCurrentBookForStudent
		else if (strJSFunction.equalsIgnoreCase("GetCurrentBookForStudent")) 
			{
	
			
			if(GetAttempt) return;
			
			if(myApp.isOfflineMode && !isOnline){//offline mode
				String response = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("GetCurrentBookForStudent", myApp.appConstants.selectedClass.getClassID());
				if(webView != null && response !=null) {
					String readingDetails = getCurrentBookForStudentData(response);
					webView.loadUrl("javascript:GetCurrentBookForStudentCallback('" + readingDetails+ "')");
				}
				else
				{
					String stringResponse = "{\"Status\":\"200\",\"Error\":null,\"Content\":null}";
					webView.loadUrl("javascript:GetCurrentBookForStudentCallback('"+ stringResponse+ "')");
					
					
					
				}
			}
			else {
			
			CallWebAPI callWebAPI = new CallWebAPI(myApp);
			
			callWebAPI.GetCurrentBookForStudent(this,new com.dranonix.ilit.network.callservice.DoWork() {
			
						@Override
						public void PostdoWork(Object obj) {
				
						try {
							JSONObject job = new JSONObject((String) obj);
							ILITUtility.log("ILITStudentActivity", "GetCurrentBookResponse : "+ obj.toString());
							String cmsContent = null;
							if(webView != null && job != null) {
							cmsContent = convert.convertGradeBookToCMSItemID(job.toString().replace("'", "&#39;"));
							String readingDetails = getCurrentBookForStudentData(cmsContent);
							webView.loadUrl("javascript:GetCurrentBookForStudentCallback('"+ readingDetails + "')");
								
							}
							
							DBHelper.getInstance(myApp,getApplicationContext()).insertorupdateOfflineServiceData(myApp.appConstants.selectedClass.getClassID(),myApp.appConstants.lmgperson.getUserID(), "GetCurrentBookForStudent", cmsContent);
							
							
							} catch (Exception e) { }
						}
					},myApp.token.TokenID,myApp.appConstants.lmgperson.getUserID(),myApp.appConstants.selectedClass.getClassID());
			}
			} 
		//GetLibraryProgressSummary
		else if (strJSFunction.equalsIgnoreCase("GetLibraryProgressSummary")) {
			
			
			CallWebAPI callWebAPI = new CallWebAPI(myApp);

			callWebAPI.GetLibraryProgressSummary(this,new com.dranonix.ilit.network.callservice.DoWork() {
				
						@Override
						public void PostdoWork(Object obj) {
							try {
								JSONObject job = new JSONObject((String) obj);
							    ILITUtility.log("ILITStudentActivity", "GetLibraryProgressSummary : "+ obj.toString());
							    
								if(webView != null && job != null) {
									
								String response = convert.convertBookItemIDS(job.toString());
								webView.loadUrl("javascript:GetLibraryProgressSummaryCallback('"+ response.replace("\\\"", "\\\\\"") + "')");
								ILITUtility.log("ILITStudentActivity", "GetLibraryProgressSummary : "+response);
							    
							   
								}
							} catch (Exception e) { }
						}
					});
		} 
		//GetAssignmentTOCInfo
		else if (strJSFunction.equalsIgnoreCase("GetAssignmentTOCInfo")){

			tabstartDateTime = System.currentTimeMillis();

			if (isDownloading) {

				isDownloading = false;

				currentdownloader.cancel(true);

				hideBackgroundProgress();

			}
			if (isExtracting) {

				isExtracting = false;

				unzipTask.cancel(true);

				hideBackgroundProgress();

			}
			
			if(GetAssignmentSlidesInfo){
				
				GetAssignmentSlidesInfo = false;
				webView.loadUrl(assignmentURL);
				bottomBarContainer.setVisibility(View.VISIBLE); 
				
			}else{
			
			try{
				// offline or sync in progress: no server request
				if((myApp.isOfflineMode && !isOnline) || isSyncInProgress){ 
					 sendAssignmentListCallbackToHtml();
				} else {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);

					callWebAPI.GetGradebookForStudent(this,new com.dranonix.ilit.network.callservice.DoWork() {
								@Override
								public void PostdoWork(Object obj) {
									try {
										JSONObject jobj = new JSONObject((String) obj);
										MaxRevisionID = null;
										MaxRevisionID = jobj.getJSONObject("Content").getString("MaxRevisionNumber");
										attemptIDs = "";
										if(jobj.getInt("Status")==200){
											JSONArray jarr = jobj.getJSONObject("Content").getJSONArray("GradeBookData");
											for (int i = 0; i < jarr.length(); i++) {
												attemptIDs = attemptIDs + jarr.getJSONObject(i).getString("IAID");
												
												if (i < jarr.length()-1) {
													attemptIDs = attemptIDs + ",";
												}
											}
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}

									if (attemptIDs.trim().length() > 0) {
										CallWebAPI callWebAPI = new CallWebAPI(myApp);

										callWebAPI.GetGradebookAttemptDataForStudApp(ILITStudentActivity.this,new com.dranonix.ilit.network.callservice.DoWork() {
											@Override
											public void PostdoWork(Object obj) {
												try {
													JSONObject jobj = new JSONObject((String) obj);
													if(jobj.getInt("Status")==200){
														JSONArray jarr = jobj.getJSONArray("Content");
														try {
															JSONArray itemIdWithRevisions = DBHelper.getInstance(myApp,getApplicationContext()).getAllAttemptedIDWithARID("IAID,ARID");
															if(itemIdWithRevisions.length() == 0) {
																DBHelper.getInstance(myApp,getApplicationContext()).updateCacheTimeStampInCacheStatus(""+System.currentTimeMillis());																
															}
															DBHelper.getInstance(myApp,getApplicationContext()).insertUserAttempt(jarr,MaxRevisionID);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
														sendAssignmentListCallbackToHtml();																	
														DBHelper.getInstance(myApp,getApplicationContext()).updateMaxCacheStatus(myApp.appConstants.selectedClass.getClassID(),MaxRevisionID);														
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										}, attemptIDs);
									} else {
										sendAssignmentListCallbackToHtml();
									}
								}
							});
				}
			} catch(Exception e){
				showAlert(e.getMessage(), 3);
			}
		}}
		//GetAssignmentSlidesInfo
		else if (strJSFunction.equalsIgnoreCase("GetAssignmentSlidesInfo")) 
		{

		try{
		GetAssignmentSlidesInfo = true;
		String itemId = jsonObj.getString("itemId");
		String itemType = jsonObj.getString("itemType");
		
		currentItemId = null;
		currentItemId = itemId;
		
		if(itemType.equalsIgnoreCase("assignment") || 
				itemType.equalsIgnoreCase("assessment"))
		{
			if(currentdownloader != null 
			   && currentdownloader.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				
				currentdownloader.cancel(true);
				currentdownloader=null;
			}
			
			
			if(getClassStatus != null 
				&& !getClassStatus.CurrentAction.equalsIgnoreCase("AA") 
				|| !isOnline)
				bottomBarContainer.setVisibility(View.GONE); 
			
			frontdownloadtime = System.currentTimeMillis();
			
			if(isAssignmentContentExists())
			{
					String assgnInfo = createAssignmentLaunchPacket();
					if(isAssignmentBroadCastOpen())
					{
					    if(assignmentBroadcastView != null)	
					    assignmentBroadcastView.loadURL("javascript:GetAssignmentSlidesInfoCallback('" + assgnInfo + "')");
					}
					else
					{
						if(webView != null)
							webView.loadUrl("javascript:GetAssignmentSlidesInfoCallback('" + assgnInfo + "')");
					}
					itemLaunchTime = System.currentTimeMillis();
			}
			else
			{
				getAssignmentContentOnDevice();	
			}
			
		}
		

	}
	catch(JSONException jex) 
	{
		
		jex.printStackTrace();
		if(isAssignmentBroadCastOpen())
		{
			jex.printStackTrace();
		}
		else
		{
			if(webView != null)
				webView.loadUrl(assignmentURL);
		}
		
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
		
		if(isAssignmentBroadCastOpen())
		{
			String message = getResources().getString(R.string.alert_nocontent_db);
			showAlert(message, 3,this);
		}
		else
		{
			String message = getResources().getString(R.string.alert_nocontent_db);
			if(webView != null)
			{
				showAlert(message, 3,this);
				webView.loadUrl(assignmentURL);
			}
			
		}
		
	}
		} 
		//GetAttemptDataForGradeableItem
		else if (strJSFunction.equalsIgnoreCase("GetAttemptDataForGradeableItem")) 
			{
			String itemAttemptId;
			String assignmentID;
			if(GetAttempt) return;
			
				itemAttemptId = jsonObj.getString("itemAttemptId");
				if(jsonObj.has("itemId")){
					assignmentID = jsonObj.getString("itemId");
				}
				else{
					assignmentID = "";
				}
				GetAttempt = true;
				
				String attemptData = DBHelper.getInstance(myApp,getApplicationContext()).getAttemptDetailsResponse("UAI_SAVE_ATTEMPT_DETAILS", itemAttemptId);
				if(attemptData !=null && !attemptData.equalsIgnoreCase("")){
					JSONObject attemptDataObj=new JSONObject(attemptData);
					JSONObject attemptDataDetails=new JSONObject();
					attemptDataDetails.put("Error","null");
					attemptDataDetails.put("Status", "200");
					JSONArray contentArray=new JSONArray();
					JSONObject dict=new JSONObject();
					
					dict.put("StudentAttemptData", attemptDataObj.has("studentAttemptData") ? attemptDataObj.getString("studentAttemptData") : "");
					dict.put("SystemScore", attemptDataObj.has("systemScore") ? attemptDataObj.getString("systemScore") : "");
					
					dict.put("Comment", attemptDataObj.getString("comment").equalsIgnoreCase("") ? JSONObject.NULL : attemptDataObj.getString("comment"));
					
					dict.put("StudentAttemptSummary", attemptDataObj.getString("StudentAttemptSummary").equalsIgnoreCase("%7B%7D") ? "" : attemptDataObj.getString("StudentAttemptSummary"));
					
					dict.put("ItemAttemptID", attemptDataObj.has("itemAttemptId") ? attemptDataObj.getString("itemAttemptId") : "");
					
					dict.put("PKTOralFluencyScore", attemptDataObj.getString("oralFluencyData").equalsIgnoreCase("") ? JSONObject.NULL : attemptDataObj.getString("oralFluencyData"));
					
					dict.put("CompletionStatus", attemptDataObj.getString("itemComplete").equalsIgnoreCase("1") ? "completed" : "in progress");
					
					
					contentArray.put(dict);
					
					attemptDataDetails.put("Content", contentArray);
					
					DBHelper.getInstance(myApp,getApplicationContext()).updateSaveAttemptDetails(itemAttemptId,assignmentID,attemptDataDetails.toString());

				}
				String serviceData = DBHelper.getInstance(myApp,getApplicationContext()).getAttemptDetailsResponse("UAI_ATTEMPT_DETAILS", itemAttemptId);
				if(!isOnline){
					sendGetAttemptDataForGradeableItemCallback(serviceData);
				}
				else
				{
					if(serviceData != null && !serviceData.equalsIgnoreCase("") && DBHelper.getInstance(myApp,getApplicationContext()).getIsSyncWithCloudinOfflineTable(assignmentID) != 1)
					{
							sendGetAttemptDataForGradeableItemCallback(serviceData);
							String isContentExists = DBHelper.getInstance(myApp,getApplicationContext()).getIsContentOffline(currentItemId);
							if(!isContentExists.equalsIgnoreCase("1")) {
							parseXMLandDownloadVideo();
							}						
					}
					else
					{
							CallWebAPI callWebAPI = new CallWebAPI(myApp);
							callWebAPI.GetAttemptDataForGradeableItem(this,new com.dranonix.ilit.network.callservice.DoWork() {
									
										@Override
										public void PostdoWork(Object obj) {
											try {
												JSONObject responseObj = new JSONObject(obj.toString());
												if(!responseObj.has("Status") || responseObj.getInt("Status") != 200){
													throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
													}
												else if(responseObj.getInt("Status") == 200) {
												sendGetAttemptDataForGradeableItemCallback(obj.toString());
												DBHelper.getInstance(myApp,getApplicationContext()).insertOrUpdateOfflineData(itemAttemptId,myApp.appConstants.selectedClass.getClassID(),
														myApp.appConstants.lmgperson.getUserID(), assignmentID, "assignment", "UAI_ATTEMPT_DETAILS", obj.toString(), myApp.appConstants.selectedClass.getProductCode(),myApp.appConstants.gradeinfo.GradeCode);
												String isContentExists = DBHelper.getInstance(myApp,getApplicationContext()).getIsContentOffline(currentItemId);
												if(!isContentExists.equalsIgnoreCase("1")) {
													parseXMLandDownloadVideo();
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											}
							},itemAttemptId);
					}
					
				}
			} 
			//SaveAttemptDataForGradeableItem
			else if (strJSFunction.equalsIgnoreCase("SaveAttemptDataForGradeableItem")) {
			
			startDateTime = System.currentTimeMillis();
			String assignmentID;
			if(jsonObj.has("itemId")){
				assignmentID = jsonObj.getString("itemId");
			}else{
				assignmentID = "";
			}
		
			try {
				String itemAttemptId;
				if(jsonObj.has("itemAttemptId")){
					itemAttemptId = jsonObj.getString("itemAttemptId");
				}else{
					itemAttemptId = "";
				}
				DBHelper.getInstance(myApp,getApplicationContext()).updateAttemptDetails(itemAttemptId, assignmentID, jsonObj.toString());
				if(!isOnline){
					DBHelper.getInstance(myApp,getApplicationContext()).updateIsSyncWithCloudinOfflineTable(assignmentID,0);
					String stringResponse = "{\"Status\":\"200\",\"Error\":null,\"Content\":\"Success\"}";
					webView.loadUrl("javascript:SetAttemptDataCallback('"+stringResponse+"')");
					return;
				}
				String StudentAttemptData;
				
				if(jsonObj.has("studentAttemptData")){
					StudentAttemptData = jsonObj.getString("studentAttemptData");
				} else {
					StudentAttemptData = "";
				}

				String SystemScore;
				
				if(jsonObj.has("systemScore")){
					SystemScore = jsonObj.getString("systemScore");
				} else {
					SystemScore = "";
				}
				
				String FinalScore;
				
				if(jsonObj.has("finalScore")){
					FinalScore = jsonObj.getString("finalScore");
				} else {
					FinalScore = "";
				}
				
				String itemCompleted;
				
				if(jsonObj.has("itemComplete")){
					itemCompleted = jsonObj.getString("itemComplete");
				} else {
					itemCompleted = "false";
				}
					
				String studentAttemptSummary;
				
				if(jsonObj.has("StudentAttemptSummary")){
					studentAttemptSummary = jsonObj.getString("StudentAttemptSummary");
				} else {
					studentAttemptSummary = "";
				}
				
				String isStudentScored;
				
				if(jsonObj.has("isStudentScored")){
					isStudentScored = jsonObj.getString("isStudentScored");
				} else {
					isStudentScored = "0";
				}
						String oralFluencyData=null;
						if(jsonObj.has("oralFluencyData")){
							oralFluencyData = jsonObj.getString("oralFluencyData");
						}

						String maxScore = null;
				
					if(jsonObj.has("maxScore")){
						maxScore = jsonObj.getString("maxScore");
					}
				
				final String isAssignmentSubmitted=jsonObj.get("itemComplete").toString();
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
						callWebAPI.SaveAttemptDataForGradeableItem(this,new com.dranonix.ilit.network.callservice.DoWork() {
									@Override
									public void PostdoWork(Object obj) {
									if(webView != null && obj != null) {
										try {
											DBHelper.getInstance(myApp,getApplicationContext()).updateIsSyncWithCloudinOfflineTable(assignmentID,1);	
											JSONObject job = new JSONObject((String)obj);
											String jobText = job.toString();
											webView.loadUrl("javascript:SetAttemptDataCallback('"+ jobText + "')");	
										
										if(isAssignmentSubmitted.equalsIgnoreCase("1") || isAssignmentSubmitted.equalsIgnoreCase("true"))
										{
											callForCheckAndAssignGradeableItems(false);
										}
										
									} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						},DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(assignmentID), StudentAttemptData,studentAttemptSummary,SystemScore,FinalScore,itemCompleted,itemAttemptId,isStudentScored,oralFluencyData,maxScore);
	
				} catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		//GetResourceInfo
		else if (strJSFunction.equalsIgnoreCase("GetResourceInfo")) {
			
			try {
				String BookResources = createNoteBookResourcesLaunchPacket();
				if (webView != null) {
					ILITUtility.log("ILITStudentActivity", 
									"BookResources : " + BookResources);
					webView.loadUrl("javascript:GetResourceInfoCallback('"
							+ BookResources + "')");
				}
			} catch (Exception e) {
				
			}
		} 
		//GetNotelistV2 || GetNotelist
		else if (strJSFunction.equalsIgnoreCase("GetNotelistV2")
				|| strJSFunction.equalsIgnoreCase("GetNotelist")) {
			try {
				String notetype = jsonObj.getString("noteType");
				String noteRefID = jsonObj.getString("noteRefId");// itemid
				String itemID = "";
				if (noteRefID == null || noteRefID.equals(""))
                {
					itemID = "";
				}
                else
                {
					itemID = getConcatenatedBookId(noteRefID);
				}
				try {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI
							.GetNoteList(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {

											if (webView != null && obj != null) {

												webView.loadUrl("javascript:GetNotelistV2Callback('"
														+ obj.toString()
																.replace("'",
																		"&#39;")
																.replace(
																		"\\\"",
																		"\\\\\"")
																.replace("\\n","\\\\n")
																.replace("\\t","\\\\t")
																+ "')");
												if(isBroadCastViewOpen() && isEbookBroadcast){
													epubBroadcastView.callbackWebView("javascript:GetNotelistV2Callback('"
															+ obj.toString()
																	.replace("'",
																			"&#39;")
																	.replace(
																			"\\\"",
																			"\\\\\"")
																	.replace("\\n","\\\\n")
																	.replace("\\t","\\\\t")
																	+ "')");
												}
												
											}
										}
									}, notetype, DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(itemID));
				} catch (Exception ex) {
					showAlert(ex.getMessage(), 3);
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} 
		//GetNoteInfo
		else if (strJSFunction.equalsIgnoreCase("GetNoteInfo")) {

			try {
				String itemID = jsonObj.getString("noteID");

				try {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI
							.GetNoteInfo(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {

											if (webView != null && obj != null) {

												webView.loadUrl("javascript:GetNoteInfoCallback('"
														+ obj.toString()
																.replace("'",
																		"&#39;")
																.replace(
																		"\\\"",
																		"\\\\\"")
																.replace("\\n","\\\\n")
																.replace("\\t","\\\\t")
																+ "')");
											}
											if(isBroadCastViewOpen() && isEbookBroadcast){
												epubBroadcastView.callbackWebView("javascript:GetNoteInfoCallback('"
														+ obj.toString()
																.replace("'",
																		"&#39;")
																.replace(
																		"\\\"",
																		"\\\\\"")
																.replace("\\n","\\\\n")
																.replace("\\t","\\\\t")
																+ "')");
											}
										}
									}, itemID);
				} catch (Exception ex) {
					showAlert(ex.getMessage(), 3);
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} 
		//DeleteNote
		else if (strJSFunction.equalsIgnoreCase("DeleteNote")) {

			try {
				String noteid = jsonObj.getString("noteId");

					CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI
							.DeleteNote(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											if (webView != null && obj != null) {

												webView.loadUrl("javascript:GetDeleteNoteCallback('"
														+ ((String) obj).replace("'","&#39;") + "')");
											}
										}
									}, noteid);

			} catch (Exception ex) {
				try {
					showAlert(ex.getMessage(), 3);
				} catch (Exception eJson) {
					String alert_message = getString(R.string.alert_invalid_response);
					showAlert(alert_message, 3);
				}
			}
		} 
		//SaveNote
		else if (strJSFunction.equalsIgnoreCase("SaveNote")) {
			try {

				String noteid;
				final String callerType;
				if(jsonObj.has("noteId")) {
					if(jsonObj.getString("noteId").equalsIgnoreCase("null")) {
						noteid = "";
					} else {
						noteid = jsonObj.getString("noteId");
					}
				} else {
					noteid = "";
				}
				
				String NoteType = jsonObj.has("noteType") ? jsonObj.getString("noteType") : "";

				String NoteTitle = jsonObj.has("noteTitle") ? jsonObj.getString("noteTitle") : "";

				String NoteText = jsonObj.has("noteText") ? jsonObj.getString("noteText") : "";

				String refid = jsonObj.has("noteRefId") ? jsonObj.getString("noteRefId") : "";

				String refunitnumber = jsonObj.has("refUnitNumber") ? jsonObj.getString("refUnitNumber") : "";

				String refotherdata = jsonObj.has("refOtherData") ? jsonObj.getString("refOtherData") : "";

				String shortnotetext = jsonObj.has("ShortNoteText") ? jsonObj.getString("ShortNoteText") : "";
				
				callerType = jsonObj.has("callerType") ? jsonObj.getString("callerType") : "";

					CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI
							.SaveNote(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											if (webView != null && obj != null) {

												webView.loadUrl("javascript:GetSaveNoteCallback('"
														+ ((String) obj).replace("'","&#39;") + "', '" + callerType + "')");
												if(isBroadCastViewOpen() && isEbookBroadcast){
													epubBroadcastView.callbackWebView("javascript:GetSaveNoteCallback('"
															+ ((String)obj).replace("'","&#39;") + "', '" + callerType + "')");
												}
												
											}
										}
									}, noteid, NoteType, NoteTitle, NoteText,
									refid, refunitnumber, refotherdata,
									shortnotetext);

			} catch (Exception ex) {
				try {
					showAlert(ex.getMessage(), 3);
				} catch (Exception eJson) {
					String alert_message = getString(R.string.alert_invalid_response);
					showAlert(alert_message, 3);
				}
			}
		} 
		//GetGradebookForStudentV2
		else if (strJSFunction.equalsIgnoreCase("GetGradebookForStudentV2")) {

			try {
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI
						.GetGradebookForStudent(
								this,
								new DoWork() {

									@Override
									public void PostdoWork(Object obj) {
										try {
											JSONObject jobj = new JSONObject((String) obj);
											MaxRevisionID = null;
											MaxRevisionID = jobj.getJSONObject("Content").getString("MaxRevisionNumber");
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										if (webView != null && obj != null) {

											webView.loadUrl("javascript:GetGradebookForStudentV2Callback('"
													+ obj.toString() + "')");
										}
									}
								});
			} catch (Exception ex) {

				showAlert(ex.getMessage(), 3);
			}

		} 
		//GetGradebookAttemptDataForStudApp
		else if (strJSFunction.equalsIgnoreCase("GetGradebookAttemptDataForStudApp")) {
			// same revision as stored: answer from cache, otherwise check the given attempt IDs against the DB
			try {
				if(DBHelper.getInstance(myApp,myApp.getApplicationContext()).maxRevisionID().equals(MaxRevisionID)){
					sendGradeBookDataFromCache();					
				} else {
					String attemptIdInfo = jsonObj.getString("attemptIdInfo");
					JSONArray attempInfoObj = new JSONArray(attemptIdInfo);
					checkIfAttemptIDExistsInDB(attempInfoObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} 
		//GetGradebookForStudent
		else if (strJSFunction.equalsIgnoreCase("GetGradebookForStudent")) {
			try {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI
						.GetGradebookForStudent(
								this,
								new DoWork() {

									@Override
									public void PostdoWork(Object obj) {
										if (webView != null && obj != null) {

											webView.loadUrl("javascript:GetGradebookForStudentCallback('"
													+ ((String)obj).replace("'","&#39;").replace("\\\"", "\\\\\"")+ "')");
										}
									}
								});
			} catch (Exception ex) {

				showAlert(ex.getMessage(), 3);
			}

		} 
		//SetCurrentBookForStudent
		else if (strJSFunction.equalsIgnoreCase("SetCurrentBookForStudent")) {
			String itemID = jsonObj.getString("ItemID");

				try {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI
							.SetCurrentBookForStudent(
									this,
									new DoWork() {

										@Override
										public void PostdoWork(Object obj) {
											if (webView != null && obj != null) {

												webView.loadUrl("javascript:SetCurrentBookForStudentCallback('"
														+ ((String)obj).replace("'","&#39;").replace("\\\"", "\\\\\"")+ "')");
											}
										}
									},myApp.token.TokenID,myApp.appConstants.lmgperson.getUserID(),myApp.appConstants.selectedClass.getClassID(),DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(itemID));
				} catch (Exception ex) {
					try {
						showAlert(ex.getMessage(), 3);
					} catch (Exception eJson) {
						eJson.printStackTrace();
					}
				}
		} 
		//GetBroadcastInfo
		else if (strJSFunction.equalsIgnoreCase("GetBroadcastInfo")) {
			try {
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetProjectionData(this, new com.dranonix.ilit.network.callservice.DoWork() {

							@Override
							public void PostdoWork(Object obj) {
								if (webView != null && obj != null) {
									webView.loadUrl("javascript:GetBroadcastInfoCallback('"+ (String)obj + "')");
								}
							}
						});
			} catch (Exception e) {
				showAlert(e.getMessage(), 3);
			}
		} 
		//SetGoogleAnalytic 
		else if (strJSFunction.equalsIgnoreCase("SetGoogleAnalytic")) {
			String verbID = jsonObj.getString("verbid");
			String itemID = jsonObj.getString("itemId");
			ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(verbID, itemID, "", 0, 0, ILITEventLogger.LOGType.LRS);
	
			setGoogleAnalyticsEvent(verbID, itemID);
		} 
		//GetLibraryProgress 
		else if (strJSFunction.equalsIgnoreCase("GetLibraryProgress")) {
			String itemID = jsonObj.getString("itemId");
			getLibraryProgress(itemID);
		}
		//GetLibraryProgressForClass 
		else if (strJSFunction.equalsIgnoreCase("GetLibraryProgressForClass")) {
			String bookID = jsonObj.getString("itemId");
			String itemID = "";
			if(!bookID.equalsIgnoreCase("")){
				itemID = myApp.appConstants.gradeinfo.ProductGradeID + "_" + bookID;
			}
			getLibraryProgressForClass(itemID);
		} 
		//SaveLibraryProgress 
		else if (strJSFunction.equalsIgnoreCase("SaveLibraryProgress")) {
			String bookID = jsonObj.getString("itemId");
			String progressSummary = jsonObj.getString("progressDataSummary");
			String progressData = jsonObj.getString("progressDataDetails");
			String	numberOfWords = jsonObj.getString("numberOfWordsRead");
			
			String	itemID = getConcatenatedBookId(bookID);
			String totalNumberOfSecondsSpent = jsonObj.getString("totNumberOfSecondsSpent");		
			String bookLexileLevel = jsonObj.getString("bookLexileLevel");
			jsonObj.put("bookType", "epub");
			String serviceItemID = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(itemID);
			String itemAttemptId = myApp.appConstants.selectedClass.getClassID()+"_"+myApp.appConstants.lmgperson.getUserID()+"_"+serviceItemID;
			DBHelper.getInstance(myApp,getApplicationContext()).updateAttemptDetails(itemAttemptId, itemID, jsonObj.toString());
			if(!isOnline){
				DBHelper.getInstance(myApp,getApplicationContext()).updateIsSyncWithCloudinOfflineTable(itemID,0);	
				String stringResponse = "{\"Status\":\"200\",\"Error\":null,\"Content\":\"Success\"}";
				webView.loadUrl("javascript:GetSaveLibraryProgressCallback('"+stringResponse+"')");
				
			}
			else
			{
			saveLibraryProgress(myApp.appConstants.lmgperson.getUserID(),
					itemID,	progressSummary, progressData,numberOfWords,totalNumberOfSecondsSpent,bookLexileLevel);
			}
			
		} 
		//GetUserLevel 
		else if (strJSFunction.equalsIgnoreCase("GetUserLevel")) {
			getUserLevel();
		} 
		//HideEbookBroadcast 
		else if (strJSFunction.equalsIgnoreCase("HideEbookBroadcast")) {
			hideEpubBroadCastView();
			if(!isEbookBroadcast){
				showHideBottomBar(true);
			}
		} 
		//GetUnitWeekDetails 
		else if (strJSFunction.equalsIgnoreCase("GetUnitWeekDetails")) {
			String unitDetails;
			if(getClassStatus != null ){
				unitDetails = ILITMessagePackets.getUnitDetailsPacket(myApp,getClassStatus.getCurrentUnit(),getClassStatus.getCurrentWeek(), getClassStatus.getCurrentLessonID());	
			}
			else{
				unitDetails = ILITMessagePackets.getUnitDetailsPacket(myApp,"","","");
			}
			if (webView != null)
				webView.loadUrl("javascript:GetUnitWeekDetailsCallback('"+ unitDetails + "')");
		
		}
		else if(strJSFunction.equalsIgnoreCase("GetScribbleData") ) {
			
			final String scribbleIDs = jsonObj.getString("scribbleIDs");
			
			try {
				
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetScribbleData(this, new com.dranonix.ilit.network.callservice.DoWork() {
					
					@Override
					public void PostdoWork(Object obj) {
						ILITUtility.log("ILITStudentActivity", "GetScribbleData Response => " + obj.toString());
							if(mediaBroadCastView != null) {
								try {
									mediaBroadCastView.callbackWebView("javascript:GetScribbleDataCallback('" + URLEncoder.encode(obj.toString(), "UTF-8") + "')");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
					}
				},scribbleIDs);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(strJSFunction.equalsIgnoreCase("GetIWTTotalWordCount")) {
			
		try {
			CallWebAPI callWebAPI = new CallWebAPI(myApp);
			callWebAPI.GetIWTTotalWordCount(this, new com.dranonix.ilit.network.callservice.DoWork() {
				
				@Override
				public void PostdoWork(Object obj) {
					ILITUtility.log("ILITStudentActivity", "GetIWTTotalWordCount Response => " + obj.toString());
					if(webView != null) {
						webView.loadUrl("javascript:GetIWTTotalWordCountCallback('"+obj.toString()+"')");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		else if (strJSFunction.equalsIgnoreCase("SaveBookReviewFeedback")){
			String itemID = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(jsonObj.getString("BookID"));
			CallWebAPI callwebapi = new CallWebAPI(myApp);
			callwebapi.SaveBookReviewFeedback(this,new DoWork() {

				@Override
				public void PostdoWork(Object obj) {
					if (webView != null)
						webView.loadUrl("javascript:SaveBookReviewFeedbackCallback('"+ obj.toString() + "')");
					getLibraryProgressSummary();
				}},itemID			  ,
					jsonObj.getString("Rating"),
					jsonObj.getString("Comments"),
					jsonObj.getString("CSVFeedbackTags"));
		}
		else if (strJSFunction.equalsIgnoreCase("GetBookReviewFeedback")) {
			
			String itemIDs = jsonObj.getString("ItemIDs");
			String[] CMSItemIDlist = itemIDs.split(",");
			StringBuilder BookIds = new StringBuilder();
			int len = CMSItemIDlist.length;
			for (int i = 0; i < len; i++) {
				String params = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(CMSItemIDlist[i]);
				if (params.trim().length() > 0)
				{
					if (i == 0)
					{
						BookIds.append(params);
					}
					else 
					{
						BookIds.append(","+params);
					}
				}
			}
			CallWebAPI callWebAPI = new CallWebAPI(myApp);
			callWebAPI.GetBookReviewFeedback(this,new DoWork() {

				@Override
				public void PostdoWork(Object obj) {
					try {
						String response = convert.convertBookItemIDsToCMSItemIDs(obj.toString(), "ItemID");
						if (webView != null)
							webView.loadUrl("javascript:GetBookReviewFeedbackCallback('"+ response + "')");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}},BookIds.toString());
		}
		else if (strJSFunction.equalsIgnoreCase("SaveInterestInventory")){
			CallWebAPI callApi = new CallWebAPI(myApp);
			callApi.SaveInterestInventory(this,new DoWork() {
				@Override
				public void PostdoWork(Object obj) {
					if (webView != null)
					{
						webView.loadUrl("javascript:SaveInterestInventoryCallback('"+ obj.toString() + "')");
					}
				}
			},jsonObj.getString("SurveyResponseJSON"),
					  jsonObj.getString("StudenInterestInventoryJSON"),
					  jsonObj.getString("InventoryTerm"));
		}
		else if (strJSFunction.equalsIgnoreCase("ReserveOrUnreserveBook")){
			String CMSItemID = jsonObj.getString("itemID");
			String ServItemID = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(CMSItemID);
			CallWebAPI callWeb = new CallWebAPI(myApp);
			callWeb.ReserveOrUnreserveBook(this, new DoWork() {
				
				@Override
				public void PostdoWork(Object obj) {
					if (webView != null)
						webView.loadUrl("javascript:ReserveOrUnreserveBookCallback('"+ obj.toString() + "')");
				}
			}, ServItemID	,jsonObj.getString("action"));
		}
		else if (strJSFunction.equalsIgnoreCase("GetListOfReservedBooks")){
			CallWebAPI callWeb = new CallWebAPI(myApp);
			callWeb.GetListOfReservedBooks(this, new DoWork() {
				
				@Override
				public void PostdoWork(Object obj) {
					try {
						JSONObject resserveBooksList = new JSONObject(obj.toString());
						JSONArray contentArr = resserveBooksList.getJSONArray("Content");
						JSONArray newContentArr = new JSONArray();
						for (int i = 0; i < contentArr.length(); i++) {
							newContentArr.put(DBHelper.getInstance(myApp,getApplicationContext()).ServtoCMSItemID(contentArr.getString(i)));
						}
						resserveBooksList.put("Content", newContentArr);
						if (webView != null)
							webView.loadUrl("javascript:GetListOfReservedBooksCallback('" + resserveBooksList.toString() + "')");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
						
				}
			});
			
		}
		else if (strJSFunction.equalsIgnoreCase("GetUserFeedbackforAllBooks")){
			String GetUserFeedbackAllBooksServiceCacheKey = myApp.appConstants.selectedClass.getClassID()+ "_"+ "BOOKFEEDBACKALLBOOKS";
			
			GetUserFeedbackforAllBooks();
			
		}
		else if(strJSFunction.equalsIgnoreCase("HasKitkat")){
			boolean isKitkat = ILITUtility.hasKitkat();
			ILITUtility.log("ILITStudentActivity", "isKitKat :: " + isKitkat);
			
			if (webView != null)
				webView.loadUrl("javascript:HasKitkatCallback("+ isKitkat + ")");
		}
		else if (strJSFunction.equalsIgnoreCase("GetRecommendedBooks")) {
			CallWebAPI callWeb = new CallWebAPI(myApp);
			callWeb.GetRecommendedBooks(this, new DoWork() {
				@Override
				public void PostdoWork(Object obj) {
					if (webView != null)
						webView.loadUrl("javascript:GetRecommendedBooksCallback('"+ obj.toString() + "')");
				}
			});
		}
		else if (strJSFunction.equalsIgnoreCase("getCurrentDeviceTimestamp")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject obj = new JSONObject();
			obj.put("currentDeviceTimestamp", dateFormat.format(new Date()));
			webView.loadUrl("javascript:getCurrentDeviceTimestampCallback('"+obj.toString()+"')");
		}
		else if(strJSFunction.equalsIgnoreCase("GetAppProductDetailsInfo")) {
			
			JSONObject obj = new JSONObject();
			obj.put("productCode", myApp.appConstants.selectedClass.getProductCode().toLowerCase());
			obj.put("productType", "myeld");	
			
			if(ILITUtility.isDEV(myApp)) {
				obj.put("environment", "D");
			} else if(ILITUtility.isQAAPI(myApp)) {
				obj.put("environment", "Q");
			} else if(ILITUtility.isProd(myApp)) {
				obj.put("environment", "P");
			} else {
				obj.put("environment", "S");
			}
			
			ILITUtility.log("ILITStudentActivity", "GetAppProductDetailsInfo :: " +obj.toString());
			
			if(isAssignmentBroadCastOpen())
			{
			    assignmentBroadcastView.loadURL("javascript:GetAppProductDetailsInfoCallback('"+ obj.toString() + "')");
			}
			else
			{
				webView.loadUrl("javascript:GetAppProductDetailsInfoCallback('"+ obj.toString() + "')");
			}
		}
		else if (strJSFunction.equalsIgnoreCase("GetScreenMetaData")) {
			JSONObject screenMetaDataObj = new JSONObject(getClassStatus.getScreenMetaData());
			JSONObject outerScreenMetaDataObj = new JSONObject();
			outerScreenMetaDataObj.put("ScreenMetadata", screenMetaDataObj);
			JSONObject metadataObj = new JSONObject();
			metadataObj.put("Error", "null");
			metadataObj.put("Status", "200");
			metadataObj.put("Content", outerScreenMetaDataObj.toString());
			
			String screenMetaDataResponse = metadataObj.toString().replace("'", "&#39;").replace("?","&#63;").replace("\\\"", "\\\\\"");
			ILITUtility.log("ScreenMetadata-->", screenMetaDataResponse);
			if (assignmentBroadcastView != null) {
				assignmentBroadcastView.loadURL("javascript:GetScreenMetaDataCallback('"+ screenMetaDataResponse + "')");
			}
		}
		else if(strJSFunction.equalsIgnoreCase("GetOfflineModeStatus")) {
			JSONObject obj = new JSONObject();
			obj.put("isOfflineMode", isOnline?"0":"1");
			obj.put("isOnline", isOnline ? "1" : "0");
			
			ILITUtility.log("GetOfflineModeStatus", obj.toString());
			webView.loadUrl("javascript:GetOfflineModeStatusCallback('"+ obj.toString() + "')");
		}
	
	}

}
