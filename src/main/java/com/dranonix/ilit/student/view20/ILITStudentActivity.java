/*
 * Runs the student session. A main and an overlay web view load local HTML tabs, whose JavaScript
 * calls reach NativeBridge, pass through JsHandler to the UI thread and are dispatched by
 * HandleJSCall, which answers by loading javascript: callback URLs. A class-status poll, reposted
 * about three seconds after each reply by pauseService, feeds displayBroadcastAndSurvey, which
 * layers quiz, buzz, media, EPUB, PDF and assignment views over the page. Missing ebook or
 * assignment content is downloaded and unzipped step by step through OnDemandHandler, and queued
 * background zips go through TaskHandler. Reading progress and attempts are cached in the local
 * database for offline use and synced when the network returns.
 */
package com.dranonix.ilit.student.view20;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dranonix.ilit.audiolib.PlayAudio;
import com.dranonix.ilit.audiolib.Recorder;
import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.ilit.core.StateObject;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.CustomClassListAdapter;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.Converter;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.CommonResponseCode;
import com.dranonix.ilit.utility.ILITOnDemandUnzip;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.QueueDS;
import com.dranonix.ilit.utility.UnzipTaskBackGround;
import com.dranonix.myeld.student.viewbts2017.R;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFFileStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.json.JSONObject;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import com.dranonix.ilit.network.ContentTypeHTTP;
import com.dranonix.ilit.network.ILITHttpConnection;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.DoWork;
import org.json.JSONArray;
import org.json.JSONException;
import android.webkit.JavascriptInterface;
import com.dranonix.ilit.core.Buzz;
import java.net.URLDecoder;
import com.dranonix.ilit.audiolib.PlayStopEvent;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.VerbIDs;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.dranonix.ilit.utility.ILITOnDemandDownload;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.ViewGroup;
import com.google.analytics.tracking.android.MapBuilder;
import java.io.BufferedReader;
import java.io.FileReader;
import com.dranonix.ilit.core.GetGradeableItemsForInsStudent;
import com.dranonix.ilit.utility.DownloadTaskBackground;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dranonix.ilit.utility.PDFTypes;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import com.radaee.reader.ReaderController;

/**
 * Implements the listeners of the alert dialog, network receiver, broadcast views, PDF views, buzz
 * alert and offline sync manager, so each of those components reports back into this one activity
 * and its shared fields.
 */
public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,
		ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
		ILITBroadcastView.BroadcastListener,ILITPDFViewListener,BuzzAlert.ILITBuzzViewListener, ILITAssignmentBroadcastView.AssignmrntBroadcastListener,OfflineDataSyncManager.OfflineDataSyncManagerListener {
	
	private static final String TAG = "ILITStudentActivity";
	
	
	/**
	 * The web view that page loads and callbacks go to. It points at webViewMainView or
	 * webViewIFrame; ShowWebView, CloseWebView, the review tab and offline handling switch it, so
	 * a callback always reaches whichever page is in front.
	 */
	ILITWebview webView;
	/**
	 * Overlay web view stacked over the main one in containerLayout; it stays INVISIBLE until a
	 * page is opened over the main tabs.
	 */
	private ILITWebview webViewIFrame;
	
	/**
	 * Frame holding the class chooser list; showClassListPopUp makes it visible and selecting or
	 * cancelling a class hides it again.
	 */
	private FrameLayout clschooser;
	Button bottomBarNotebooks;
	Button bottomBarLibrary;
	Button bottomBarAssignments;
	Button bottomBarDashboard;
	Button bottomBarStar;
	private Button bottomBarLogout;
	private Button bottomBarReview;
	/**
	 * Public so the web pages' requests (HideNativeBottomBar, GetAssignmentSlidesInfo,
	 * GetLibraryInfo) can hide or show the whole tab bar.
	 */
	public RelativeLayout bottomBarContainer;

	/**
	 * broadcastOn is checked in openBroadcastedPDF; while it is true the broadcast PDF view is not
	 * brought to the front when it opens.
	 */
	protected boolean logout,broadcastOn;
		
	public boolean isTOCopen;
	private RelativeLayout containerLayout;
	public RelativeLayout baseContainerLayout;
	protected JSONObject LibraryPrgressJSON; 
	/**
	 * Set when a PDF is shown and read when it is hidden, to turn the time between them into
	 * minutes and seconds of reading.
	 */
	private long currentPDFopenTime = 0l;
	
	public boolean isBookOpen;
	/**
	 * Placeholder sizes until onCreate reads the display metrics; they must be real before the
	 * overlays and the info popup are sized from them.
	 */
	private int SCREEN_WIDTH = 480,SCREEN_HEIGHT = 480;
	private LinearLayout bottomBarTabContainer;
	
	/**
	 * Progress overlay shown while the class list loads and while content is being extracted.
	 */
	public FrameLayout prg_lay; 
	private FrameLayout syncFrameLayout;
	/**
	 * Small indicator for the background download queue, shown by showBackgroundProgress and
	 * hidden when on-demand work is cancelled or completes.
	 */
	private FrameLayout prg_lay_downlaod;
	private RelativeLayout loadingscreen;
	public TextView progressupdate;
	private TextView configTxt,downloadprogress;
	private TextView versionStatus;
	private TextView versionTxt;
	private TextView classTxt;
	private TextView nametxt;
	public boolean notStop = true;
	private JsHandler jsHandler;
	private TextView notificationView;

	/**
	 * Asks for garbage collection twice before handing the event on; both calls are only hints to
	 * the runtime.
	 */
	@Override
	public void onLowMemory() {
		System.gc();
		Runtime.getRuntime().gc();
		super.onLowMemory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Static constants can be gone when the process was recreated; restoreStaticConstants
		// refills them first because nearly every later line reads myApp.appConstants.
		super.onCreate(savedInstanceState);
		if (myApp.appConstants.lmgperson == null) {
			restoreStaticConstants();
		}
		setContentView(R.layout.ilit_student_view_layout);
		// The deployment option from the launching intent is shown next to the deployment number
		// in the info popup.
		currentDeploymentOption = getIntent().getStringExtra("currentDeploymentOption");
		userName = getIntent().getStringExtra("userName");
		// The screen is measured before any view is created, because every overlay is built with
		// height SCREEN_HEIGHT - 50 and the popup with a quarter of the width.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		SCREEN_HEIGHT = displaymetrics.heightPixels;
		SCREEN_WIDTH = displaymetrics.widthPixels;

		// The handlers must exist before the web views are built, because CreateWebView hands
		// jsHandler to each JavascriptBridge; with the order swapped the bridges would hold null.
		jsHandler = new JsHandler(this);
		taskHandler = new TaskHandler(this);
		onDemandHandler = new OnDemandHandler(this);
		getClassStatusHandler = new GetClassStatusHandler(this);
		convert = new Converter(myApp);
		// The recorder reports its events through StudentRecorderEvent; RecordStopAudio and
		// CheckMicStatus use it.
		recorder = new Recorder(new StudentRecorderEvent(this));
		stateObject = new StateObject();
		// The sync manager is shared; setting this activity as listener routes onSyncStarted and
		// onSyncCompleted here.
		syncMgr = OfflineDataSyncManager.getInstance(this);
		syncMgr.setListener(this);

		baseContainerLayout = (RelativeLayout) findViewById(R.id.stu_flip_base_containerRlId);
		containerLayout = (RelativeLayout) findViewById(R.id.stu_flip_showContainerRLId);
		bottomBarContainer = (RelativeLayout) findViewById(R.id.bottomBarContainer);
		bottomBarTabContainer = (LinearLayout) findViewById(R.id.bottomBarTabContainer);
		bottomBarLibrary = (Button) findViewById(R.id.bottomBarLibrary);
		bottomBarDashboard = (Button) findViewById(R.id.bottomBarDashboard);
		bottomBarNotebooks = (Button) findViewById(R.id.bottomBarNotebooks);
		bottomBarAssignments = (Button) findViewById(R.id.bottomBarAssignments);
		bottomBarStar = (Button) findViewById(R.id.bottomBarStar);
		bottomBarReview = (Button) findViewById(R.id.bottomBarReview);
		notificationView = (TextView) findViewById(R.id.review_notifications);
		versionStatus = (TextView) findViewById(R.id.versionStatusLbl);
		mode = (Button) findViewById(R.id.mode);
		prg_lay = (FrameLayout) findViewById(R.id.prg_lay);
		prg_lay_downlaod = (FrameLayout) findViewById(R.id.prg_lay_downlaod);
		backgroundProgress = (ProgressBar) findViewById(R.id.backgroundProgressBarId);
		progressupdate = (TextView) findViewById(R.id.progressupdate);
		loadingscreen = (RelativeLayout) findViewById(R.id.loadingscreen);
		downloadprogress = (TextView) findViewById(R.id.downloadprogress);
		syncFrameLayout = (FrameLayout) findViewById(R.id.syncFrameLayout);
		clschooser = (FrameLayout) findViewById(R.id.clschooser);
		// A single listener serves all tabs, the version label and the exit button; onClick
		// switches on the view id.
		for (View button : new View[] {bottomBarLibrary, bottomBarDashboard, bottomBarNotebooks, bottomBarAssignments,
				bottomBarStar, bottomBarReview, versionStatus, findViewById(R.id.stu_exitButtonId)}) {
			button.setOnClickListener(this);
		}

		// All tab pages sit in the same local app folder, so every tab URL is this prefix plus a
		// page name.
		String pages = "file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/";
		libraryURL = pages + "library.html";
		assignmentURL = pages + "assignment.html";
		notebookurl = pages + "notebook.html";
		dashboardURL = pages + "dashboard.html";
		connectUrl = pages + "connect.html";
		bookReviewURL = pages + "bookreview.html";
		broadcasturl = pages + "broadcast.html";

		// Views are stacked in creation order: the two web views go into containerLayout, while
		// the quiz, broadcast and PDF views are added hidden to baseContainerLayout and raised
		// with bringToFront when shown.
		CreateWebView();
		CreateWebViewIFrame();
		CreateQustionView();
		CreateAssignmentBroadCastView();
		CreateMediaBroadCastView();
		CreateEpubBroadCastView();
		CreatePDFView();
		createAppInfoPopup();
		// Also shows or hides the bottom bar from the saved preference and starts counting the
		// review badge.
		manageTabBarItemProductWise();
		webView.loadWebPage(libraryURL);
		bottomBarLibrary.setSelected(true);

		// Audio and video zips queued at login download in the background; after a restart the
		// queue comes back from disk.
		qpath = "BKGDownlaodQ" + myApp.appConstants.selectedClass.getClassID() + "_"
				+ myApp.appConstants.selectedClass.getProductCode() + ".png";
		// A failed read is only printed; the queue then stays null and no background download
		// starts.
		try {
			if (myApp.urlQueue == null || myApp.urlQueue.isEmpty()) {
				myApp.urlQueue = readQueueDS(qpath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (myApp.urlQueue != null && !myApp.urlQueue.isEmpty()) {
			// download_st marks the start of the whole queue run, so the BGDownload log written
			// when the queue empties spans every item.
			download_st = System.currentTimeMillis();
			showBackgroundProgress();
			startDownloadContent();
		}
	}

	// Handles messages from the web view: SUCESS_MESSAGE carries JSON parameters,
	// MEMORY_WARING_MESSAGE is a memory warning.
	private static class JsHandler extends Handler{
		/**
		 * Only a weak reference is held, so messages still queued after the activity is gone are
		 * dropped instead of keeping it alive.
		 */
		private final WeakReference<ILITStudentActivity> activityWeakReference;

		public JsHandler(ILITStudentActivity activity){
			activityWeakReference = new WeakReference<ILITStudentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ILITStudentActivity studentActivity = activityWeakReference.get();
			if (studentActivity != null) {
				switch (msg.what) {
					case CommonResponseCode.SUCESS_MESSAGE:
						// This null check is redundant with msg.obj still unchecked; a SUCESS_MESSAGE
						// with a null obj throws on toString.
						if (msg != null) {
							studentActivity.ParseJsonParameter(msg.obj.toString());
						}
						break;
					case CommonResponseCode.MEMORY_WARING_MESSAGE:
						ILITUtility.log(TAG, "MEMORY_WARING_MESSAGE");
						System.gc();
						Runtime.getRuntime().gc();
						break;
					default:
						break;
				}
				// super is called only while the activity still exists.
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * Tab page URLs, filled in onCreate from the local app folder.
	 */
	String libraryURL = "",assignmentURL="";
			private String bookReviewURL ="";

	String dashboardURL = "";
	String notebookurl;
	private String broadcasturl;
	String connectUrl;
	private ILITBroadcastView epubBroadcastView;
	private ILITBroadcastedPDFView broadcastedPdfView;
	private ILITMediaBroadcastView mediaBroadCastView;
	/**
	 * These two flags steer launchEbook: both false sends the ebook to the web page,
	 * isPDFBroadcast opens the broadcast PDF view, and otherwise the manual PDF view opens.
	 */
	private boolean isPDF = false,isPDFBroadcast = false;
	private ProgressDialog dialog;
	
	public ImageView connectstatusimg;
    private RelativeLayout sync_Container;
    CustomClassListAdapter adapter;
    private ListView classListView;
    private BuzzAlert buzzdialog;
    private ILITAssignmentBroadcastView assignmentBroadcastView;
	/**
	 * Public so the background download and unzip tasks can post CONTENT_COMPLETED and
	 * UNZIP_COMPLETED back to this activity.
	 */
	public TaskHandler taskHandler;
    private GetClassStatusHandler getClassStatusHandler;
	private View mainWebView;
	private View mainWebViewIframe;
	/**
	 * itemLaunchTime is the start stamp of the ItemLaunched log written once content has opened;
	 * startDateTime is the start stamp of the logout and save logs.
	 */
	public long startDateTime, itemLaunchTime;
	private OnDemandHandler onDemandHandler;
    private PopupWindow appInfoPopup;
    View popupView;
	
	
	private ILITStudentQuizView2 studentQuizView;
    private ILITPDFView pdfView;

    
    /**
     * Index of the tapped row in the class chooser; -1 means nothing is picked yet.
     */
    int selectedRowPosition;
    /**
     * Copy of the class list shown in the chooser; the selected index points into this copy.
     */
    private ArrayList<ILITClassInfo> initialList;
	 
    /**
     * Polling runnable; null means no poll is scheduled, and pauseService recreates it before
     * scheduling.
     */
    private Runnable mRunnable;
    private long loginstartDateTime;



    /**
     * Request body for GetClassStatus with token, device timestamp, class id and user id; a new
     * one is built for each post so the timestamp is current.
     */
    class PreLodedJSon extends JSONObject {
        public PreLodedJSon() throws JSONException {
            put("TokenID", myApp.token.TokenID);
            put("DeviceTimeStamp", System.currentTimeMillis());
            put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            put("CallerUserID", myApp.appConstants.lmgperson.getUserID());

        }
    }

    /**
     * Asks for the library progress summary and, when books are completed, passes their ids as a
     * comma list with their count to GetBookReviewFeedback, which sets the review badge.
     */
    private void getLibraryProgressSummary(){
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetLibraryProgressSummary(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {
                        StringBuilder itemsId = new StringBuilder();
                        JSONArray contentList = responseObj.getJSONObject("Content").getJSONArray("BookCompletedItemIDs");
                        // With no completed books no feedback request is made, and the badge stays
                        // hidden as set by manageTabBarItemProductWise.
                        if(contentList.length()>0) {
                            for (int i = 0; i < contentList.length(); i++) {
                                // A comma goes before every id after the first, so ids A, B and C
                                // give "A,B,C".
                                itemsId.append(i > 0 && i < contentList.length() ? "," + contentList.getString(i) : contentList.getString(i));
                            }
                            int count = contentList.length();
                            GetBookReviewFeedback(itemsId.toString(),count);
                        }
                    } else if (responseObj.getInt("Status") != 200) {
                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The badge shows how many completed books still lack a review: completed count minus the
     * reviews returned. With 5 completed books and 3 reviews the badge reads 2; 0 or less hides
     * it.
     */
    private void GetBookReviewFeedback(String itemIDs,final int count){
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetBookReviewFeedback(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    if (responseObj.has("Status")&&responseObj.getInt("Status")==200){
                        JSONArray array = responseObj.getJSONArray("Content");
                        int difference = count - array.length();
                        if(difference>0){
                            notificationView.setText(String.valueOf(difference));
                            notificationView.setVisibility(View.VISIBLE);
                        }else{
                            notificationView.setVisibility(View.GONE);
                        }
                    } else if (responseObj.getInt("Status")!=200){
                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },itemIDs);
    }




    /**
     * Builds the info popup once, with user name, deployment, app version and class, plus logout
     * and switch-class buttons; onClick refreshes the texts each time it opens.
     */
    private void createAppInfoPopup() {

        final RelativeLayout viewGroup = (RelativeLayout) this.findViewById(R.id.popup);
        popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.appinfo_layout, viewGroup);

        appInfoPopup = null;
        appInfoPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        appInfoPopup.setOutsideTouchable(true);
        appInfoPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_menu_dropdown_panel_holo_light));
        // The popup takes a quarter of the screen width and a third of the height; on a 1280 by
        // 800 screen it is 320 by 266.
        appInfoPopup.setWidth(SCREEN_WIDTH / 4);
        appInfoPopup.setHeight(SCREEN_HEIGHT / 3);
        appInfoPopup.setAnimationStyle(R.style.popup);

        versionTxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.versionTextID);
        classTxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.classTextID);
        configTxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.serverTextID);
        nametxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.nametxt);
        nametxt.setText(myApp.appConstants.lmgperson.getUserFullName());


        configTxt.setText(myApp.appConstants.selectedClass.getDeploymentOptionNumber() + " - " + currentDeploymentOption);
        versionTxt.setText(ILITUtility.getDisplayAppVersion(myApp) + "[" + myApp.appConstants.lmgperson.getAppZipRevisionNo() + "]");

        classTxt.setText(myApp.appConstants.selectedClass.getClassName());


        // Logout asks for confirmation with ALERT_LEAVE_SESSION; only the Yes button then calls
        // logoutSession.
        popupView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appInfoPopup.dismiss();
                showAlert(getString(R.string.alert_msg_leavesession), ILITCustomDialogError.ALERT_LEAVE_SESSION);
            }
        });

        
        // Switching class needs an online session and more than one class; otherwise the button is
        // disabled and greyed. onNetworkStateChanges enables it again when an offline-mode session
        // finds the network.
        if(!myApp.isOfflineMode)
        {

      
        	if (myApp.appConstants.lmgperson.getClassInfo().size() > 1) {
                popupView.findViewById(R.id.btnswitch).setEnabled(true);
                popupView.findViewById(R.id.btnswitch).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.btnswitch).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                         try {
                            createSwitchClassPopup(v);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                
            } else {
                popupView.findViewById(R.id.btnswitch).setEnabled(false);
                ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.LTGRAY);
            }
        	
        	
        	
        }
        else
        {
            popupView.findViewById(R.id.btnswitch).setEnabled(false);
        ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.LTGRAY);
        	
        }

    }

    /**
     * Shows the progress overlay, fetches the class list from the server, rebuilds
     * lmgperson.ClassInfo from it and then opens the chooser if there is more than one class.
     */
    private void createSwitchClassPopup(View v) {
        prg_lay.setVisibility(View.VISIBLE);
        CallWebAPI webAPI = new CallWebAPI(myApp);
        webAPI.GetClassList(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                Log.d("ILITStudentActivity", "GetClassList=>" + obj.toString());
                ArrayList<ILITClassInfo> classList = new ArrayList<ILITClassInfo>();
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {
                        JSONArray classInfoList = responseObj.getJSONArray("Content");

                        int MAX_NUMBER=0;

                        // highest display order given by the server; classes without one are numbered after it
                        for (int i = 0; i < classInfoList.length() ; i++) {
                            // A missing DisplayOrder key makes getString throw, which ends the
                            // parsing in the outer catch and leaves the previous class list in
                            // place.
                            if (!(((JSONObject) classInfoList.get(i)).getString("DisplayOrder")).equalsIgnoreCase("")) {
                                int selectionOrderNum = ((JSONObject) classInfoList.get(i)).getInt("DisplayOrder");
                                if (MAX_NUMBER < selectionOrderNum) {
                                    MAX_NUMBER = selectionOrderNum;
                                }
                            }
                        }




                        for (int i = 0; i < classInfoList.length(); i++) {
                            ILITClassInfo ci = new ILITClassInfo();
                            // Each field is read in its own try, so a missing field leaves only
                            // that field unset and the others are still filled.
                            try{ci.setClassID(((JSONObject) classInfoList.get(i)).getString("ClassID"));}catch(Exception e){}
                            try{ci.setProductGradeID(((JSONObject) classInfoList.get(i)).getString("ProductGradeID"));}catch(Exception e){}
                            try{ci.setClassName(((JSONObject) classInfoList.get(i)).getString("ClassName"));}catch(Exception e){}
                            try{ci.setLocalServerAddress(((JSONObject) classInfoList.get(i)).getString("LocalServerAddress"));}catch(Exception e){}
                            try{ci.setDeploymentOptionNumber(((JSONObject) classInfoList.get(i)).getString("DeploymentOptionNumber"));}catch(Exception e){}
                            try{ci.setProductCode(((JSONObject) classInfoList.get(i)).getString("ProductCode"));}catch(Exception e){}
                            try{ci.setCachedurationindays(((JSONObject) classInfoList.get(i)).getString("CacheDurationInDays"));}catch(Exception e){}
                            try{ci.setClassrevisionnumber(((JSONObject) classInfoList.get(i)).getString("ClassRevisionNumber"));}catch(Exception e){}
                            try{ci.setTargetGradeCode(((JSONObject) classInfoList.get(i)).getString("TargetGradeCode"));}catch(Exception e){}
                            try{ci.setClassStartDate(((JSONObject) classInfoList.get(i)).getString("ClassStartDate"));}catch(Exception e){}


                            // A blank or missing SectionName is shown as "N/A".
                            ci.sectionName = (!((JSONObject) classInfoList.get(i)).optString("SectionName").equalsIgnoreCase("")) ? ((JSONObject) classInfoList.get(i)).getString("SectionName") : "N/A";

                            try{ci.classDisplayCode = ((JSONObject) classInfoList.get(i)).getString("ClassDisplayCode");}catch(Exception e){}

                            // Blank display orders are numbered after the highest one, in list
                            // order. For orders 2, blank, 5, blank the maximum is 5, so the blanks
                            // get 6 and 7.
                            ci.displayOrder = (!((JSONObject) classInfoList.get(i)).getString("DisplayOrder").equalsIgnoreCase("")) ? ((JSONObject) classInfoList.get(i)).getString("DisplayOrder") :  ""  +  ++MAX_NUMBER;

                            try{ci.hideClassForDisplay = ((JSONObject) classInfoList.get(i)).getString("HideClassForDisplay");}catch(Exception e){}


                         // The class currently in use is marked with visiblity "H" before the list
                         // is handed to the chooser adapter.
                         if(myApp.appConstants.selectedClass.getClassID().equals(ci.getClassID()))
                            ci.visiblity="H";
                            classList.add(ci);
                        }




                        // The stored class list is replaced only when the reply had status 200.
                        myApp.appConstants.lmgperson.ClassInfo = null;
                        myApp.appConstants.lmgperson.ClassInfo = classList;

                       



                    } else if (responseObj.getInt("Status") != 200) {
                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The progress overlay and the info popup are hidden whether the call succeeded or
                // failed.
                prg_lay.setVisibility(View.INVISIBLE);
                appInfoPopup.dismiss();

                // The chooser opens only when more than one class is stored, whether or not the
                // request succeeded.
                if (myApp.appConstants.lmgperson.hasClass() && myApp.appConstants.lmgperson.getClassInfo().size() > 1) {


                  showClassListPopUp(myApp.appConstants.lmgperson.getClassInfo());
                }

            }
        }, myApp.appConstants.lmgperson.getUserID());
    }

    /**
     * Copies the given list into initialList, wires row taps and the select and cancel buttons,
     * then shows the chooser with a fresh adapter.
     */
    private void showClassListPopUp(ArrayList<ILITClassInfo> list) {


        initialList = null;
        initialList = new ArrayList<ILITClassInfo>();
        for (int i = 0; i < list.size(); i++) {
            ILITClassInfo model = list.get(i);
            initialList.add(model);
        }

        classListView = (ListView) this.findViewById(R.id.listview);
        classListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Reset to -1 so a selection from an earlier opening does not carry over.
        selectedRowPosition = -1;
 
        
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter is told the tapped index so it can highlight that row.
                selectedRowPosition = position;
                adapter.setSelectedIndex(selectedRowPosition);
            }
        });

        findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pressing select with no row tapped only shows an alert and keeps the chooser
                // open.
                if (selectedRowPosition == -1 || myApp.appConstants.selectedClass == null) {
                    showAlert(getString(R.string.alert_msg_noclass_selected), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
                } else {

                    loginstartDateTime = System.currentTimeMillis();

                    myApp.appConstants.selectedClass = null;
                    // The selected class and product code are replaced before AfterSelectClass,
                    // which loads the new class's content against them.
                    myApp.appConstants.selectedClass = initialList.get(selectedRowPosition);
                    myApp.appConstants.PRODUCT_CODE = myApp.appConstants.selectedClass.getProductCode();
                    AfterSelectClass();
                }

            }
        });


        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel drops the copy and hides the chooser; the current class stays as it was.
                initialList = null;

                clschooser.setVisibility(View.GONE);
            }
        });


        clschooser.setVisibility(View.VISIBLE);
        
        // The adapter is set after the listeners, on the copy, so positions reported by taps match
        // initialList.
        adapter = new CustomClassListAdapter(this, initialList);
        classListView.setAdapter(adapter);
        
    }



    /**
     * Creates the quiz view once, full width and SCREEN_HEIGHT - 50 high below the top bar, so an
     * 800-pixel screen gives 750. It stays INVISIBLE until ShowQuestionView.
     */
    private void CreateQustionView() {

        if (null == studentQuizView) {
            studentQuizView = new ILITStudentQuizView2(this);

             android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.stu_flip_top_barRLId);

            studentQuizView.setLayoutParams(layoutParams);
            baseContainerLayout.addView(studentQuizView, layoutParams);
            studentQuizView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Each broadcast view is created once, guarded by its null check, so a second call adds no
     * duplicate; it is aligned to the top and starts GONE.
     */
    private void CreateAssignmentBroadCastView() {

        if (null == assignmentBroadcastView) {
            assignmentBroadcastView = new ILITAssignmentBroadcastView(this);
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(assignmentBroadcastView, layoutParams);
            assignmentBroadcastView.setVisibility(View.GONE);

        }

    }

    private void CreateMediaBroadCastView() {

        if (null == mediaBroadCastView) {
            mediaBroadCastView = new ILITMediaBroadcastView(this);
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(mediaBroadCastView, layoutParams);
            mediaBroadCastView.setVisibility(View.GONE);

        }

    }

    private void CreateEpubBroadCastView() {

        if (null == epubBroadcastView) {
            epubBroadcastView = new ILITBroadcastView(this);
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(epubBroadcastView, layoutParams);
            epubBroadcastView.setVisibility(View.GONE);

        }

    }

    /**
     * Two separate PDF views exist: pdfView for books the student opens and broadcastedPdfView for
     * teacher broadcasts. Both draw from the single m_vPDF, doc and stream fields.
     */
    private void CreatePDFView() {
        if (null == pdfView) {
            pdfView = new ILITPDFView(this, this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(pdfView, layoutParams);
            pdfView.setVisibility(View.GONE);
        }

        if (null == broadcastedPdfView) {
            broadcastedPdfView = new ILITBroadcastedPDFView(this, this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(broadcastedPdfView, layoutParams);
            broadcastedPdfView.setVisibility(View.GONE);
        }

    }

    /**
     * Only builds the polling runnable; pauseService decides when it is posted.
     */
    private void CreateGetClassStatus() {
        ILITUtility.log("ILITStudentActivity", "CreateGetClassStatus");
        mRunnable = null;

        mRunnable = new Runnable()
        {
            public void run()
            {
                GetClassStatus();
            }
        };

    }

    /*  Service Call and Response Handling Methods  */
    public void GetClassStatus() {

    	ILITUtility.log("ILITStudentActivity","Making service call => ");
        ILITHttpConnection http = new ILITHttpConnection(getClassStatusHandler);
        // Offline mode still posts the request. Only an online session without a network gets an
        // immediate INTERNET_OFFLINE through the handler.
        if(myApp.isOfflineMode || ILITUtility.checkNetwork(this)) {
            JSONObject sendJobj = null;
            String urlwithcredential="";
            try {
	

                sendJobj = new PreLodedJSon();

                // The endpoint name is appended directly to BASE_URL, so BASE_URL must end with a
                // separator.
                urlwithcredential = myApp.appConstants.BASE_URL  + "GetClassStatus";
                // The response reaches getClassStatusHandler and not this method. A failed send
                // is reported to it as well, so polling goes on.
                http.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

            } catch (Exception e) {
                getClassStatusHandler.sendMessage(Message.obtain(getClassStatusHandler, ILITHttpConnection.INTERNET_OFFLINE, null));
            }
        }
        else
        {
            getClassStatusHandler.sendMessage(Message.obtain(getClassStatusHandler, ILITHttpConnection.INTERNET_OFFLINE, null));
        }

    }
    /**
     * The main web view wrapper; webView points back to it whenever the overlay closes.
     */
    private ILITWebview webViewMainView;
    /**
     * Set from GetEbookInfo's isBroadCast flag; while true, notes, ebook info and progress
     * callbacks are also sent to the EPUB broadcast view.
     */
    private boolean isEbookBroadcast;

    /**
     * Metadata of the manually opened PDF, kept so the book can be reopened after a broadcast
     * closed it.
     */
    private EbookData ebookpdf;

    /**
     * Last status acted on. Comparing it with latestClassStatus makes each assignment, survey or
     * media change act once instead of on every poll.
     */
    ClassStatus classStatus = null;

    /**
     * Cleared whenever the EPUB view or a broadcast PDF is hidden, and compared with ebookpdf's id
     * before that record is dropped.
     */
    public String prevMediaId = "";
    /**
     * Set when the broadcast page finishes loading and cleared when a broadcast view hides, so new
     * broadcast info is pushed either at once or after the next load.
     */
    private boolean isBroadcastWebViewLoaded = false;

    /**
     * Routes the latest polled status (latestClassStatus) against the last one acted on
     * (classStatus). Priority is assignment broadcast, then survey or poll, then broadcast, then
     * buzz; anything else counts as the end of a broadcast and restores views that were closed
     * automatically.
     */
    private void displayBroadcastAndSurvey() {
        ILITUtility.log("ILITStudentActivity", "displayBroadcastAndSurvey => " + latestClassStatus.CurrentActionData);
        if (isAssignmentBroadcast(latestClassStatus)) {
            // A repeated poll of the same assignment media does nothing; a new media id, or no
            // status acted on yet, shows it.
            if (classStatus == null || !latestClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                classStatus = latestClassStatus;
                showBroadcastedAssignment(latestClassStatus.getMediaFullUrl());
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }
                // Open views are flagged as closed automatically so the end-of-broadcast branch
                // and onBuzzHide can reopen them later.
                if (isBroadCastViewOpen()) {
                    epubBroadcastView.loadURL("javascript:setLibraryProgress();");
                    epubBroadcastView.setHasClosedAutomatically(true);
                }
                if (isManualPDFViewOpen()) {
                    pdfView.setHasClosedAutomatically(true);
                }
                if (isBroadcastedPDFViewOpen()) {
                    broadcastedPdfView.setHasClosedAutomatically(true);
                }
                hideBroadCastView();
                hideEpubBroadCastView();
                HidePDFView();

            }
        } else if (isSurvey(latestClassStatus) || isPoll(latestClassStatus)) {
            // Surveys and polls are told apart by item id rather than media id.
            if (classStatus == null || !latestClassStatus.getItemID().equalsIgnoreCase(classStatus.getItemID())) {
                classStatus = latestClassStatus;
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }
                if (isBroadCastViewOpen()) {
                    epubBroadcastView.loadURL("javascript:setLibraryProgress();");
                    epubBroadcastView.setHasClosedAutomatically(true);
                }
                if (isManualPDFViewOpen()) {
                    pdfView.setHasClosedAutomatically(true);
                }
                if (isBroadcastedPDFViewOpen()) {
                    broadcastedPdfView.setHasClosedAutomatically(true);
                }
                // classStatus must already hold the new status here, because doClassStatusJob
                // reads that field rather than latestClassStatus.
                doClassStatusJob();
                hideBroadCastView();
                hideEpubBroadCastView();
                HidePDFView();
            }
        } else {
            // While a broadcast runs, any buzz dialog is dismissed on each poll.
            if (isBroadcast(latestClassStatus)) {
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }

                if (isMediaBroadcast(latestClassStatus)) {
                    // Only a change of media id, or no status acted on yet, reloads the media
                    // broadcast; classStatus is updated after the other views are flagged.
                    if (classStatus == null || !latestClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                        if (isBroadCastViewOpen()) {
                            epubBroadcastView.loadURL("javascript:setLibraryProgress();");
                            epubBroadcastView.setHasClosedAutomatically(true);
                        }
                        if (isManualPDFViewOpen()) {
                            pdfView.setHasClosedAutomatically(true);
                        }
                        if (isBroadcastedPDFViewOpen()) {
                            broadcastedPdfView.setHasClosedAutomatically(true);
                        }
                        classStatus = latestClassStatus;

                        hideQuestionView();
                        HidePDFView();
                        showMediaBroadcast();

                        // When the broadcast page has already finished loading, the status is
                        // pushed from here; otherwise onWebViewFinishedLoading pushes it when the
                        // page load ends.
                        if (isBroadcastWebViewLoaded) {
                            JSONObject responseObj = null;
                            try {
                                if (latestClassStatus != null) {
                                    responseObj = new JSONObject(latestClassStatus.getClassStatusResponse());
                                    // The relative media URL becomes ContentBaseURL + product code
                                    // + "/curriculum/" + grade + "/projection/" + media. With base
                                    // B, product P, grade G and media m.png the result is
                                    // BP/curriculum/G/projection/m.png, so the base must end with
                                    // a separator.
                                    responseObj.put("MediaFullUrl", myApp.appConstants.gradeinfo.ContentBaseURL + myApp.appConstants.selectedClass.getProductCode() + "/curriculum/" + myApp.appConstants.gradeinfo.GradeCode + "/projection/" + latestClassStatus.getMediaFullUrl());
                                    responseObj.put("currentVersion", myApp.version);
                                    responseObj.put("appPlatform", "andrd");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Escapes backslashes first, then single quotes, so the JSON can sit
                            // inside the single-quoted JS string literal; reversing the order
                            // would double the backslashes added for the quotes. If latestClassStatus
                            // is null or the JSON parse fails, responseObj stays null and this
                            // line throws.
                            String resp = responseObj.toString().replace("\\", "\\\\").replace("'", "\\'");
                            if (mediaBroadCastView.isShown()) {
                                mediaBroadCastView.loadURL("javascript:GetBroadcastInfoCallback('" + resp + "')");
                            }
                        }
                    }
                } else if (isEBookBroadcasting(latestClassStatus)) {
                    displayEbookBroadcast();
                }
                // While the media view is showing, the page's text-to-speech is stopped on each
                // poll.
                if (mediaBroadCastView.isShown()) {
                    if (buzzdialog != null && buzzdialog.isShowing()) {
                        buzzdialog.dismiss();
                    }

                    webView.loadUrl("javascript:stopTextHelpSpeak()");
                }
            } else if (isBuzz(latestClassStatus)) {
                // classStatus is taken before the check so doBuzz and setBuzz read the new status.
                classStatus = latestClassStatus;
                // The BUZZ preference holds the id of the last buzz shown; an equal id means it
                // was shown already, and the open views get end-of-broadcast calls instead.
                if (!ILITUtility.ReadPrference(myApp, "BUZZ").equals(classStatus.getBuzzID())) {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:setLibraryProgress()");
                        epubBroadcastView.setHasClosedAutomatically(true);
                    }
                    if (isManualPDFViewOpen()) {
                        pdfView.setHasClosedAutomatically(true);
                    }
                    if (isBroadcastedPDFViewOpen()) {
                        broadcastedPdfView.setHasClosedAutomatically(true);
                    }
                    hideBroadCastView();
                    HidePDFView();
                    try {
                        doBuzz();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:onBroadcastEnd()");
                    }
                    if (isManualPDFViewOpen()) {
                        pdfView.onBroadcastStop();
                    }
                    if (isBroadcastedPDFViewOpen()) {
                        broadcastedPdfView.onBroadcastStop();
                    }
                }
            } else {
                // No current action: the previous broadcast is ended according to its type, EPUB
                // through onBroadcastEnd, PDF through onBroadcastStop, anything else by hiding the
                // broadcast views.
                if (classStatus != null) {
                    if (isEBookTypeEPUB(classStatus)) {
                        if (isBroadCastViewOpen()) {
                            epubBroadcastView.loadURL("javascript:onBroadcastEnd()");
                        } else {
                            webView.loadUrl("javascript:onBroadcastEnd()");
                        }
                    } else if (isEBookTypePDF(classStatus)) {
                        if (pdfView != null) {
                            pdfView.onBroadcastStop();
                        }
                    } else {
                        hideBroadCastView();
                        hideEpubBroadCastView();
                    }
                    if (buzzdialog != null && buzzdialog.isShowing()) {
                        buzzdialog.dismiss();
                    }
                }
                // This branch runs after every poll with no current action, so the calls below
                // repeat while the class is idle.
                hideQuestionView();
                // Cleared so that the next broadcast, even of the same media id, is treated as
                // new.
                classStatus = null;
                // Views that a broadcast, buzz or survey closed automatically are reopened from
                // the broadcast info they kept, and their flag is reset.
                if (epubBroadcastView != null && epubBroadcastView.isHasClosedAutomatically() && epubBroadcastView.getBroadcastedInfo() != null) {
                    showBroadcastedEPUB(epubBroadcastView.getBroadcastedInfo().getMediaFullUrl());
                    epubBroadcastView.setHasClosedAutomatically(false);
                }
                if (broadcastedPdfView != null && broadcastedPdfView.isHasClosedAutomatically() && broadcastedPdfView.getBroadcastedInfo() != null) {
                    showBroadcastedPDF(broadcastedPdfView.getBroadcastedInfo());
                    broadcastedPdfView.setHasClosedAutomatically(false);
                } else if (pdfView != null && pdfView.isHasClosedAutomatically()) {
                    if (ebookpdf != null && isEBookContentExists(ebookpdf.ebookID)) {
                        openManualPDF(ebookpdf.ebookID);
                    }
                    pdfView.setHasClosedAutomatically(false);
                }
                if (isBroadCastViewOpen()) {
                    epubBroadcastView.loadURL("javascript:onBroadcastEnd()");
                } else {
                    webView.loadUrl("javascript:onBroadcastEnd()");
                }
                if (isManualPDFViewOpen()) {
                    pdfView.onBroadcastStop();
                }
                if (isBroadcastedPDFViewOpen()) {
                    broadcastedPdfView.onBroadcastStop();
                }
                if (isAssignmentBroadCastOpen()) {
                    hideAssignmentBroadCastView();
                }
            }
        }
    }

    /**
     * Status from the most recent successful poll; null before the first one, and read by many
     * page requests for unit, week and RATA book.
     */
    private ClassStatus latestClassStatus = null;

    /**
     * Shows and raises the media broadcast view and loads the broadcast page; the status is pushed
     * once onWebViewFinishedLoading reports the page.
     */
    private void showMediaBroadcast() {
        try {
            if (mediaBroadCastView != null) {
                mediaBroadCastView.setVisibility(View.VISIBLE);
                mediaBroadCastView.bringToFront();
                mediaBroadCastView.loadURL(broadcasturl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id of the book that is open or being downloaded, "" when none. Download handlers, launch
     * packets and progress saving all key on it.
     */
    private String currentEbookId = "";

    /**
     * Handles an ebook broadcast: EPUB when the media URL carries an EPUB type, otherwise PDF. It
     * closes the other kind of reader and opens the broadcast book unless the same book is already
     * current.
     */
    private void displayEbookBroadcast() {
        if (isEBookTypeEPUB(latestClassStatus)) {
            // EPUB broadcast
            if (classStatus == null || !latestClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                if (isManualPDFViewOpen()) {
                    HidePDFView();
                    if (pdfView != null) {
                        pdfView.setHasClosedAutomatically(true);
                    }
                }
                if (isBroadcastedPDFViewOpen()) {
                    HidePDFView();
                }

                // The student already has this book open, so the page is only told that the
                // broadcast started, without reloading.
                if (latestClassStatus.getMediaID().equalsIgnoreCase(currentEbookId)) {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:onBroadcastStart()");
                    } else {
                        webView.loadUrl("javascript:onBroadcastStart()");
                    }

                } else {
                    // Another book is open in the EPUB view: only its progress is saved, and
                    // classStatus is left unchanged, so the next poll with this media id comes
                    // through here again.
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:setLibraryProgress()");
                    } else {
                        // Broadcast info is stored on the view so the book can be reopened after a
                        // buzz or survey closes it.
                        showBroadcastedEPUB(latestClassStatus.getMediaFullUrl());
                        epubBroadcastView.setBroadcastedInfo(latestClassStatus);
                        classStatus = latestClassStatus;
                    }

                }
                // This hides the media broadcast view; the EPUB view just opened stays visible.
                hideBroadCastView();
            }
        } else {
            // PDF broadcast
            if (isEBookTypePDF(latestClassStatus)) {
                if (classStatus == null || !latestClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                    // An open EPUB broadcast view is closed and its stored info dropped, so it is
                    // not reopened after this PDF broadcast.
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.setBroadcastedInfo(null);
                        hideEpubBroadCastView();
                    }

                    // The same book is already current, so only the broadcast PDF view is shown
                    // for it.
                    if (latestClassStatus.getMediaID().equalsIgnoreCase(currentEbookId)) {
                        classStatus = latestClassStatus;
                        hideBroadCastView();
                        hideEpubBroadCastView();
                        showBroadcastedPDF(latestClassStatus);
                    } else {
                        if (isBroadcastedPDFViewOpen() || isManualPDFViewOpen()) {
                            HidePDFView();
                            showBroadcastedPDF(latestClassStatus);
                            broadcastedPdfView.setBroadcastedInfo(latestClassStatus);
                            classStatus = latestClassStatus;
                        } else {
                            showBroadcastedPDF(latestClassStatus);
                            broadcastedPdfView.setBroadcastedInfo(latestClassStatus);
                            classStatus = latestClassStatus;
                        }
                    }
                    hideBroadCastView();
                }
            }
        }
    }

    /**
     * Image or video, compared without case.
     */
    private boolean isMediaBroadcast(ClassStatus classStatus) {
        return (classStatus.getMediaType().equalsIgnoreCase("image") || classStatus.getMediaType().equalsIgnoreCase("video"));
    }

    /**
     * CurrentActionData holds the text "null" when there is no action; the media type is read only
     * otherwise.
     */
    private boolean isEBookBroadcasting(ClassStatus classStatus) {
        boolean isEbookBroadcast = false;
        if (classStatus != null && !(classStatus.CurrentActionData.equalsIgnoreCase("null"))) {
            isEbookBroadcast = classStatus.getMediaType().equalsIgnoreCase("ebook");
        }
        return isEbookBroadcast;
    }

    /**
     * The book type is read from the media URL's "|||"-separated fields, so
     * "x|||Title|||epub|||900|||10" counts as EPUB.
     */
    private boolean isEBookTypeEPUB(ClassStatus classStatus) {
        boolean isEbookTypeEPUB = false;
        if (classStatus != null && !(classStatus.CurrentActionData.equalsIgnoreCase("null"))) {
            isEbookTypeEPUB = classStatus.getMediaFullUrl().contains("|||epub");
        }
        return isEbookTypeEPUB;
    }

    private boolean isEBookTypePDF(ClassStatus classStatus) {
        boolean isEbookTypePDF = false;
        if (classStatus != null && !(classStatus.CurrentActionData.equalsIgnoreCase("null"))) {
            isEbookTypePDF = classStatus.getMediaFullUrl().contains("|||pdf");
        }
        return isEbookTypePDF;
    }

    /**
     * Action codes are compared without case: S or PS is a survey, B or PB a broadcast, BZ a buzz,
     * AP a poll and AA an assignment broadcast.
     */
    private boolean isSurvey(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("S") || classStatus.CurrentAction.equalsIgnoreCase("PS");
    }

    private boolean isBroadcast(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("B") || classStatus.CurrentAction.equalsIgnoreCase("PB");
    }

    private boolean isBuzz(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("BZ");
    }

    private boolean isPoll(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("AP");
    }

    private boolean isAssignmentBroadcast(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("AA");
    }

    /**
     * Builds the main web view, fills containerLayout with it and exposes a JavascriptBridge under
     * the name NativeBridge, through which pages reach HandleJSCall.
     */
    private void CreateWebView() {
        webViewMainView = new ILITWebview(this);
        mainWebView = webViewMainView.getWebView();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainWebView.setLayoutParams(param);
        containerLayout.addView(mainWebView);
        webViewMainView.addJavascriptInterface(new JavascriptBridge(jsHandler), "NativeBridge");
        webView = webViewMainView;
    }

    /**
     * The overlay gets its own bridge on the same handler, so calls from either page end in
     * HandleJSCall.
     */
    private void CreateWebViewIFrame() {
        webViewIFrame = new ILITWebview(this);
        mainWebViewIframe = webViewIFrame.getWebView();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainWebViewIframe.setLayoutParams(param);
        containerLayout.addView(mainWebViewIframe);
        webViewIFrame.addJavascriptInterface(new JavascriptBridge(jsHandler), "NativeBridge");
        webViewIFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the classStatus field, not latestClassStatus, so callers must update that field first.
     */
    protected void doClassStatusJob() {
        ILITUtility.log("ILITStudentActivity", "doClassStatusJob : ");
        if (classStatus != null && !classStatus.CurrentAction.equalsIgnoreCase("null")) {
            ShowQuestionView();
        } else {
            hideQuestionView();
        }
    }

    /**
     * Shows a buzz once per buzz id. The id is saved before the dialog shows, so later polls with
     * the same id skip it; the dialog cannot be cancelled and reports its closing through
     * onBuzzHide.
     */
    protected void doBuzz() throws JSONException {
        ILITUtility.log("ILITStudentActivity", "doClassStatusJob : ");
        if (classStatus != null && !classStatus.CurrentAction.equalsIgnoreCase("null")) {
            Buzz buzz = setBuzz(classStatus);

            if (buzz != null && !ILITUtility.ReadPrference(myApp, "BUZZ").equals(buzz.buzzId)) {
                ILITUtility.SavePrference(myApp, "BUZZ", buzz.buzzId);
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }
                buzzdialog = new BuzzAlert(this, R.style.CustomDialogWhiteError, buzz, this);
                buzzdialog.setCanceledOnTouchOutside(false);
                buzzdialog.setCancelable(false);
                buzzdialog.show();
            }
        }
    }

    /**
     * Also overwrites classStatus. The QuestionInfo field inside CurrentActionData is URL-encoded
     * JSON, decoded before Buzz parses it.
     */
    public Buzz setBuzz(ClassStatus classStatus) throws JSONException {
        this.classStatus = classStatus;
        JSONObject jobj = new JSONObject(classStatus.CurrentActionData);
        JSONObject jsonObject = new JSONObject(URLDecoder.decode(jobj.getString("QuestionInfo")));
        return Buzz.parseJson(myApp, jsonObject);
    }

    /**
     * Hands the status to the quiz view and raises it; a JSONException from setQuestion is printed
     * and the view is not shown.
     */
    public void ShowQuestionView() {
        ILITUtility.log("ILITStudentActivity", "doClassStatusJob CurrentAction: " + classStatus.CurrentAction);
        if (classStatus.CurrentAction.equalsIgnoreCase("null")) {
            studentQuizView.setVisibility(View.INVISIBLE);
        } else {
            try {
                studentQuizView.setQuestion(classStatus);
                studentQuizView.setVisibility(View.VISIBLE);
                studentQuizView.bringToFront();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideQuestionView() {
        if (studentQuizView != null) {
            studentQuizView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the loaded flag so the next media broadcast waits for its page to load before
     * receiving status.
     */
    public void hideBroadCastView() {
        if (mediaBroadCastView != null) {
            mediaBroadCastView.hide();
            isBroadcastWebViewLoaded = false;
        }
    }

    /**
     * currentEbookId is cleared only for a broadcast ebook, so a book the student opened stays
     * current.
     */
    public void hideEpubBroadCastView() {
        if (epubBroadcastView != null) {
            epubBroadcastView.hide();
            isBroadcastWebViewLoaded = false;
        }
        prevMediaId = "";
        if (isEbookBroadcast) {
            currentEbookId = "";
        }
    }

    /**
     * Acts only while a PDF broadcast is flagged; a manual PDF alone is left open.
     */
    public void HidePDFView() {
        if (isPDFBroadcast) {
            if (pdfView != null && pdfView.isShown()) {
                pdfView.hide();
            }

            if (broadcastedPdfView != null && broadcastedPdfView.isShown()) {
                broadcastedPdfView.hide();
            }

            // ebookpdf is dropped only when it is the book just broadcast.
            if (ebookpdf != null && (ebookpdf.ebookID.equals(prevMediaId))) {
                ebookpdf = null;
            }
            prevMediaId = "";
            currentEbookId = "";
            isEbookBroadcast = false;
        }
    }

    public void hideAssignmentBroadCastView() {
        if (assignmentBroadcastView != null) {
            assignmentBroadcastView.hide();
        }
    }

    /**
     * Opens a broadcast EPUB from the local ebookplayer folder and clears isPDFBroadcast, so
     * HidePDFView stops acting for the earlier PDF.
     */
    private void showBroadcastedEPUB(String mediaUrl) {
        isPDFBroadcast = false;
        if (epubBroadcastView != null) {
            epubBroadcastView.setVisibility(View.VISIBLE);
            epubBroadcastView.bringToFront();
            itemLaunchTime = System.currentTimeMillis();
            String bookPath = "file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/ebookplayer/" + mediaUrl;
            epubBroadcastView.loadURL(bookPath);
            ILITUtility.log("ILITStudentActivity", "BOOK PATH " + bookPath);
        }
    }

    /**
     * The assignment URL is relative to the local app folder.
     */
    private void showBroadcastedAssignment(String mediaUrl) {
        if (assignmentBroadcastView != null) {
            assignmentBroadcastView.setVisibility(View.VISIBLE);
            assignmentBroadcastView.bringToFront();
            itemLaunchTime = System.currentTimeMillis();
            assignmentBroadcastView.loadURL("file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/" + mediaUrl);
            ILITUtility.log("ILITStudentActivity", "Assignment PATH file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/" + mediaUrl);
        }
    }

    /**
     * JavaScript-facing bridge. Calls arrive on a WebView binder thread, so each payload is
     * forwarded to the handler as a SUCESS_MESSAGE rather than handled here.
     */
    final class JavascriptBridge {

        Handler jsHandler;

        public JavascriptBridge(Handler handler) {
            jsHandler = handler;
        }


        @JavascriptInterface
        public String call(String func, String jsonStr, Object callback) {
            ILITUtility.log("ILITStudentActivity", "call=> " + jsonStr);
            try {
                Message msg = new Message();
                msg.obj = jsonStr;
                msg.what = CommonResponseCode.SUCESS_MESSAGE;
                jsHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    private void showBroadcastedPDF(ClassStatus broadcastedClassStatus) {

        ILITUtility.log("ILITStudentActivity", "showBroadcastedPDf : ");

        // Set first so launchEbook, called after a download, opens the broadcast view rather than
        // the manual one.
        isPDFBroadcast = true;
        frontdownloadtime = System.currentTimeMillis();
        if (!broadcastedClassStatus.getMediaFullUrl().equalsIgnoreCase("")) {
            // The media URL holds "|||"-separated fields: name, type, word count and, last, the page count
            String[] splitarray = (broadcastedClassStatus.getMediaFullUrl() + " ").split("\\|\\|\\|");
            broadcastedClassStatus.getMediaID();
            currentEbookType = splitarray[2];
            currentEbookName = splitarray[1];
            wordCount = Integer.parseInt(splitarray[3]);
            if (!splitarray[splitarray.length - 1].equalsIgnoreCase(" "))
                currentEbookNumPage = Integer.parseInt(splitarray[splitarray.length - 1].trim());
        }
        // The book is already open in the manual view or is current, so only the id and flag are
        // updated and nothing is reopened.
        if (broadcastedClassStatus.getMediaID().equalsIgnoreCase(pdfView.getMediaID()) || broadcastedClassStatus.getMediaID().equalsIgnoreCase(currentEbookId)) {
            currentEbookId = broadcastedClassStatus.getMediaID();
            isPDFBroadcast = true;
        } else {
            // Local content opens at once; otherwise the download chain ends in launchEbook, which
            // sees isPDFBroadcast and opens the broadcast view.
            if (isEBookContentExists(broadcastedClassStatus.getMediaID())) {
                currentEbookId = broadcastedClassStatus.getMediaID();
                openBroadcastedPDF(broadcastedClassStatus.getMediaID());
            } else {
                itemLaunchTime = System.currentTimeMillis();
                showProgressDialog();
                currentEbookId = broadcastedClassStatus.getMediaID();
                getEbookContentOnDevice();
            }
        }
        // Both PDF views are told the broadcast started, whichever of them is showing.
        if (pdfView != null)
            pdfView.onBroadcastStart();
        if (broadcastedPdfView != null)
            broadcastedPdfView.onBroadcastStart();
    }

    /**
     * The EPUB and assignment broadcast views count as open while VISIBLE; the two PDF views use
     * their own open flag, set when a document attaches and cleared in onPDFHide.
     */
    private boolean isBroadCastViewOpen() {
        return (epubBroadcastView.getVisibility() == View.VISIBLE);
    }

    private boolean isBroadcastedPDFViewOpen() {
        return broadcastedPdfView.isOpen();
    }

    private boolean isManualPDFViewOpen() {
        return pdfView.isOpen();
    }

    private boolean isAssignmentBroadCastOpen() {
        return (assignmentBroadcastView.getVisibility() == View.VISIBLE);
    }


    /**
     * Every bridge message must carry a "method" key; on a parse error the call is only logged and
     * the page gets no callback.
     */
    private void ParseJsonParameter(String json) {

        try {
            JSONObject jsonObj = new JSONObject(json);
            String method = jsonObj.getString("method");
            ILITUtility.log("ILITStudentActivity", "ParseJsonParameter method " + method);
            HandleJSCall(method, jsonObj);
        } catch (JSONException e) {
            ILITUtility.log("ILITStudentActivity", "ParseJsonParameter JSONException " + e);
        } catch (Exception e) {
            ILITUtility.log("ILITStudentActivity", "ParseJsonParameter Exception " + e);
        }

    }
    /**
     * Current book metadata. wordCount and currentEbookNumPage feed the reading estimate in
     * onPDFHide, and currentEbookName titles the PDF view.
     */
    private String currentEbookName = null;
    private String currentEbookType = null;
    private int currentEbookNumPage = 0;
    private int wordCount = 0;
    /**
     * Start of a foreground content download or open, logged as the start of FGDownload.
     */
    private long frontdownloadtime = 0;
	private boolean isManualPDF = false;

	private boolean assignmentSlidesRequested;

	/**
	 * Set while an attempt request is open; further attempt and current-book requests return at
	 * once until sendGetAttemptDataForGradeableItemCallback clears it.
	 */
	private boolean isAttemptPending;

	/**
	 * Set only by onNetworkStateChanges, so it is false until the network receiver first reports.
	 */
	private boolean isOnline;

	/**
	 * Set and cleared by OnDemandHandler; GetAssignmentTOCInfo cancels the download or unzip while
	 * they are true.
	 */
	private boolean isDownloading = false, isExtracting = false;
	public String currentItemId = "";
	boolean assignmenthit = false;
	/**
	 * The on-demand download started last, kept so it can be cancelled.
	 */
	public AsyncTask currentdownloader = null;
	protected ILITOnDemandUnzip unzipTask;

	private String contextReferal = null, lexileLevel = null;

	private Converter convert;

	/**
	 * Library view name reported by the page, sent back in GetLibraryInfo.
	 */
	private String LastView = "";
	long tabstartDateTime;
	Recorder recorder = null;
	String filepath = "";

	private String audioFileName;

	PlayAudio playAudio;

	/**
	 * Static, set by the sync callbacks; while true the assignment list is served from the
	 * database instead of the server.
	 */
	private static boolean isSyncInProgress = false;

	protected String attemptIDs;

	/**
	 * MaxRevisionNumber from the latest gradebook reply; GetGradebookAttemptDataForStudApp serves
	 * the cache when the stored revision equals it.
	 */
	protected String MaxRevisionID;

	/**
	 * One field shared by every setProcessPKT request, so a later request changes which callback
	 * an earlier pending paragraph reply uses.
	 */
	private String callbackName;

	/**
	 * Snapshot of the manually opened PDF so it can be reopened after a broadcast.
	 */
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

	/**
	 * Canonical paths resolve ".." and links before the test. Base /lib with file /lib/b/../../etc
	 * resolves to /etc and fails; /library2/x fails too, because the prefix is /lib/. An
	 * IOException also returns false.
	 */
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

	/**
	 * One branch per method name, compared without case; an unknown name does nothing. Most
	 * branches send a request and reply from DoWork.PostdoWork by loading a javascript: callback
	 * URL.
	 */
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
				 // Stored in the field that the paragraph feedback reply reads when it arrives.
				 callbackName = jsonObj.has("callbackName") ? jsonObj.getString("callbackName") : "";
				// Without paragraphType the request is sent as an introduction paragraph.
				String paragraphType = jsonObj.has("paragraphType") ? jsonObj.getString("paragraphType") : "introduction"; 
				
				//call essay feedback request
				if(type.equalsIgnoreCase("essayFeedback")){
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
				
					callWebAPI.GetEssayFeedbackRequest(this, new DoWork() {
						
						@Override
						public void PostdoWork(Object obj) {
							
							try {
								// Single quotes become &#39; and escaped double quotes become
								// &#34;, so the JSON fits a single-quoted JS literal; it's and
								// \"x\" become it&#39;s and &#34;x&#34;.
								JSONObject job = new JSONObject((String) obj);
								if(webView != null)
									webView.loadUrl("javascript:essayPKTCallback('"
											+ job.toString().replace("'", "&#39;").replace("\\\"", "&#34;") + "')");
							} catch (JSONException e) {
								// A reply that is not JSON is passed to the page unchanged.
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
													// Paragraph feedback goes to essayPKTCallback or
													// paragraphPKTCallback according to callbackName;
													// any other name gets no callback.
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
				// Denied when there is no recorder or the recorder finds no microphone.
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
			
			// getString throws when assignmentId or questionId is missing, which ends the call in
			// ParseJsonParameter.
			String assignmentID = jsonObj.getString("assignmentId");
			String questionID = jsonObj.getString("questionId");
			String action = jsonObj.has("action") ? jsonObj.getString("action") : "Stop";
			
			String itemID = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(assignmentID);
			
			// Named class_user_item_question.wav with the service item id, so class C1, user U2,
			// item I3, question Q4 give C1_U2_I3_Q4.wav.
			audioFileName = myApp.appConstants.selectedClass.getClassID()+"_"+myApp.appConstants.lmgperson.getUserID()+"_"+itemID+"_"+questionID+".wav";
			
			//Start recording
			if(action.equalsIgnoreCase("Start")){
				// A new recorder is built only when none is recording; its finish event reports
				// status and recorded duration through RecordStopAudioCallback.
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
					// Any action other than Start, including a missing one, stops recording.
					recorder.stopRecording();	
			}
			
		}
		//Play/Pause Audio
		else if(strJSFunction.equalsIgnoreCase("PlayPauseAudio")){
			
			// Each player event reports playingStatus start, paused or finished through
			// PlayPauseAudioCallback; one JSON object is reused, so the key is overwritten each
			// time.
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
			// Without an action the call is treated as Pause.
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
				// Uploads the local recording under the file name from the last RecordStopAudio
				// call.
				callWebAPI.SaveAudio(this, new DoWork() {
					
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
			
			// Missing fields are sent as empty strings.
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
							
							// Backslashes are doubled before quotes become &#39;, so the reply
							// fits a single-quoted literal.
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
			
			// Offline the cached response is sent; with no cached response the page gets no
			// callback.
			if(!isOnline){//offline mode
				
				String response = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("GetClassSettings", myApp.appConstants.selectedClass.getClassID());
				if (response != null) {
					webView.loadUrl("javascript:GetClassSettingsCallback('"+ response + "')");
				}
				
			}else{//online mode
			try{
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetClassSettings(this, new DoWork() {
					
					@Override
					public void PostdoWork(Object obj) {
						if (obj == null) {
							return;
						}
						// The reply goes to the assignment broadcast view while it is open, and is
						// cached for offline use.
						if(isAssignmentBroadCastOpen()){
							assignmentBroadcastView.loadURL("javascript:GetClassSettingsCallback('" + obj.toString()+"')");
						}else{
							webView.loadUrl("javascript:GetClassSettingsCallback('" + obj.toString()+"')");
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

			// The overlay becomes webView, so later callbacks go to it; pageUrl is relative to the
			// local app folder.
			webViewMainView.setVisibility(View.INVISIBLE);
			webViewIFrame.setVisibility(View.VISIBLE);
			webView = webViewIFrame;
			String pageUrl = jsonObj.getString("pageUrl");
			webView.loadUrl("file:///"+ myApp.appConstants.location+ "/" + myApp.appConstants.app + "/"+ pageUrl);

		} 
		//CloseWebView
		else if (strJSFunction.equalsIgnoreCase("CloseWebView")) {

			// The overlay is blanked only when it is in front, then the main view takes over
			// again.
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
			// Assignment opening is logged only after the tab was tapped, and the flag is cleared
			// so a reload does not log it again.
			if (type.equalsIgnoreCase("Assignment") && assignmenthit) {
				ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
				assignmenthit = false;
				ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.AssignmentTabOpened, "", "", tabstartDateTime,endDateTime,ILITEventLogger.LOGType.LRS);
				setGoogleAnalyticsEvent("S-ATO", "");
				
				// Products whose code starts with ilit20, in any case, also check and assign
				// gradeable items.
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

				// ItemLaunched spans from itemLaunchTime to the page's load report.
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

			// Values are stored per grade under key + "_" + GradeCode, so key theme in grade G3
			// uses theme_G3; SaveData writes the same key.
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

			// On any failure a fixed Record Not Found error is sent, still with Status 200 and
			// null content.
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
				// Boolean.valueOf is true only for "true" in any case, so any other text shows the
				// bar.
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

				// Missing bookid or pageid throws JSONException, caught below with no callback.
				String bookId = jsonObj.getString("bookid");
				String pageId = jsonObj.getString("pageid");

				String filePath = myApp.appConstants.location + "/"
						+ myApp.appConstants.productLibraryFolderPath + "/"
						+ bookId + "/" + pageId;

				// The file must stay under the library folder; outside it the page gets empty
				// content. Lines are joined without separators.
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

			// No reply is sent while grade info is missing.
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
			// Starts the timing of the library tab for its open log.
			tabstartDateTime = System.currentTimeMillis();

			ILITUtility.log("ILITStudentActivity", "libraryInfo : " + libraryInfo);
			if (webView != null)
				webView.loadUrl("javascript:GetLibraryInfoCallback('"
						+ libraryInfo + "')");

			String bottomBarVisiblityFlag = ILITUtility.ReadPrference((ILITStudentApplication) getApplication(),"BOTTOM_BAR_VISIBILITY");
			// GetEbookInfo sets this preference to false while a book opens; the next library info
			// request shows the bar again and resets it.
			if (bottomBarVisiblityFlag.equalsIgnoreCase("false")) {
				showHideBottomBar(true);
				ILITUtility.SavePrference(getApplication(), "BOTTOM_BAR_VISIBILITY", "true");
			}

		} 
		//GetEbookInfo
		else if (strJSFunction.equalsIgnoreCase("GetEbookInfo")) {

			// Both flags are cleared so launchEbook sends the book to the web page.
			isPDF = false;
			isPDFBroadcast = false;

			currentEbookId = jsonObj.getString("bookId");
			isEbookBroadcast = jsonObj.getBoolean("isBroadCast");

			frontdownloadtime = System.currentTimeMillis();

			// An empty book id stops here, after the flags and broadcast state were already
			// updated.
			if (currentEbookId.trim().length() == 0)
				return;

			ILITUtility.SavePrference(getApplication(),"BOTTOM_BAR_VISIBILITY", "false");

			// A broadcast ebook keeps the bottom bar.
			if (!isEbookBroadcast) {
				showHideBottomBar(false);
			}

			// Downloaded content launches now; otherwise the download chain ends in
			// launchEbook(true) through OnDemandHandler.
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
			// getInt throws when WordCount or BookNumPage is missing, which ends the request
			// before the PDF opens.
			wordCount = jsonObj.getInt("WordCount");
			currentEbookNumPage = jsonObj.getInt("BookNumPage");
			isPDFBroadcast = false;

			lexileLevel = jsonObj.has("bookLexileLevel") ? jsonObj.getString("bookLexileLevel") : "";
			contextReferal = jsonObj.has("context") ? jsonObj.getString("context") : null;

			isManualPDF = true;

			// Kept so the book can be reopened if a broadcast closes it.
			ebookpdf = new EbookData(currentEbookId,currentEbookName,currentEbookType,wordCount,currentEbookNumPage);

			frontdownloadtime = System.currentTimeMillis();

			// The view is shown before opening or downloading, so the progress dialog appears over
			// it.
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
	
			
			// Ignored while an attempt request is pending.
			if(isAttemptPending) return;
			
			// Offline mode without network answers from the cache; with nothing cached the page
			// gets a 200 reply whose Content is null.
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
			
			callWebAPI.GetCurrentBookForStudent(this,new DoWork() {
			
						@Override
						public void PostdoWork(Object obj) {
				
						try {
							JSONObject job = new JSONObject((String) obj);
							ILITUtility.log("ILITStudentActivity", "GetCurrentBookResponse : "+ obj.toString());
							String cmsContent = null;
							if(webView != null && job != null) {
							// Service item ids are turned into CMS ids and single quotes into
							// &#39; before the offline flags are added.
							cmsContent = convert.convertGradeBookToCMSItemID(job.toString().replace("'", "&#39;"));
							String readingDetails = getCurrentBookForStudentData(cmsContent);
							webView.loadUrl("javascript:GetCurrentBookForStudentCallback('"+ readingDetails + "')");
								
							}
							
							// The converted response is cached so the offline branch can answer
							// next time.
							DBHelper.getInstance(myApp,getApplicationContext()).insertorupdateOfflineServiceData(myApp.appConstants.selectedClass.getClassID(),myApp.appConstants.lmgperson.getUserID(), "GetCurrentBookForStudent", cmsContent);
							
							
							} catch (Exception e) { }
						}
					},myApp.token.TokenID,myApp.appConstants.lmgperson.getUserID(),myApp.appConstants.selectedClass.getClassID());
			}
			} 
		//GetLibraryProgressSummary
		else if (strJSFunction.equalsIgnoreCase("GetLibraryProgressSummary")) {
			
			
			CallWebAPI callWebAPI = new CallWebAPI(myApp);

			callWebAPI.GetLibraryProgressSummary(this,new DoWork() {
				
						@Override
						public void PostdoWork(Object obj) {
							try {
								JSONObject job = new JSONObject((String) obj);
							    ILITUtility.log("ILITStudentActivity", "GetLibraryProgressSummary : "+ obj.toString());
							    
								if(webView != null && job != null) {
									
								String response = convert.convertBookItemIDS(job.toString());
								// Each escaped quote \" becomes \\" so that, once the
								// single-quoted literal is read, the JSON still holds \" and stays
								// valid.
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

			// A running on-demand download or unzip is cancelled when the assignment list is
			// requested, so leaving the slides stops fetching their content.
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
			
			// Set by GetAssignmentSlidesInfo: the first list request after slides opened reloads
			// the assignment page instead of answering, and clearing the flag lets the next
			// request through.
			if(assignmentSlidesRequested){
				
				assignmentSlidesRequested = false;
				webView.loadUrl(assignmentURL);
				bottomBarContainer.setVisibility(View.VISIBLE); 
				
			}else{
			
			try{
				// offline or sync in progress: no server request
				if((myApp.isOfflineMode && !isOnline) || isSyncInProgress){ 
					 sendAssignmentListCallbackToHtml();
				} else {
					CallWebAPI callWebAPI = new CallWebAPI(myApp);

					// Online, the gradebook is fetched, its IAIDs joined as A1,A2,A3, their
					// attempt data fetched and stored, and only then is the list sent.
					callWebAPI.GetGradebookForStudent(this,new DoWork() {
								@Override
								public void PostdoWork(Object obj) {
									attemptIDs = "";
									try {
										JSONObject jobj = new JSONObject((String) obj);
										MaxRevisionID = null;
										// MaxRevisionNumber is read before the status check; a
										// reply without Content throws into the catch, attemptIDs
										// stays empty, and the list is sent from the database.
										MaxRevisionID = jobj.getJSONObject("Content").getString("MaxRevisionNumber");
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

										callWebAPI.GetGradebookAttemptDataForStudApp(ILITStudentActivity.this,new DoWork() {
											@Override
											public void PostdoWork(Object obj) {
												try {
													JSONObject jobj = new JSONObject((String) obj);
													if(jobj.getInt("Status")==200){
														JSONArray jarr = jobj.getJSONArray("Content");
														try {
															JSONArray itemIdWithRevisions = DBHelper.getInstance(myApp,getApplicationContext()).getAllAttemptedIDWithARID("IAID,ARID");
															// When no attempts are stored yet, the cache
															// timestamp is recorded before the first insert.
															if(itemIdWithRevisions.length() == 0) {
																DBHelper.getInstance(myApp,getApplicationContext()).updateCacheTimeStampInCacheStatus(""+System.currentTimeMillis());																
															}
															DBHelper.getInstance(myApp,getApplicationContext()).insertUserAttempt(jarr,MaxRevisionID);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
														sendAssignmentListCallbackToHtml();																	
														// The revision is stored after the list is sent;
														// later attempt-data requests compare with it.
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
				showAlert(e.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
			}
		}}
		//GetAssignmentSlidesInfo
		else if (strJSFunction.equalsIgnoreCase("GetAssignmentSlidesInfo")) 
		{

		try{
		// Set before anything else so the next assignment list request reloads the page.
		assignmentSlidesRequested = true;
		String itemId = jsonObj.getString("itemId");
		String itemType = jsonObj.getString("itemType");
		
		currentItemId = null;
		currentItemId = itemId;
		
		if(itemType.equalsIgnoreCase("assignment") || 
				itemType.equalsIgnoreCase("assessment"))
		{
			// A running download for another item is cancelled before this item starts.
			if(currentdownloader != null 
			   && currentdownloader.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				
				currentdownloader.cancel(true);
				currentdownloader=null;
			}
			
			
			// && binds before ||: the bar hides when offline, or when a status is known and is not
			// an assignment broadcast. Online with no status yet, it stays.
			if(latestClassStatus != null 
				&& !latestClassStatus.CurrentAction.equalsIgnoreCase("AA") 
				|| !isOnline)
				bottomBarContainer.setVisibility(View.GONE); 
			
			frontdownloadtime = System.currentTimeMillis();
			
			// With all content present the launch packet is sent now; otherwise the chain JSON,
			// image, video, audio runs and the audio unzip sends it.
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
		
		// A missing itemId or itemType reloads the assignment page unless the assignment broadcast
		// view is open.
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
		// Any other failure, such as missing content values in the database, shows the no-content
		// alert.
		ex.printStackTrace();
		
		if(isAssignmentBroadCastOpen())
		{
			String message = getResources().getString(R.string.alert_nocontent_db);
			showAlert(message, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE,this);
		}
		else
		{
			String message = getResources().getString(R.string.alert_nocontent_db);
			if(webView != null)
			{
				showAlert(message, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE,this);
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
			if(isAttemptPending) return;
			
				itemAttemptId = jsonObj.getString("itemAttemptId");
				if(jsonObj.has("itemId")){
					assignmentID = jsonObj.getString("itemId");
				}
				else{
					assignmentID = "";
				}
				// Cleared in the finally of sendGetAttemptDataForGradeableItemCallback.
				isAttemptPending = true;
				
				// The latest local save is reshaped into the server reply format and stored as the
				// cached attempt, so a reopen sees unsynced work.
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
					
					// A summary equal to %7B%7D is sent as an empty string.
					dict.put("StudentAttemptSummary", attemptDataObj.getString("StudentAttemptSummary").equalsIgnoreCase("%7B%7D") ? "" : attemptDataObj.getString("StudentAttemptSummary"));
					
					dict.put("ItemAttemptID", attemptDataObj.has("itemAttemptId") ? attemptDataObj.getString("itemAttemptId") : "");
					
					dict.put("PKTOralFluencyScore", attemptDataObj.getString("oralFluencyData").equalsIgnoreCase("") ? JSONObject.NULL : attemptDataObj.getString("oralFluencyData"));
					
					// itemComplete "1" becomes completed; any other value becomes in progress.
					dict.put("CompletionStatus", attemptDataObj.getString("itemComplete").equalsIgnoreCase("1") ? "completed" : "in progress");
					
					
					contentArray.put(dict);
					
					attemptDataDetails.put("Content", contentArray);
					
					DBHelper.getInstance(myApp,getApplicationContext()).updateSaveAttemptDetails(itemAttemptId,assignmentID,attemptDataDetails.toString());

				}
				String serviceData = DBHelper.getInstance(myApp,getApplicationContext()).getAttemptDetailsResponse("UAI_ATTEMPT_DETAILS", itemAttemptId);
				// Offline, the cached attempt is sent, even when there is none.
				if(!isOnline){
					sendGetAttemptDataForGradeableItemCallback(serviceData);
				}
				else
				{
					// Online, an item with unsynced local changes (flag not 1) is answered from
					// the cache, so the server copy does not overwrite that work.
					if(serviceData != null && !serviceData.equalsIgnoreCase("") && DBHelper.getInstance(myApp,getApplicationContext()).getIsSyncWithCloudinOfflineTable(assignmentID) != 1)
					{
							sendGetAttemptDataForGradeableItemCallback(serviceData);
							String isContentExists = DBHelper.getInstance(myApp,getApplicationContext()).getIsContentOffline(currentItemId);
							if(!isContentExists.equalsIgnoreCase("1")) {
							// Once the attempt is shown, the item's offline videos are fetched if
							// not all present.
							parseXMLandDownloadVideo();
							}						
					}
					else
					{
							CallWebAPI callWebAPI = new CallWebAPI(myApp);
							callWebAPI.GetAttemptDataForGradeableItem(this,new DoWork() {
									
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
				// The attempt is always saved locally first, whether or not the server call
				// follows.
				DBHelper.getInstance(myApp,getApplicationContext()).updateAttemptDetails(itemAttemptId, assignmentID, jsonObj.toString());
				// Offline, the item is marked unsynced (0) and the page gets a success reply built
				// here.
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
					// A missing itemComplete is sent as false, and isStudentScored below defaults
					// to 0.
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
				
					CallWebAPI callWebAPI = new CallWebAPI(myApp);
						callWebAPI.SaveAttemptDataForGradeableItem(this,new DoWork() {
									@Override
									public void PostdoWork(Object obj) {
									if(webView != null && obj != null) {
										try {
											// Once a reply arrives, the item is marked synced (1)
											// before the page is told.
											DBHelper.getInstance(myApp,getApplicationContext()).updateIsSyncWithCloudinOfflineTable(assignmentID,1);	
											JSONObject job = new JSONObject((String)obj);
											webView.loadUrl("javascript:SetAttemptDataCallback('"+ job.toString() + "')");	
										
										// Completion given as 1 or true triggers check and assign
										// of gradeable items.
										if(itemCompleted.equalsIgnoreCase("1") || itemCompleted.equalsIgnoreCase("true"))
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
					// An empty reference id is sent as empty; otherwise it is mapped to the
					// service id in the call below.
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

												// Single quotes become &#39; and the escapes \", \n
												// and \t get their backslash doubled, so a note
												// holding a line break still yields valid JSON after
												// the JS literal is read.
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
												// Also mirrored to the EPUB broadcast view while a
												// broadcast ebook is open there.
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
					showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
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
					showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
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
					showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				} catch (Exception eJson) {
					String alert_message = getString(R.string.alert_invalid_response);
					showAlert(alert_message, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				}
			}
		} 
		//SaveNote
		else if (strJSFunction.equalsIgnoreCase("SaveNote")) {
			try {

				String noteid;
				final String callerType;
				if(jsonObj.has("noteId")) {
					// The text null, like a missing key, means a new note with an empty id.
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
					showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				} catch (Exception eJson) {
					String alert_message = getString(R.string.alert_invalid_response);
					showAlert(alert_message, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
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

				showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
			}

		} 
		//GetGradebookAttemptDataForStudApp
		else if (strJSFunction.equalsIgnoreCase("GetGradebookAttemptDataForStudApp")) {
			// same revision as stored: answer from cache, otherwise check the given attempt IDs against the DB
			try {
				// MaxRevisionID comes from the last gradebook reply; when it equals the stored
				// revision the cache answers.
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

				showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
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
						showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					} catch (Exception eJson) {
						eJson.printStackTrace();
					}
				}
		} 
		//GetBroadcastInfo
		else if (strJSFunction.equalsIgnoreCase("GetBroadcastInfo")) {
			try {
				CallWebAPI callWebAPI = new CallWebAPI(myApp);
				callWebAPI.GetProjectionData(this, new DoWork() {

							@Override
							public void PostdoWork(Object obj) {
								if (webView != null && obj != null) {
									webView.loadUrl("javascript:GetBroadcastInfoCallback('"+ (String)obj + "')");
								}
							}
						});
			} catch (Exception e) {
				showAlert(e.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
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
				// The book id is prefixed with ProductGradeID, so PG1 and B7 give PG1_B7; an empty
				// id stays empty.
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
			
			// Saved locally first, marked as epub, under the attempt id class_user_serviceItem.
			String	itemID = getConcatenatedBookId(bookID);
			String totalNumberOfSecondsSpent = jsonObj.getString("totNumberOfSecondsSpent");		
			String bookLexileLevel = jsonObj.getString("bookLexileLevel");
			jsonObj.put("bookType", "epub");
			String serviceItemID = DBHelper.getInstance(myApp,getApplicationContext()).CMStoServItemID(itemID);
			String itemAttemptId = myApp.appConstants.selectedClass.getClassID()+"_"+myApp.appConstants.lmgperson.getUserID()+"_"+serviceItemID;
			DBHelper.getInstance(myApp,getApplicationContext()).updateAttemptDetails(itemAttemptId, itemID, jsonObj.toString());
			// Offline, the item is marked unsynced and the page gets a success reply built here.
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
			// The bar returns only when the book was not a broadcast.
			if(!isEbookBroadcast){
				showHideBottomBar(true);
			}
		} 
		//GetUnitWeekDetails 
		else if (strJSFunction.equalsIgnoreCase("GetUnitWeekDetails")) {
			String unitDetails;
			// Without a status, blank unit, week and lesson are sent.
			if(latestClassStatus != null ){
				unitDetails = ILITMessagePackets.getUnitDetailsPacket(myApp,latestClassStatus.getCurrentUnit(),latestClassStatus.getCurrentWeek(), latestClassStatus.getCurrentLessonID());	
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
				callWebAPI.GetScribbleData(this, new DoWork() {
					
					@Override
					public void PostdoWork(Object obj) {
						ILITUtility.log("ILITStudentActivity", "GetScribbleData Response => " + obj.toString());
							if(mediaBroadCastView != null) {
								try {
									// The reply is URL-encoded before going to the media broadcast
									// view.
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
			callWebAPI.GetIWTTotalWordCount(this, new DoWork() {
				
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
					// After each save the review badge is counted again.
					getLibraryProgressSummary();
				}},itemID			  ,
					jsonObj.getString("Rating"),
					jsonObj.getString("Comments"),
					jsonObj.getString("CSVFeedbackTags"));
		}
		else if (strJSFunction.equalsIgnoreCase("GetBookReviewFeedback")) {
			
			// CMS ids are mapped to service ids; ids without a mapping are skipped, so A,B with
			// mappings S1 and S2 give S1,S2.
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
						// ItemID values in the reply are mapped back to CMS ids before escaping.
						String response = convert.convertBookItemIDsToCMSItemIDs(obj.toString(), "ItemID");
						if (webView != null)
							webView.loadUrl("javascript:GetBookReviewFeedbackCallback('"+ escapeJsString(response) + "')");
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
							// Each reserved service id is mapped back to a CMS id.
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
			// Device local time, formatted as yyyy-MM-dd HH:mm:ss.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject obj = new JSONObject();
			obj.put("currentDeviceTimestamp", dateFormat.format(new Date()));
			webView.loadUrl("javascript:getCurrentDeviceTimestampCallback('"+obj.toString()+"')");
		}
		else if(strJSFunction.equalsIgnoreCase("GetAppProductDetailsInfo")) {
			
			JSONObject obj = new JSONObject();
			obj.put("productCode", myApp.appConstants.selectedClass.getProductCode().toLowerCase());
			obj.put("productType", "myeld");	
			
			// Environment letter D, Q or P from the configured API; anything else is S.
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
			JSONObject screenMetaDataObj = new JSONObject(latestClassStatus.getScreenMetaData());
			JSONObject outerScreenMetaDataObj = new JSONObject();
			outerScreenMetaDataObj.put("ScreenMetadata", screenMetaDataObj);
			JSONObject metadataObj = new JSONObject();
			metadataObj.put("Error", "null");
			metadataObj.put("Status", "200");
			metadataObj.put("Content", outerScreenMetaDataObj.toString());
			
			// Single quotes become &#39;, question marks &#63;, and escaped quotes get a doubled
			// backslash.
			String screenMetaDataResponse = metadataObj.toString().replace("'", "&#39;").replace("?","&#63;").replace("\\\"", "\\\\\"");
			ILITUtility.log("ScreenMetadata-->", screenMetaDataResponse);
			if (assignmentBroadcastView != null) {
				assignmentBroadcastView.loadURL("javascript:GetScreenMetaDataCallback('"+ screenMetaDataResponse + "')");
			}
		}
		else if(strJSFunction.equalsIgnoreCase("GetOfflineModeStatus")) {
			JSONObject obj = new JSONObject();
			// Both keys come from isOnline, with opposite values.
			obj.put("isOfflineMode", isOnline?"0":"1");
			obj.put("isOnline", isOnline ? "1" : "0");
			
			ILITUtility.log("GetOfflineModeStatus", obj.toString());
			webView.loadUrl("javascript:GetOfflineModeStatusCallback('"+ obj.toString() + "')");
		}
	
	}

	/**
	 * One open PDF at a time, shared by both PDF views; each open closes the previous document,
	 * and onPDFHide, clearViews and onDestroy close it as well.
	 */
	private ReaderController m_vPDF = null;
	private Document doc = null;
	private PDFFileStream stream = null;

	/**
	 * Adds the cloud sync and offline content flags of the current book and
	 * the RATA book to the given response.
	 *
	 * @param response
	 * @return jsonresponseString
	 */
	
	private String getCurrentBookForStudentData(String response) {
		JSONObject readingDetails = null;
		try {
			JSONObject jobj = new JSONObject(response);

			JSONObject content = jobj.getJSONObject("Content");

			String ratabook_ItemID = content.getString("Ratabook_ItemID");
			String mycurrent_book_item_Id = content
					.getString("mycurrent_book_item_Id");

			JSONObject contentDict = new JSONObject(content.toString());
			contentDict
					.put("Ratabook_SyncedWithCloud",
							DBHelper.getInstance(myApp,
									getApplicationContext())
									.getIsSyncWithCloudinOfflineTable(
											ratabook_ItemID));
			contentDict.put("MycurrentReading_SyncedWithCloud", DBHelper
					.getInstance(myApp, getApplicationContext())
					.getIsSyncWithCloudinOfflineTable(mycurrent_book_item_Id));

			JSONObject rataBookDetailsObj = DBHelper.getInstance(myApp,
					getApplicationContext())
					.getContentDownloadedDetailsFromPGI(ratabook_ItemID);
			JSONObject currentReadingDetailsObj = DBHelper.getInstance(myApp,
					getApplicationContext()).getContentDownloadedDetailsFromPGI(
					mycurrent_book_item_Id);

			// A book counts as offline only when both its JSON and image flags are 1. A missing
			// key throws, and the original response is returned.
			if (currentReadingDetailsObj.length() != 0
					&& currentReadingDetailsObj != null
					&& currentReadingDetailsObj.getInt("IS_JSON_DOWNLOADED") == 1
					&& currentReadingDetailsObj.getInt("IS_IMAGE_DOWNLOADED") == 1) {
				contentDict.put("MyCurrentBook_ContentOffline", 1);

			} else {
				contentDict.put("MyCurrentBook_ContentOffline", 0);
			}
			if (rataBookDetailsObj.length() != 0 && rataBookDetailsObj != null
					&& rataBookDetailsObj.getInt("IS_JSON_DOWNLOADED") == 1
					&& rataBookDetailsObj.getInt("IS_IMAGE_DOWNLOADED") == 1) {
				contentDict.put("Ratabook_ContentOffline", 1);

			} else {
				contentDict.put("Ratabook_ContentOffline", 0);
			}

			// A copy of the whole reply with the enriched Content replacing the old one.
			readingDetails = new JSONObject(jobj.toString());
			readingDetails.put("Content", contentDict);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing fails before readingDetails is assigned, the original response is returned.
		return readingDetails != null ? readingDetails.toString() : response;
	}

	/**
	 * This method is used for getting all book feedback
	 * 
	 */
	private void GetUserFeedbackforAllBooks() {
		new CallWebAPI(myApp).GetUserFeedbackforAllBooks(
				ILITStudentActivity.this, new DoWork() {
					@Override
					public void PostdoWork(Object obj) {
						if (webView != null) {
							// The result is escaped to sit inside the single quotes of the call.
							webView.loadUrl("javascript:GetUserFeedbackforAllBooksCallback('"
									+ escapeJsString(obj.toString()) + "')");
						}
					}
				});
	}


	/**
	 * Sends the cached library data stored for the key to the web view.
	 * @param keyID
	 */
	
	private void sendLibraryCacheDataToHTML(String keyID) {
		// Sends key_data of the cached row to the same callback as GetUserFeedbackforAllBooks;
		// with no row nothing is sent.
		JSONObject cacheData = DBHelper.getInstance(myApp,
				getApplicationContext()).getCacheGenDataForKeyID(keyID);
		if (cacheData != null) {
			try {
				String keydata = cacheData.getString("key_data");
				if (webView != null) {
					webView.loadUrl("javascript:GetUserFeedbackforAllBooksCallback('"
							+ escapeJsString(keydata) + "')");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * <!-- This API is used for enabling and disabling bottom tabs -->
	 * 
	 * @param isDisabled
	 */
	private void disableNativeBottomBar(boolean isDisabled) {
		for (int i = 0; i < bottomBarTabContainer.getChildCount(); i++) {
			View child = bottomBarTabContainer.getChildAt(i);
			child.setEnabled(!isDisabled);
		}
		// The review button lies outside the tab container, so it is set separately.
		if(bottomBarReview!=null){
			bottomBarReview.setEnabled(!isDisabled);
		}

	}


	/**
	 * <!--This method is used to launch the current ebook. An ebook is sent to
	 * the web view, a PDF is opened in the PDF view-->
	 * 
	 * @param isFirstLaunch
	 */
	
	private void launchEbook(boolean isFirstLaunch) {
		ILITUtility.log("ILITStudentActivity", "launchEbook : isPDF" + isPDF);
		// Only an EPUB reaches the web page; a PDF goes to one of the PDF views.
		if (!isPDF && !isPDFBroadcast) {
			if (!isFirstLaunch)
				itemLaunchTime = System.currentTimeMillis();
			String ebookInfo;
			JSONObject ebookInfoObj = null;
			// The packet carries unit, week and RATA book from the latest status, or blanks before
			// the first poll.
			if (latestClassStatus != null) {

				if (!latestClassStatus.getCurrentRATABookID().trim().equals("")) {
					ebookInfo = ILITMessagePackets.getEbookLauchPacket(myApp,
							currentEbookId, latestClassStatus.getCurrentUnit(),
							latestClassStatus.getCurrentWeek(),
							latestClassStatus.getCurrentRATABookID());
				} else {
					ebookInfo = ILITMessagePackets.getEbookLauchPacket(myApp,
							currentEbookId, latestClassStatus.getCurrentUnit(),
							latestClassStatus.getCurrentWeek(), "");
				}
			} else {
				ebookInfo = ILITMessagePackets.getEbookLauchPacket(myApp,
						currentEbookId, "", "", "");
			}

			try {
				ebookInfoObj = new JSONObject(ebookInfo);
				// isOffline is 1 while no network is reported.
				ebookInfoObj.put("isOffline", isOnline ? "0" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ILITUtility.log("ILITStudentActivity", "EbookInfoCallback : "
					+ ebookInfoObj.toString());

			if (webView != null) {
				webView.loadUrl("javascript:GetEbookInfoCallback('"
						+ ebookInfoObj.toString() + "')");

			}

			// Also sent to the EPUB broadcast view when a broadcast ebook is open there.
			if (isBroadCastViewOpen() && isEbookBroadcast) {
				epubBroadcastView.callbackWebView("javascript:GetEbookInfoCallback('"
						+ ebookInfoObj.toString() + "')");
			}
		} else {
			
			if (isPDFBroadcast) {
				openBroadcastedPDF(currentEbookId);
			} else {
				openManualPDF(currentEbookId);
			}
		}

	}

	

	/**
	 * This method is used to open a pdf book in the pdf view
	 * 
	 * @param bookID
	 */
	private void openManualPDF(String bookID) {
		Log.d("ILITStudentActivity", "openPDf : isPDFBroadcast=>" + isPDFBroadcast);
		// The progress dialog from the download path is closed first. The file is
		// library/bookID/bookID.pdf, so book B7 opens B7/B7.pdf.
		hideProgressDialog();
		String pdfPath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productLibraryFolderPath + "/" + bookID
				+ "/" + bookID + ".pdf";

		File pdfFile = new File(pdfPath);

		if (pdfFile.exists()) {
			// Any earlier document, reader and stream are closed, so only one PDF is open at a
			// time.
			if (m_vPDF != null) {
				m_vPDF.close();
				m_vPDF = null;
			}
			if (doc != null) {
				doc.Close();
				doc = null;
			}

			if (stream != null) {
				stream.close();
				stream = null;
			}

			if (doc == null)
				doc = new Document();
			if (stream == null)
				stream = new PDFFileStream(); // create pdf stream instance
			if (m_vPDF == null)
				m_vPDF = new ReaderController(this); // create pdf view instance

			ILITUtility.log("READER ACTIVITY:", "PDFFIEL NAME : " + pdfPath);

			stream.open(pdfPath); // open pdf file as stream
			int ret = doc.OpenStream(stream, null); // open document

			// Every non-zero result finishes the activity, and the view below is not opened.
			switch (ret) {
			case -1:
				finish();
				break;
			case -2:
				finish();
				break;
			case -3:
				finish();
				break;
			case -10:
				finish();
				break;
			case 0: // ok
				break;
			default:
				finish();
				break;
			}
			if (ret != 0)
				return;
			// The reader opens only after OpenStream returned 0.
			m_vPDF.open(doc); // open pdf view

			if (pdfView != null && m_vPDF != null) {
				pdfView.attachPDFView(m_vPDF, currentEbookName);
				pdfView.setOpen(true);
				pdfView.setVisibility(View.VISIBLE);
				pdfView.setMediaID(bookID);
			}

			// Set so progress saved when the PDF hides is keyed to this book.
			currentEbookId = bookID;

			ILITEventLogger
					.getInstance(myApp)
					.setSYSLRSLogPacket(
							VerbIDs.ItemLaunched,
							getConcatenatedBookId(bookID),
							"",itemLaunchTime,
							System.currentTimeMillis(), ILITEventLogger.LOGType.LRS);

			// Google Analytics || Book Content Screen view
			String label = "Book:-";
			try {
				String itemName = DBHelper.getInstance(myApp,
						getApplicationContext()).getPGIValue(
						"ITEM_DISPLAY_NAME",
						bookID,
						myApp.appConstants.gradeinfo.GradeCode,
						myApp.appConstants.selectedClass.getProductCode());
				label += itemName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			setGoogleAnalyticsForItemLaunch(label);
		} else {
			// pdf not found Message
			showAlert(getString(R.string.alert_msg_file_not_found),
					ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
		}
	}

	/**
	 * This method is used to open broadcasted pdf file that launched by teacher
	 * when broadcast started
	 * 
	 * @param bookID
	 */
	private void openBroadcastedPDF(String bookID) {
		Log.d("ILITStudentActivity", "openPDf : isPDFBroadcast=>" + isPDFBroadcast);
		hideProgressDialog();
		String pdfPath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productLibraryFolderPath + "/" + bookID
				+ "/" + bookID + ".pdf";

		File pdfFile = new File(pdfPath);

		if (pdfFile.exists()) {

			if (m_vPDF != null) {
				m_vPDF.close();
				m_vPDF = null;
			}
			if (doc != null) {
				doc.Close();
				doc = null;
			}

			if (stream != null) {
				stream.close();
				stream = null;
			}

			if (doc == null)
				doc = new Document();
			if (stream == null)
				stream = new PDFFileStream(); // create pdf stream instance
			if (m_vPDF == null)
				m_vPDF = new ReaderController(this); // create pdf view instance

			ILITUtility.log("READER ACTIVITY:", "PDFFIEL NAME : " + pdfPath);

			stream.open(pdfPath); // open pdf file as stream
			int ret = doc.OpenStream(stream, null); // open document

			switch (ret) {
			case -1:
				finish();
				break;
			case -2:
				finish();
				break;
			case -3:
				finish();
				break;
			case -10:
				finish();
				break;
			case 0: // ok
				break;
			default:
				finish();
				break;
			}
			if (ret != 0)
				return;
			m_vPDF.open(doc); // open pdf

			if (broadcastedPdfView != null && m_vPDF != null) {
				broadcastedPdfView.attachPDFView(m_vPDF, currentEbookName);
				broadcastedPdfView.setOpen(true);
				broadcastedPdfView.setVisibility(View.VISIBLE);
				broadcastedPdfView.setMediaID(bookID);

				// While broadcastOn is true the view is not raised over the others.
				if (!broadcastOn)
					broadcastedPdfView.bringToFront();
			}

			currentEbookId = bookID;
			
			ILITEventLogger
					.getInstance(myApp)
					.setSYSLRSLogPacket(
							VerbIDs.ItemLaunched,
							getConcatenatedBookId(bookID),
							"",itemLaunchTime,
							System.currentTimeMillis(), ILITEventLogger.LOGType.LRS);

			// Google Analytics || Book Content Screen view
			String label = "Book:-";
			try {
				String itemName = DBHelper.getInstance(myApp,
						getApplicationContext()).getPGIValue(
						"ITEM_DISPLAY_NAME",
						bookID,
						myApp.appConstants.gradeinfo.GradeCode,
						myApp.appConstants.selectedClass.getProductCode());
				label += itemName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			setGoogleAnalyticsForItemLaunch(label);
		} else {
			// pdf not found Message
			showAlert(getString(R.string.alert_msg_file_not_found),
					ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
		}
	}

	/**
	 * This method is used to download the script package of the current
	 * assignment, creating its folders first if needed
	 * 
	 */
	private void getAssignmentContentOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getAssignmentContentOnDevice : ");

		// Creates item folder and media subfolder under the assignment folder for the grade, then
		// downloads the item's _js.zip there, the first step of the chain driven by
		// OnDemandHandler.
		String assgnDir = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId;
		File assgn = new File(assgnDir);

		if (!assgn.isDirectory()) {
			ILITUtility.log("ILITStudentActivity", "Making FOLDER: " + assgnDir);
			assgn.mkdirs();

			// Create Media Dir
			makeDir("/media", assgnDir);
		}

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_js.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId;

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				ILITOnDemandDownload.CONTENT_TYPE_JSON, ILITStudentActivity.this);
		// Kept so GetAssignmentSlidesInfo can cancel it.
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

	private void makeDir(String subDir, String loc) {
		File folder = new File(loc + subDir);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
	}

	/**
	 * This method return true, if ebook content (json and images) for particular
	 * ebook are already downloaded on device.
	 * 
	 * @param bookID
	 * @return boolean
	 */
	private boolean isEBookContentExists(String bookID) {
		// True only when the book folder exists and both its JSON and image flags are 1 in the
		// database.
		boolean isavailable = false;

		String IS_JSON_DOWNLOADED = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue(
				"IS_JSON_DOWNLOADED",
				bookID,
				myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		String IS_IMAGE_DOWNLOADED = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue(
				"IS_IMAGE_DOWNLOADED",
				bookID,
				myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productLibraryFolderPath + "/" + bookID;

		File f = new File(filePath);
		if (f.isDirectory()) {
			if (f.exists() && IS_JSON_DOWNLOADED.equals("1")
					&& IS_IMAGE_DOWNLOADED.equals("1")) {
				isavailable = true;
			}
		}
		return isavailable;
	}

	/**
	 * This method return true, if assignment content for particular assignment
	 * are already downloaded on device.
	 * 
	 * @return boolean
	 */
	private boolean isAssignmentContentExists() {
		String valJson = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue("IS_JSON_DOWNLOADED",
				currentItemId, myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		String valImage = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue("IS_IMAGE_DOWNLOADED",
				currentItemId, myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		// video download state is not checked
		String valVideo = "1";

		String valAudio = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue("IS_AUDIO_DOWNLOADED",
				currentItemId, myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		return (valJson.equals("1") && valImage.equals("1")
				&& valAudio.equals("1") && valVideo.equals("1"));

	}

	/**
	 * This method is used to download the image media of the current
	 * assignment
	 * 
	 */
	private void getMediaOnDevice() {
		// Second step: the image zip goes into the item's media folder; OnDemandHandler unzips it
		// and starts the video step.
		ILITUtility.log("ILITStudentActivity", "getLessonMediaOnDevice : ");

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_image.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "/media";

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				ILITOnDemandDownload.CONTENT_TYPE_MEDIA, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

	/**
	 * This method is used to download lesson audio
	 * 
	 */
	private void getAudioOnDevice() {
		// Fourth step: the audio zip; its unzip sends the launch packet.
		ILITUtility.log("ILITStudentActivity", "getLessonAudioOnDevice : ");

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_audio.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "/media";

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				ILITOnDemandDownload.CONTENT_TYPE_AUDIO, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

	/**
	 * This method is used to download lesson video
	 * 
	 */
	private void getVideoOnDevice() {
		// Third step: the video zip; its unzip starts the audio step.
		ILITUtility.log("ILITStudentActivity", "getVideoOnDevice : ");

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_video.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "/media";

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				ILITOnDemandDownload.CONTENT_TYPE_VIDEO, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}
	/**
	 * One dialog reused by every showAlert call.
	 */
	ILITCustomDialogError alertDialog;
    
	/**
	 * onDestroy's release of the PDF and app constants runs only while this is non-null.
	 */
	private Thread retryThread;
	private BroadcastReceiver networkReceiver;
	
	private Dialog progressDialog;
	
	private IntentFilter intentFilter;
	
	protected AsyncTask<String, String, String> unzipTaskBackGround;
	
	private AsyncTask<String, String, String> downloadTaskBackground;
	StateObject stateObject;
	
	/**
	 * Set by onStop and cleared by onResume; pauseService stops polling when it is true and
	 * schedules it otherwise.
	 */
	private boolean isPaused=false;
	/**
	 * Set while a class switch loads; onResume then leaves polling stopped.
	 */
	private boolean isSwitchClassDownloadInProcess;
	
	
	/**
	 * Creates the book folder and media subfolder if needed, then downloads the book's _js.zip;
	 * OnDemandHandler unzips it, fetches _image.zip into media, and ends in launchEbook(true).
	 */
	private void getEbookContentOnDevice() {

		ILITUtility.log("ILITStudentActivity", "getEbookContentOnDevice : ");

		String fPath=myApp.appConstants.location+ "/" + myApp.appConstants.productLibraryFolderPath+ "/" + currentEbookId;
		File ebookFile = new File(fPath);
		if (!ebookFile.isDirectory()) 
		{
			ILITUtility.log("ILITStudentActivity","Making FOLDER: " + fPath);
			ebookFile.mkdirs();
			makeDir("/media", fPath);
		}
		String download_url = myApp.appConstants.gradeinfo.libraryPath + "/"+ currentEbookId + "_js.zip";
		String filePath = myApp.appConstants.location + "/"+ myApp.appConstants.productLibraryFolderPath+ "/" + currentEbookId;
		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(ILITOnDemandDownload.CONTENT_TYPE_EBOOK, ILITStudentActivity.this);
		currentdownloader = downloadTask;

		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { download_url, filePath });

	}

	private void getEbookMediaOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getEbookMediaOnDevice : ");
		String download_url = myApp.appConstants.gradeinfo.libraryPath + "/"+ currentEbookId + "_image.zip";
		String filePath = myApp.appConstants.location + "/"+ myApp.appConstants.productLibraryFolderPath+ "/" + currentEbookId + "/media";
		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(ILITOnDemandDownload.CONTENT_TYPE_EBOOK_MEDIA, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { download_url, filePath });
	}
	
	/**
	 * Lines are joined without separators; on a read error the text read so far is returned.
	 */
	private String readPageContent(String filename)
    {
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(filename)))
        {
            String str;
            while ((str = in.readLine()) != null)
            {
                contentBuilder.append(str);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return contentBuilder.toString();
    }
	
	/**
	 * Reads the file the same way as readPageContent, lines joined without separators.
	 */
	private String readFileContent(String filename)
	{
	    StringBuilder contentBuilder = new StringBuilder();
	    try (BufferedReader in = new BufferedReader(new FileReader(filename)))
	    {
	        String str;
	        while ((str = in.readLine()) != null)
	        {
	            contentBuilder.append(str);
	        }
	    } catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    return contentBuilder.toString();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Reset on every click so only the assignments tab sets it; tabstartDateTime starts the
		// timing for tab logs.
		assignmenthit=false;
		tabstartDateTime = System.currentTimeMillis();
		if(webView !=null)
		{
			webView.setVisibility(View.VISIBLE);
		}
		
		switch(v.getId())
		{
		case R.id.stu_exitButtonId:
			ShowExitAlert();
			break;
		case R.id.bottomBarReview:
			// The review page opens in the overlay; the selected tab is unchanged.
			webViewMainView.setVisibility(View.INVISIBLE);
			webViewIFrame.setVisibility(View.VISIBLE);
			webView = webViewIFrame;
			webView.loadWebPage(bookReviewURL);
			break;
		case R.id.bottomBarLibrary:
			// A tab reloads its page only when not already selected.
			if(!bottomBarLibrary.isSelected())
			{
				webView.loadWebPage(libraryURL);
				resetSelection();
				bottomBarLibrary.setSelected(true);
			}
			break;
			
		case R.id.bottomBarDashboard:
			if(!bottomBarDashboard.isSelected())
			{
				webView.loadWebPage(dashboardURL);
				resetSelection();
				bottomBarDashboard.setSelected(true);
			}
			break;
		case R.id.bottomBarNotebooks:
			if(!bottomBarNotebooks.isSelected())
			{
				webView.loadWebPage(notebookurl);
				resetSelection();
				bottomBarNotebooks.setSelected(true);
				setGoogleAnalyticsEvent("S-NTO","");
				//logging lrs for note book
				ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.NoteTabOpened,"", "" ,tabstartDateTime,System.currentTimeMillis() , ILITEventLogger.LOGType.LRS);
			}
			break;
		case R.id.bottomBarAssignments:
			// CURRENT is saved even when already selected; onSyncCompleted reloads the assignment
			// page when it is ASSIGN.
			ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
			if(!bottomBarAssignments.isSelected())
			{
				assignmenthit=true;
				webView.loadWebPage(assignmentURL);
				resetSelection();
				bottomBarAssignments.setSelected(true);
				
				
				//check and assign gradeable items for ILIT 2.0 classes
				if(myApp.appConstants.selectedClass.getProductCode().toLowerCase().startsWith("ilit20"))
				{
					callForCheckAndAssignGradeableItems(false);
				}
			}
			break;
		case R.id.bottomBarStar:
			ILITUtility.SavePrference(myApp, "CURRENT", "STAR");
			if(!bottomBarStar.isSelected())
			{
				webView.loadWebPage(connectUrl);
				resetSelection();
				bottomBarStar.setSelected(true);
			}
			break;
		case R.id.versionStatusLbl:
				// The popup sits bottom right above the bar: x is screen width minus popup width,
				// y is height minus (popup height + bar height - 14). On 1280 by 800 with a 320 by
				// 266 popup and a 60-pixel bar this is 960, 488.
				if(!appInfoPopup.isShowing())
				{
					nametxt.setText(myApp.appConstants.lmgperson.getUserFullName());
					configTxt.setText(myApp.appConstants.selectedClass.getDeploymentOptionNumber()+" - "+currentDeploymentOption);
					versionTxt.setText(ILITUtility.getDisplayAppVersion(myApp)+"["+myApp.appConstants.lmgperson.getAppZipRevisionNo()+"]");
					classTxt.setText(myApp.appConstants.selectedClass.getClassName());
					appInfoPopup.showAtLocation(v,Gravity.NO_GRAVITY,SCREEN_WIDTH-appInfoPopup.getWidth(),SCREEN_HEIGHT-(appInfoPopup.getHeight()+bottomBarContainer.getHeight() - 14));
				}
				else
				{
					appInfoPopup.dismiss();
				}
			break;
			
		}
	}
	
	/**
	 * From onCreate and after a class switch: shows the bottom bar as the saved
	 * BOTTOM_BAR_VISIBILITY says, and counts the review badge again for the class.
	 */
	private void manageTabBarItemProductWise()
	{
		// Only the exact text false, in any case, hides the bar; a missing value shows it.
		boolean visible = !"false".equalsIgnoreCase(ILITUtility.ReadPrference(myApp, "BOTTOM_BAR_VISIBILITY"));
		bottomBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		notificationView.setVisibility(View.GONE);
		getLibraryProgressSummary();
	}

	/**
	 * The review button is not cleared, as it is never set selected.
	 */
	private void resetSelection()
	{
		bottomBarLibrary.setSelected(false);
		bottomBarAssignments.setSelected(false);
		bottomBarNotebooks.setSelected(false);
		bottomBarStar.setSelected(false);
		bottomBarDashboard.setSelected(false);
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back only closes full-screen video; super is not called, so back never leaves the
		// activity.
		if(webView.isVideoViewEnable())
		{
			webView.mWebChromeClient.onHideCustomView();
		}
			
	}
	
	public void showAlert(String msg,int type)
	{
		// One dialog instance is reused, and each call gives it the listener for this alert.
		if(alertDialog == null)
		{
			alertDialog = new ILITCustomDialogError(ILITStudentActivity.this,R.style.CustomDialogWhiteError,this);
		}
		alertDialog.setListener(this);
		alertDialog.setDialogText(getString(R.string.alert_msg_title),msg,type);
		alertDialog.show();
	}
		
	/**
	 * The listener given here replaces any earlier one on the shared dialog.
	 */
	public void showAlert(String msg,int type,ILITCustomDialogError.ILITCustomDialogErrorListener _listener)
	{
		if(alertDialog == null)
		{
			alertDialog = new ILITCustomDialogError(ILITStudentActivity.this,R.style.CustomDialogWhiteError,_listener);
		}
		alertDialog.setListener(_listener);
		alertDialog.setDialogText(getString(R.string.alert_msg_title),msg,type);
		alertDialog.show();
	}
	
	private void ShowExitAlert()
	{
		showAlert(getString(R.string.alert_msg_leavesession), ILITCustomDialogError.ALERT_LEAVE_SESSION);
	}

	@Override
	public void OnAlertOkButtonClicked(int type) 
	{
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		
		switch(type)
		{
		// The session timeout is the only type for which OK closes the activity.
		case ILITCustomDialogError.ALERT_SEESION_TIMEOUT:
				finishStudentActivity();
				break;
		}
		
	}

	@Override
	public void OnAlertYesButtonClicked(int type) 
	{
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		
		switch(type)
		{
		// Leave session: start time recorded for the logout log, then logout.
		case ILITCustomDialogError.ALERT_LEAVE_SESSION:
			startDateTime = System.currentTimeMillis();
				logoutSession();
				break;
		}
		
	}

	@Override
	public void OnAlertCancelButtonClicked(int type) 
	{
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		
	}

	@Override
	protected void onStop() {
		// Polling stops while the activity is not visible.
		isPaused = true;
		pauseService();
		if(appInfoPopup!=null)
			appInfoPopup.dismiss();
		
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		
		super.onStop();
	}

	@Override
	protected void onPause() {
		
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		if(appInfoPopup!=null)
			appInfoPopup.dismiss();
		
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		isPaused = false;
		//pause the service only when no class switch download is running
		if(!isSwitchClassDownloadInProcess){
			// Called with isPaused false, this schedules the next poll three seconds ahead.
			pauseService();
		}
		// The retained state shows whether extraction was running before a configuration change.
		if(stateObject !=null &&  stateObject.isExtracting())
		{
			prg_lay.setVisibility(View.VISIBLE);
		}
		if(initialList == null)
		{
			initialList = new ArrayList<ILITClassInfo>();
		}
		try
		{
			// Registered once; the receiver reports through onNetworkStateChanges, which sets
			// isOnline.
			if(networkReceiver == null)
			{
				intentFilter =  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				networkReceiver = new NetworkReceiver(ILITStudentActivity.this,this);
				registerReceiver(networkReceiver, intentFilter);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPostResume() 
	{
		// The dialog is kept only while a download runs, and the progress overlay only while
		// extraction runs.
		if(!isDownloading && dialog != null)
		{
			dialog.dismiss();
		}
		
		if(!isExtracting)
		{
			prg_lay.setVisibility(View.GONE);
		}
		
		super.onPostResume();
	}
	
	/**
	 * Built once, not cancelable, and reused for each load.
	 */
	private void showProgressDialog(){
		if(progressDialog == null){
			progressDialog = new Dialog(ILITStudentActivity.this,R.style.CustomProgressDialog);
			progressDialog.setContentView(R.layout.lmgc_progress_dialog_layout);
			progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			progressDialog.setCancelable(false);
		}
		if(progressDialog != null){
			progressDialog.show();
		}
	}
	
	private void hideProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	

	/**
	 * Online, the logout request is sent and clearing waits for its reply; offline, clearing runs
	 * at once.
	 */
	private void logoutSession(){
		
		showProgressDialog();
		
		if(isOnline)
		{
			showProgressDialog();
			CallWebAPI callWebAPI = new CallWebAPI(myApp);
			callWebAPI.Logout(ILITStudentActivity.this, new DoWork() {
				
				@Override
				public void PostdoWork(Object object) {
					// Get the response here.
					hideProgressDialog();
					ILITUtility.log("ILITStudentActivity","Logout Response:"+ object.toString());
					clearTasksBeforeLogout();
				}
			});
		}
		else
		{
			ILITUtility.log("ILITStudentActivity","Logout:");
			hideProgressDialog();
			clearTasksBeforeLogout();
		}
		
	}
	
	/**
	 * Polling stops first, then the logout is logged from startDateTime, reported to analytics,
	 * and the queued logs are sent before logging stops and the activity finishes.
	 */
	public void clearTasksBeforeLogout(){
		getClassStatusHandler.removeCallbacks(mRunnable);
		long endDateTime = System.currentTimeMillis();
		ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.LOGOUT,"" ,
				"", startDateTime,
				endDateTime, ILITEventLogger.LOGType.LRS);
		
		
		ILITStudentApplication.getGATracker().send(MapBuilder.createEvent("Logout","Logout",myApp.appConstants.selectedClass.getClassName(),null).build());
		
		//bulk log send
		ILITEventLogger.getInstance(myApp).sendBulkLog();
		
		//stop event logging
		ILITEventLogger.getInstance(myApp).stopLoggingEvent();
		
		finishStudentActivity();
	}
	
	/**
	 * Background download and unzip are cancelled and the in-memory queue dropped; the queue file
	 * on disk is not touched here.
	 */
	private void finishStudentActivity(){
		
		if(downloadTaskBackground!=null && !downloadTaskBackground.isCancelled()){
			downloadTaskBackground.cancel(true);
		}
		
		if(unzipTaskBackGround!=null && !unzipTaskBackGround.isCancelled()){
			unzipTaskBackGround.cancel(true);
		}
		
		myApp.urlQueue = null;
		clearViews();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() 
	{
		// Download and extraction flags are copied into the object retained across a configuration
		// change, which onResume reads.
		stateObject.setDownloading(isDownloading);
		stateObject.setExtracting(isExtracting);
	    return stateObject;
		
    }

	@Override
	protected void onDestroy() {
		// Released only when retryThread is set; the network receiver is unregistered either way.
		if(retryThread!=null){
			try {
				getClassStatusHandler.removeCallbacks(mRunnable);
				mRunnable=null;
				retryThread.interrupt();
				myApp.appConstants.ROBOTO_TYPE_FACE=null;
				myApp.appConstants.lmgperson=null;
				myApp.appConstants.gradeinfo=null;
				myApp.appConstants.selectedClass=null;
				recorder = null;
				clearViews();
				if(m_vPDF!=null)
				{
					m_vPDF.close();
					m_vPDF=null;
				}
				if(doc!=null)
				{
					doc.Close();
					doc=null;
				}
				if(stream!=null)
				{
					stream.close();
					stream=null;
				}
				
				Global.RemoveTmp();
							
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try
		{
			if(networkReceiver!=null)
				unregisterReceiver(networkReceiver);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		super.onDestroy();
	}

	/**
	 * Stops polling, blanks the broadcast pages, nulls views and handlers, and closes any open
	 * PDF.
	 */
	private void clearViews(){
		ILITUtility.log("ILITStudentActivity", "clearViews : ");
		try {
			
			getClassStatusHandler.removeCallbacks(mRunnable,null);
			
			if(webView !=null){
				webView.clearWebViewCache();
				webView = null;
			}
			if(mediaBroadCastView !=null){
				mediaBroadCastView.loadURL("about:blank");
				mediaBroadCastView =null;
			}
			if(epubBroadcastView !=null){
				epubBroadcastView.loadURL("about:blank");
				epubBroadcastView =null;
			}
			if(assignmentBroadcastView !=null){
				assignmentBroadcastView.loadURL("about:blank");
				assignmentBroadcastView =null;
			}
			
			jsHandler = null;
			onDemandHandler=null;
			retryThread=null;
			containerLayout=null;
			baseContainerLayout=null;
			studentQuizView=null;
			prg_lay = null;
			prg_lay_downlaod = null;
			alertDialog = null;
			progressDialog =null;
			classStatus = null;
			mRunnable = null;
			
			bottomBarDashboard=null;
			bottomBarNotebooks = null;
			bottomBarLogout = null;
			bottomBarLibrary = null;
			bottomBarAssignments=null;
			if(m_vPDF!=null)
			{
				m_vPDF.close();
				m_vPDF=null;
			}
			
			if(doc!=null)
			{
				doc.Close();
				doc=null;
			}
			if(stream!=null)
			{
				stream.close();
				stream=null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Reads media/filelist_video.xml of the current item, removes names already recorded as
	 * downloaded, and downloads the rest one at a time.
	 */
	public void parseXMLandDownloadVideo()

	{

		String assgnDir = myApp.appConstants.location + "/"
		+ myApp.appConstants.productAssignmentFolderPath + "/" 
		+ myApp.appConstants.gradeinfo.GradeCode+ "/"
		+ currentItemId + "/media/filelist_video.xml";
				

		try {

		File file = new File(assgnDir);

		FileInputStream fi = new FileInputStream(file);
		
		DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance()
		.newDocumentBuilder();
		
		org.w3c.dom.Document doc = dBuilder.parse(fi);
		
		doc.getDocumentElement().normalize();

		ArrayList<String> XMLdownloadList = new ArrayList<String>();
		NodeList nl = doc.getDocumentElement().getChildNodes();

		// Each child of the root element that has children gives its text as a file name.
		for (int i = 0; i < nl.getLength(); i++) {
		Node nodes = nl.item(i);

		if (nodes.hasChildNodes()) {

		XMLdownloadList.add(nodes.getTextContent());

		}
}
		

		

		// An empty list marks the item as offline at once; a missing file throws and nothing
		// changes.
		if (XMLdownloadList.size() > 0) {


		String downloadDir = myApp.appConstants.location + "/"
		+ myApp.appConstants.productAssignmentFolderPath + "/" 
		+ myApp.appConstants.gradeinfo.GradeCode 
		+ "/" + currentItemId +"/" + "media";

		currentdownloader = null;

				

		ArrayList<String> downloadedList = new ArrayList<String>();
		JSONArray contentArr = new JSONArray();
				
		String contentResp = DBHelper.getInstance(myApp,getApplicationContext()).getContentOfflineDetails(currentItemId);

		if (contentResp != null && !contentResp.equalsIgnoreCase("")) {					

		JSONObject contentArrayObj = new JSONObject(contentResp);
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

		// With a.mp4, b.mp4, c.mp4 listed and a.mp4 recorded, b and c are downloaded; each task
		// gets the full count 3, and the item is marked offline when three files are recorded.
		xmlList.removeAll(dbList);

		ILITUtility.log("ILITStudentActivity", "Files to be downloaded-->: "+ xmlList);

		ArrayList<String> updateddownloadList = new ArrayList<String>(xmlList);


		if (updateddownloadList.size() > 0)

		{

		for (int i = 0; i < updateddownloadList.size(); i++) {

		String downloadURL = myApp.appConstants.gradeinfo.assignmentPath 
		+ "/" + myApp.appConstants.gradeinfo.GradeCode
		+ "/" + currentItemId + "/media/"	+ updateddownloadList.get(i);


		DownloadTask task = new DownloadTask(updateddownloadList.get(i), XMLdownloadList.size(),currentItemId);
		currentdownloader = task;

		// SERIAL_EXECUTOR runs the downloads one after another, so each records its file before
		// the next starts.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,new String[] { downloadURL, downloadDir });

	

		}

		}

		} else {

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
		// Packet with the local paths, product and user settings the assignment page needs;
		// isBroadcast Y is added only while the broadcast view is open.
		ILITUtility.log("ILITStudentActivity","createAssignmentLaunchPacket");
		JSONObject jobj = new JSONObject();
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
		jobj.put("isOffline",isOnline ? "0" : "1");
		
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
		// assignment and assesment give the item's local media folder; any other type gets the
		// remote projection folder.
		String filepath = "";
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

		// An unknown type returns null.
		String filepath = null;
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
		// Builds the gradeable item list from the database and sends it to the page.
		GetGradeableItemsForInsStudent gradeableItemsForStudent = new GetGradeableItemsForInsStudent(
				myApp);
		JSONObject gradeableItem = gradeableItemsForStudent.getGradebleItem();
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
	/**
	 * This function will send GetAttempt response back to html page
	 */
	private void sendGetAttemptDataForGradeableItemCallback(String response) {

		try {
			if (webView != null) {
				// Single quotes become &#39; and question marks &#63; before quoting.
				response = response.replace("'", "&#39;");
				response = response.replace("?", "&#63;");
				
				
				webView.loadUrl("javascript:GetAttemptDataCallback(" + JSONObject.quote(response) 
						+ ")");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			// Cleared even when sending fails, so new attempt requests are accepted again.
			isAttemptPending = false;
		}
	}
	
	/**
	 * This method is used to start download for background content download.
	 */
	public void startDownloadContent() {
		// Processes the head of the background queue; TaskHandler unzips each finished item and
		// calls back here, until the queue is empty.
		downloaditem = null;
		
		if (stateObject == null) {
			stateObject = new StateObject();
		}

		// Empty queue: progress hidden, the queue file deleted and saved again empty, BGDownload
		// logged from download_st, and the first-time download URLs cleared.
		if (myApp.urlQueue != null && (!(myApp.urlQueue.size() > 0))) {// Check queue data
			backgroundProgress.setProgress(0);
			backgroundProgress.setVisibility(View.INVISIBLE);
			progressupdate.setText("");

			File f = getFileStreamPath(qpath);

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

				// The queue is saved before pop, so after a restart the item in progress is
				// downloaded again.
				if (!(myApp.urlQueue.peek().filename.equals(""))) {
					// save the pending queue
					myApp.urlQueue.SaveToDisk(this, qpath);
				}

			
				
				ILITUtility.SavePrference(myApp, "DOWNURLFIRSTTIME",myApp.appConstants.downURLFirstTime);

				downloaditem = myApp.urlQueue.pop();
				backgroundProgress.setProgress(0);

				downloadTaskBackground = new DownloadTaskBackground(this,downloaditem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String 
						[] {downloaditem.url,downloaditem.filename});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}


	private DownloadItem downloaditem;
	private ProgressBar backgroundProgress;
	private long download_st;
	private String qpath;	
	
	/**
	 * Helper function to read Queue data.
	 */
	public QueueDS<DownloadItem> readQueueDS(String fileName) throws Exception {	    
	    File file = getFileStreamPath(fileName);
	    QueueDS<DownloadItem> qd = null;
	    if (file.exists()) {
	        // openFileInput reads from the app's private files directory, where SaveToDisk writes.
	        // A null return means there is no queue file.
	        FileInputStream fis = openFileInput(fileName);
	        ObjectInputStream is = new ObjectInputStream(fis);
	        qd = (QueueDS<DownloadItem>) is.readObject();
	        is.close();
	    }
	    return qd;
	}

	/**
	 * Called by the background download to move the progress bar.
	 */
	public void updateBackgroundProgressdata(int progress) {
		if (backgroundProgress != null) {
			backgroundProgress.setProgress(progress);
		}
	}
	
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
	
	/**
	 * The label is the class name without an item, otherwise the item's display name.
	 */
	private void setGoogleAnalyticsEvent(String verbID, String itemID) {

		String event = null;
		String action = null;
		String label = "";
		event = myApp.gaEvents.getEventName(verbID);
		action = myApp.gaEvents.getActionName(verbID);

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
			response = convert.convertBookItemIDsToCMSItemIDs(response,
					"ItemID");
			response = response.replace("'", "&#39;");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String quotedResponse = JSONObject.quote(response);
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

		// Same pattern as attempts: the local save becomes the cached reply; offline or with
		// unsynced changes the cache answers, otherwise the server reply is cached and sent.
		String serviceItemID = DBHelper.getInstance(myApp,
				getApplicationContext()).CMStoServItemID(itemID);
		String itemAttemptId = myApp.appConstants.selectedClass
				.getClassID() + "_"+ myApp.appConstants.lmgperson.getUserID() + "_" + serviceItemID;
		
		JSONArray contentArray;
		JSONObject dict;
		JSONObject attemptDataDetails;
		try {
			
			String attemptData = DBHelper.getInstance(myApp,getApplicationContext()).getAttemptDetailsResponse("UAI_SAVE_ATTEMPT_DETAILS", itemAttemptId);
			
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
			if (!isOnline) {
				sendLibraryProgressDataForGradeableItemCallback(serviceData);
			}else{
				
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
    private Button mode;
    /**
     * Attempt ids whose revision changed; updateUserAttemptDB updates these and inserts the rest.
     */
    private ArrayList<String> updateIDs = null;
    /**
     * All attempt ids from the page's request; the cache reply is limited to them, and it is
     * cleared after sending.
     */
    private String totalAttemptIDs = "";

    OfflineDataSyncManager syncMgr;


    /**
     * An empty item id asks for the whole class.
     */
    private void getLibraryProgressForClass(String itemID) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.GetLibraryProgressForClass(this, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    ILITUtility.log("ILITStudentActivity", "GetLibraryProgressForClass Responce : " + obj.toString());
                    if (webView != null && obj != null)

                    {
                        // escape quotes so the response fits inside a JavaScript string literal
                        String temp = ((String) obj).replace("'", "&#39;");

                        // Apostrophes were already turned into &#39; above, so this escape only
                        // changes backslashes, double quotes, line breaks and '%'.
                        temp = escapeJavaScriptString(temp);

                        webView.loadUrl("javascript:GetLibraryProgressForClassCallback('" + temp + "')");
                    }

                }
            }, myApp.token.TokenID, itemID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveLibraryProgress(String studentID, final String itemID, final String progressSummary, String progressData,
                                     String numberOfWords, String totalNumberOfSecondsSpent, String bookLexileLevel) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.SaveLibraryProgress(this, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    ILITUtility.log("ILITStudentActivity", "SaveLibraryProgress Responce : " + obj.toString());

                    // The item is marked as synced with the cloud only when the server saved it;
                    // otherwise it is left for the offline sync to send again.
                    int synced = 0;
                    try {
                        synced = new JSONObject(obj.toString()).optInt("Status") == 200 ? 1 : 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DBHelper.getInstance(myApp, getApplicationContext()).updateIsSyncWithCloudinOfflineTable(itemID, synced);

                    // The EPUB broadcast view takes the reply when shown, and clears
                    // currentEbookId there.
                    if (epubBroadcastView.isShown() && obj != null)

                    {
                        epubBroadcastView.loadURL("javascript:GetSaveLibraryProgressCallback('" + escapeJavaScriptString(obj.toString()) + "')");
                        currentEbookId = "";
                    } else if (webView != null && obj != null)

                    {
                        webView.loadUrl("javascript:GetSaveLibraryProgressCallback('" + escapeJavaScriptString(obj.toString()) + "')");
                    }
                    try {
                        JSONObject temp = new JSONObject(progressSummary);
                        // A completed book refreshes the review badge.
                        if (temp.getString("bookCompleted").equalsIgnoreCase("true")) {
                            getLibraryProgressSummary();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, ILITMessagePackets.getSaveLibraryProgressPacket(myApp, itemID, studentID, progressSummary, progressData,
                    numberOfWords, totalNumberOfSecondsSpent, bookLexileLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getUserLevel() {
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetUserLevel(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                ILITUtility.log("ILITStudentActivity","GetUserLEvel Responce : "+obj.toString());
                if (webView != null && obj != null) {

                    String temp = ((String) obj).replace("'", "&#39;");

                    temp = escapeJavaScriptString(temp);

                    webView.loadUrl("javascript:GetUserLevelCallback('"+temp+"')");
                }

            }
        }, myApp.token.TokenID,myApp.appConstants.selectedClass.getClassID(),myApp.appConstants.lmgperson.getUserID());
    }

    /**
     * Fetches the listed attempts and passes the reply to updateUserAttemptDB.
     */
    private void getGradeBookAttempDataByAttemptID(String attemptIDs) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.GetGradebookAttemptDataForStudApp(this, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    ILITUtility.log("ILITStudentActivity", "GetGradebookAttemptDataForStudApp Response : " + obj.toString());


                    try {
                        JSONObject responseObj = new JSONObject(obj.toString());
                        updateUserAttemptDB(responseObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, attemptIDs);
        } catch (Exception e) {
            showAlert(e.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
        }
    }

    /**
     * Splits fetched attempts into updates and inserts by updateIDs, then sends the cache reply,
     * even when parsing failed.
     */
    private void updateUserAttemptDB(JSONObject responseObj) {
        JSONArray updateRecordsObj = new JSONArray();
        JSONArray insertRecordsObj = new JSONArray();
        try {
            if (responseObj.has("Status") && responseObj.getString("Status").equalsIgnoreCase("200")
                    && responseObj.has("Content")) {
                JSONArray contentObj = responseObj.getJSONArray("Content");
                for (int i = 0; i < contentObj.length(); i++) {
                    if (updateIDs.contains(((JSONObject) contentObj.get(i)).getString("IAID"))) {
                        updateRecordsObj.put(contentObj.get(i));
                    } else {
                        insertRecordsObj.put(contentObj.get(i));
                    }
                }
                DBHelper dbHelper = DBHelper.getInstance(myApp, getApplicationContext());
                dbHelper.insertUserAttempt(insertRecordsObj, MaxRevisionID);
                dbHelper.updateUserAttempt(updateRecordsObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendGradeBookDataFromCache();
        DBHelper.getInstance(myApp, getApplicationContext()).updateMaxCacheStatus(myApp.appConstants.selectedClass.getClassID(), MaxRevisionID);
    }

    /**
     * Collects every IAID and the ids to fetch. Page A rev 2 and B rev 1 against a database with A
     * rev 1 gives updateIDs A and the fetch list A,B.
     */
    private void checkIfAttemptIDExistsInDB(JSONArray attemptObj) {
        String IAID = "";
        long revID = 0;
        StringBuilder attemptIDs = new StringBuilder("");
        updateIDs = new ArrayList<>();
        totalAttemptIDs = "";
        JSONArray itemIdWithRevisions = DBHelper.getInstance(myApp, getApplicationContext()).getAllAttemptedIDWithARID("IAID,ARID");
        for (int i = 0; i < attemptObj.length(); i++) {
            try {
                IAID = ((JSONObject) attemptObj.get(i)).getString("IAID");
                revID = ((JSONObject) attemptObj.get(i)).getLong("ARID");

                if (totalAttemptIDs.equalsIgnoreCase("")) {
                    totalAttemptIDs = totalAttemptIDs + IAID;
                } else {
                    totalAttemptIDs = totalAttemptIDs + "," + IAID;
                }

                // attempts not cached yet are fetched from the server as well
                if (!checkIfRecordExistsInDB(IAID, revID, itemIdWithRevisions, attemptIDs)) {

                    if (attemptIDs.toString().equals("")) {
                        attemptIDs.append(IAID);
                    } else {
                        attemptIDs.append("," + IAID);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // No cached attempts yet: the cache timestamp is recorded.
        if (itemIdWithRevisions.length() == 0) {
            DBHelper.getInstance(myApp, getApplicationContext()).updateCacheTimeStampInCacheStatus("" + System.currentTimeMillis());
        }

        ILITUtility.log("ILITStudentActivity", "TOTAL ATTEMTIDS from HTML =>" + attemptIDs.toString());
        if (!(attemptIDs.toString()).equalsIgnoreCase("")) {
            getGradeBookAttempDataByAttemptID(attemptIDs.toString());
        } else {
            sendGradeBookDataFromCache();
        }
    }

    /**
     * True when the id is cached, whatever its revision; a stale one is appended here, so the
     * caller adds only missing ids.
     */
    private boolean checkIfRecordExistsInDB(String IAID, long revID, JSONArray itemIdWithRevisions, StringBuilder attemptIDs) {
        boolean flag = false;
        for (int j = 0; !flag && j < itemIdWithRevisions.length(); j++) {
            try {
                String dbIAID = ((JSONObject) itemIdWithRevisions.get(j)).getString("IAID");
                long dbRevID = ((JSONObject) itemIdWithRevisions.get(j)).getLong("ARID");
                if (dbIAID.equalsIgnoreCase(IAID)) {

                    // cached record with an outdated revision is refetched and updated
                    if (revID != dbRevID) {
                        updateIDs.add(IAID);

                        if (attemptIDs.toString().equals("")) {
                            attemptIDs.append(IAID);
                        } else {
                            attemptIDs.append("," + IAID);
                        }
                    }
                    flag = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Each cached attempt gets CMS id, display name, subject, and unit, week and day numbers; a
     * number that does not parse is left out.
     */
    private void sendGradeBookDataFromCache() {
        DBHelper dbHelper = DBHelper.getInstance(myApp, getApplicationContext());
        ArrayList<String> userAttemptList;
        if (totalAttemptIDs.length() > 0) {
            userAttemptList = dbHelper.getUserAttemptsByIAID("JSON_DATA", totalAttemptIDs);
        } else {
            userAttemptList = dbHelper.getAllAttemptedID("JSON_DATA");
        }
        JSONObject attemptObj;
        JSONObject respObj = new JSONObject();
        JSONArray contentArr = new JSONArray();
        for (int i = 0; i < userAttemptList.size(); i++) {
            try {
                attemptObj = new JSONObject(userAttemptList.get(i));
                attemptObj.put("CMSID", DBHelper.getInstance(myApp, getApplicationContext()).ServtoCMSItemID(attemptObj.getString("AIID")));
                attemptObj.put("IDN", DBHelper.getInstance(myApp, getApplicationContext()).getName("ITEM_DISPLAY_NAME", attemptObj.getString("AIID")));
                attemptObj.put("ISU", DBHelper.getInstance(myApp, getApplicationContext()).getName("ITEM_SUBJECT", attemptObj.getString("AIID")));
                try {
                    attemptObj.put("IUN", Integer.valueOf(DBHelper.getInstance(myApp, getApplicationContext()).getName("UNIT_NUMBER", attemptObj.getString("AIID"))));
                } catch (Exception e) {

                }
                try {
                    attemptObj.put("IWN", Integer.valueOf(DBHelper.getInstance(myApp, getApplicationContext()).getName("WEEK_NUMBER", attemptObj.getString("AIID"))));
                } catch (Exception e) {

                }
                try {
                    attemptObj.put("ILN", Integer.valueOf(DBHelper.getInstance(myApp, getApplicationContext()).getName("DAY_NUMBER", attemptObj.getString("AIID"))));
                } catch (Exception e) {

                }

                contentArr.put(attemptObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            respObj.put("Status", "200");
            respObj.put("Error", "");
            respObj.put("Content", contentArr);
            ILITUtility.log("ILITStudentActivity", "Response from DB===>" + respObj.toString());
            if (webView != null && respObj != null)

            {
                // URLEncoder turns spaces into +, so the page must decode + as a space.
                webView.loadUrl("javascript:GetGradebookAttemptDataForStudAppCallback('"
                        + URLEncoder.encode(respObj.toString(), "UTF-8") + "')");
            }
            totalAttemptIDs = "";
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Escapes for a quoted JS literal; % becomes \x25 so no percent sequence is left in the
     * javascript: URL, and 50% arrives as 50%.
     */
    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '%': sb.append("\\x25"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns bookID unchanged whether or not grade info is loaded.
     */
    private String getConcatenatedBookId(String bookID) {
        String itemID = null;
        try {
            if (myApp.appConstants.gradeinfo != null) {
                itemID = bookID;
            } else {
                itemID = bookID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemID;
    }

    /**
     * Called from the network receiver; UI work is posted with runOnUiThread. Four cases: online
     * session regains network, online session loses it, offline mode finds network, offline mode
     * without network.
     */
    @Override
    public void onNetworkStateChanges(boolean connected) {
        isOnline = connected;
        // An online session back on the network syncs offline data.
        if (!myApp.isOfflineMode && isOnline) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ILITUtility.SavePrference(myApp, "CURRENT", "LIBRARY");
                    mode.setBackgroundResource(R.drawable.online);

                    syncMgr.syncOfflineData();

                }
            });
            ILITUtility.log("ILITStudentActivity", "Online");
        }

        if (!myApp.isOfflineMode && !isOnline) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ILITUtility.SavePrference(myApp, "CURRENT", "LIBRARY");

                    mode.setBackgroundResource(R.drawable.offline);
                }
            });
            ILITUtility.log("ILITStudentActivity", "Online to Offline");
        } else if (myApp.isOfflineMode && isOnline) {
            runOnUiThread(new Runnable() {
                public void run() {
                    disableNativeBottomBar(false);

                    ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
                    syncMgr.syncOfflineData();

                    mode.setBackgroundResource(R.drawable.online);

                    mode.setVisibility(View.VISIBLE);
                    if (myApp.appConstants.lmgperson.getClassInfo().size() > 1) {
                        popupView.findViewById(R.id.btnswitch).setEnabled(true);
                        popupView.findViewById(R.id.btnswitch).setVisibility(View.VISIBLE);
                        ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.WHITE);
                        popupView.findViewById(R.id.btnswitch).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        try {
                                            createSwitchClassPopup(v);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                    } else {
                        popupView.findViewById(R.id.btnswitch).setEnabled(false);
                        ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.LTGRAY);
                    }

                }
            });
            ILITUtility.log("ILITStudentActivity", "Offline to Online");
        } else if (myApp.isOfflineMode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Offline mode without network: tabs disabled, assignments forced, and any
                    // overlay closed.
                    disableNativeBottomBar(true);
                    resetSelection();
                    webView.loadWebPage(assignmentURL);
                    bottomBarAssignments.setSelected(true);
                    ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
                    mode.setBackgroundResource(R.drawable.offline);
                    mode.setVisibility(View.VISIBLE);

                    if (webView == webViewIFrame) {
                        bottomBarContainer.setVisibility(View.VISIBLE);
                        webView.loadUrl("about:blank");
                        webViewMainView.setVisibility(View.VISIBLE);
                        webViewIFrame.setVisibility(View.INVISIBLE);
                        webView = webViewMainView;
                        // The main view shown now is the one that takes the assignment page.
                        webView.loadWebPage(assignmentURL);
                    }
                }
            });
            ILITUtility.log("ILITStudentActivity", "In offline mode");
        }
    }

    /**
     * True for a non-200 reply with ErrorCode U1065: the timeout alert shows, and the poll handler
     * then stops without scheduling another poll.
     */
    public boolean ShowInvalidTokes(String response) {

        try {
            JSONObject jobj = new JSONObject(response);
            ILITUtility.log("ILITStudentActivity", "Response => " + response);
            if (jobj.has("Status") && jobj.getInt("Status") != 200) {
                if (((JSONObject) jobj.get("Error")).getString("ErrorCode").equals("U1065")) {
                    showAlert(getString(R.string.alert_msg_timeout), ILITCustomDialogError.ALERT_SEESION_TIMEOUT);
                    return true;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    @Override
    public void parseJSONParams(String jsonStr) {
        // Broadcast and PDF views route their page calls through the same dispatcher.
        ParseJsonParameter(jsonStr);
    }


    @Override
    public void onWebViewFinishedLoading(String url) {
        // Marked before the status is built, so a later media change pushes directly.
        isBroadcastWebViewLoaded = true;
        JSONObject responseObj = null;
        try {
            if (latestClassStatus != null) {
                responseObj = new JSONObject(latestClassStatus.getClassStatusResponse());
                responseObj.put("MediaFullUrl",
                        myApp.appConstants.gradeinfo.ContentBaseURL
                                + myApp.appConstants.selectedClass.getProductCode()
                                + "/curriculum/"
                                + myApp.appConstants.gradeinfo.GradeCode
                                + "/projection/"
                                + latestClassStatus.getMediaFullUrl());
                responseObj.put("currentVersion", myApp.version);
                responseObj.put("appPlatform", "andrd");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // responseObj stays null when latestClassStatus is null or the JSON fails to parse, and the
        // page then gets nothing yet.
        if (responseObj == null) {
            return;
        }
        String resp = escapeJavaScriptString(responseObj.toString());
        if (mediaBroadCastView.isShown()) {
            mediaBroadCastView.loadURL("javascript:GetBroadcastInfoCallback('"
                    + resp + "')");
        }
    }
    /**
     * Per-book reading state loaded in onPDFShow and updated by getWordCountDetails in onPDFHide.
     */
    private JSONObject progressDetailsObj = null;
    private JSONObject wordCountObj = null;
    private int totalTimeSpent = 0; //time spent in student's library
    /**
     * Running words read for the book, capped at wordCount in onPDFHide.
     */
    private int totalWordCount = 0;
/**
 * Resets the counters for the book, fills them from the latest local save, and online, without
 * unsynced changes, asks the server, whose later reply overwrites them.
 */
@Override
public void onPDFShow(String openFrom){
    currentPDFopenTime = System.currentTimeMillis();
    String itemID = getConcatenatedBookId(currentEbookId);
    totalWordCount =0;
    totalTimeSpent = 0;
    progressDetailsObj = new JSONObject();
    wordCountObj = new JSONObject();
    String serviceItemID = DBHelper.getInstance(myApp, getApplicationContext()).CMStoServItemID(currentEbookId);
    String itemAttemptId = myApp.appConstants.selectedClass.getClassID() + "_" + myApp.appConstants.lmgperson.getUserID() + "_" + serviceItemID;
    try {
        String attemptData = DBHelper.getInstance(myApp, getApplicationContext()).getAttemptDetailsResponse("UAI_SAVE_ATTEMPT_DETAILS", itemAttemptId);
        if (attemptData != null && !attemptData.equalsIgnoreCase(""))
        {
            JSONObject attemptDataObj = new JSONObject(attemptData);
            JSONObject attemptDataDetails = new JSONObject();
            attemptDataDetails.put("Error", "null");
            attemptDataDetails.put("Status","200");
            JSONArray contentArray =  new JSONArray();
            JSONObject dict = new JSONObject();
            String bookId = attemptDataObj.has("itemId")?attemptDataObj.getString("itemId"):"";
            dict.put("ItemID",bookId);
            String progressDataSummary = attemptDataObj.has("progressDataSummary")?attemptDataObj.getString("progressDataSummary"):"";
            dict.put("ProgressDataSummary",progressDataSummary);
            String progressDataDetails = attemptDataObj.has("progressDataDetails")? attemptDataObj.getString("progressDataDetails"):"";
            dict.put("ProgressDataDetails", progressDataDetails);
            String numberOfWordsRead = attemptDataObj.has("numberOfWordsRead")? attemptDataObj.getString("numberOfWordsRead"):"0";
            dict.put("TotalNumberOfWordsRead", numberOfWordsRead);
            String totNumberOfSecondsSpent = attemptDataObj.has("totNumberOfSecondsSpent")? attemptDataObj.getString("totNumberOfSecondsSpent"):"0";
            dict.put("TotalNumberOfSecondsSpent", totNumberOfSecondsSpent);
            contentArray.put(dict);
            attemptDataDetails.put("Content",contentArray);
            //persistent initialization of values
            totalTimeSpent = Integer.parseInt(totNumberOfSecondsSpent);
            progressDetailsObj = new JSONObject(progressDataDetails);
            if(progressDetailsObj.has("WordCountObj"))
            {
                String strWordCountObj = progressDetailsObj.getString("WordCountObj");
                wordCountObj = new JSONObject(strWordCountObj);
            }
            totalWordCount = Integer.parseInt(numberOfWordsRead);
            DBHelper.getInstance(myApp, getApplicationContext()).updateSaveAttemptDetails(itemAttemptId, currentEbookId, attemptDataDetails.toString());
        }

        String serviceData = DBHelper.getInstance(myApp, getApplicationContext()).getAttemptDetailsResponse("UAI_ATTEMPT_DETAILS", itemAttemptId);
        //To get the latest data from server
        if (isOnline) {
            // The server is asked when nothing is cached or the item is synced, so unsynced local
            // progress stays.
            if (serviceData == null || serviceData.equalsIgnoreCase("") || DBHelper.getInstance(myApp, getApplicationContext()).getIsSyncWithCloudinOfflineTable(itemID) == 1) {
                CallWebAPI callWebAPI = new CallWebAPI(myApp);
                callWebAPI.GetLibraryProgress(this, new DoWork() {
                    @Override
                    public void PostdoWork(Object obj) {
                        ILITUtility.log("ILITStudentActivity", "GetLibraryProgress Responce : " + obj.toString());
                        try {
                            JSONObject responseObj = new JSONObject(obj.toString());
                            if (responseObj.has("Status") && responseObj.getInt("Status") == 200)
                            {
                                DBHelper.getInstance(myApp, getApplicationContext()).insertOrUpdateOfflineData(itemAttemptId, myApp.appConstants.selectedClass.getClassID(),
                                        myApp.appConstants.lmgperson.getUserID(), currentEbookId, "ebook", "UAI_ATTEMPT_DETAILS", obj.toString(),
                                        myApp.appConstants.selectedClass.getProductCode(), myApp.appConstants.gradeinfo.GradeCode);
                                JSONArray contentArr = responseObj.getJSONArray("Content");
                                if (contentArr.length() > 0)
                                {
                                    JSONObject contentObj = contentArr.getJSONObject(0);//first object
                                    int totalNoOfWordsRead = contentObj.getInt("TotalNumberOfWordsRead");
                                    String progDet = contentObj.getString("ProgressDataDetails");
                                    totalTimeSpent = contentObj.getInt("TotalNumberOfSecondsSpent");
                                    progressDetailsObj = new JSONObject(progDet);

                                    if (progressDetailsObj.has("WordCountObj"))
                                    {
                                        String wordCountStr = progressDetailsObj.getString("WordCountObj");
                                        wordCountObj = new JSONObject(wordCountStr);
                                    }
                                    totalWordCount = totalNoOfWordsRead;
                                }
                            } else if (responseObj.getInt("Status") != 200)
                            {
                                throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, itemID);
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}
/**
 * Estimates the words read in this session, stores them locally, and saves to the server when
 * online, then closes the PDF and clears the open view.
 */
@Override
public void onPDFHide(boolean isBroadcastStopped){
    // Closed by the student, not a broadcast stop: the manual record is dropped and the library
    // reloads unless a non-empty context was given.
    if(!isBroadcastStopped)
    {
        this.ebookpdf = null;
        if (this.contextReferal == null) {
            this.webView.loadWebPage(this.libraryURL);
        } else if (this.contextReferal != null && this.contextReferal.equalsIgnoreCase("")) {
            this.webView.loadWebPage(this.libraryURL);
        }
    }
    if (this.pdfView != null && isManualPDFViewOpen())
    {
        if (this.contextReferal == null) {
            this.webView.loadWebPage(this.libraryURL);
        } else if (this.contextReferal != null && this.contextReferal.equalsIgnoreCase("")) {
            this.webView.loadWebPage(this.libraryURL);
        }
    }

    long currentPDFclosetime = System.currentTimeMillis();
    int numberOfWordsRead = this.wordCount;
    if (this.wordCount > 0 && this.currentEbookNumPage > 0)
    {
        // Average words per page uses integer division, and minutes are whole minutes. With 1200
        // words and 12 pages, 3 minutes 50 seconds gives 100 per page, 3 minutes and 300 words;
        // under a minute gives 0.
        int averageWordsPerPage = Math.round(this.wordCount / this.currentEbookNumPage);
        int mins = Math.round((currentPDFclosetime - this.currentPDFopenTime) / (1000 * 60));
        numberOfWordsRead = Math.min(mins * averageWordsPerPage, this.wordCount);
    }
    // Capped at the book total: 1000 earlier plus 300 gives 1200.
    this.totalWordCount = Math.min(this.totalWordCount+numberOfWordsRead,this.wordCount);
    int totalTimeSpentforWordRead = (int) TimeUnit.MILLISECONDS.toSeconds((currentPDFclosetime - this.currentPDFopenTime));
    String serviceItemID = DBHelper.getInstance(myApp, getApplicationContext()).CMStoServItemID(currentEbookId);
    String itemAttemptId = myApp.appConstants.selectedClass.getClassID() + "_" + myApp.appConstants.lmgperson.getUserID() + "_" + serviceItemID;
    JSONObject jsonObj = new JSONObject();
    String itemID="";
    String progressDataSummary = "",progressDataDetails="";
    try {
         itemID = getConcatenatedBookId(this.currentEbookId);
        jsonObj.put("itemId", itemID);
        progressDataSummary = getProgressSummary();
        jsonObj.put("progressDataSummary", progressDataSummary);
         // getWordCountDetails runs inside this call and changes totalTimeSpent, so this must
         // stay ahead of the put that reads it.
         progressDataDetails = getProgressDetails(numberOfWordsRead, totalTimeSpentforWordRead);
        jsonObj.put("progressDataDetails", progressDataDetails);
        jsonObj.put("numberOfWordsRead", this.totalWordCount);
        jsonObj.put("totNumberOfSecondsSpent", this.totalTimeSpent);
        jsonObj.put("bookLexileLevel", this.lexileLevel);
        jsonObj.put("bookType", "pdf");
    } catch (JSONException e) {
        e.printStackTrace();
    }
    DBHelper.getInstance(myApp, getApplicationContext()).updateAttemptDetails(itemAttemptId, this.currentEbookId, jsonObj.toString());
    if (isOnline)
    {
       saveLibraryProgress(myApp.appConstants.lmgperson.getUserID(), itemID, progressDataSummary, progressDataDetails, this.totalWordCount+"", this.totalTimeSpent+"", this.lexileLevel);
    }else{
        DBHelper.getInstance(myApp, getApplicationContext()).updateIsSyncWithCloudinOfflineTable(currentEbookId,0);
    }
    if (m_vPDF != null) {
        m_vPDF.close();
        m_vPDF = null;
    }
    if (doc != null) {
        doc.Close();
        doc = null;
    }
    if (stream != null) {
        stream.close();
        stream = null;
    }
    // The broadcast view is checked before the manual one, so only the first open view found is
    // closed.
    if (this.broadcastedPdfView != null && isBroadcastedPDFViewOpen())
    {
        currentEbookId = "";
        broadcastedPdfView.setOpen(false);
    } else if (this.pdfView != null && isManualPDFViewOpen())
    {
        ebookpdf = null;
        currentEbookId = "";
        pdfView.setOpen(false);
    } else if (broadcastedPdfView != null && isBroadcastedPDFViewOpen())
    {
        if (ebookpdf != null)
        {
            currentEbookId = ebookpdf.ebookID;
            currentEbookName = ebookpdf.ebookName;
            currentEbookType = ebookpdf.currentEbookType;
            wordCount = ebookpdf.wordCount;
            currentEbookNumPage = ebookpdf.currentEbookNumPage;
            frontdownloadtime = System.currentTimeMillis();
            if (isEBookContentExists(ebookpdf.ebookID))
            {
                openManualPDF(ebookpdf.ebookID);
            } else
            {
                itemLaunchTime = System.currentTimeMillis();
                showProgressDialog();
                getEbookContentOnDevice();
            }
        } else
        {
            currentEbookId = "";
        }
    }
}
/**
 * Adds the word count details to fixed reader fields; bookType is RATA for the class's current
 * RATA book.
 */
private String getProgressDetails(int numberOfWordsRead, long totalTimeSpentforWordRead){
    JSONObject wordCountDetailsObject = getWordCountDetails(numberOfWordsRead, totalTimeSpentforWordRead);
    JSONObject detailsObj = new JSONObject();
    try {
        if (latestClassStatus != null && latestClassStatus.getCurrentRATABookID().equalsIgnoreCase(getConcatenatedBookId(currentEbookId))) {
            detailsObj.put("bookType", "RATA");
        } else {
            detailsObj.put("bookType", "Time To Read");
        }
        detailsObj.put("mode", "landscape");
        detailsObj.put("chapNo", 0);
        detailsObj.put("sentNo", 0);
        detailsObj.put("font-size", "");
        detailsObj.put("WordCountObj", wordCountDetailsObject);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return detailsObj.toString();
}
/**
 * bookCompleted is true when words read reach the book total; unit and week fall back to 1 without
 * a status.
 */
private String getProgressSummary() {
    JSONObject progressSummaryObj = new JSONObject();
    try {
        if (latestClassStatus != null && latestClassStatus.getCurrentRATABookID().equalsIgnoreCase(getConcatenatedBookId(this.currentEbookId))) {
            progressSummaryObj.put("bookType", "RATA");
        } else {
            progressSummaryObj.put("bookType", "Time To Read");
        }
        progressSummaryObj.put("totalWords", this.wordCount);
        progressSummaryObj.put("bookCompleted", this.totalWordCount >= this.wordCount);
        /** Checking for the valid class status, if it is valid then extracting "currentUnit" from it */
        if (latestClassStatus != null && latestClassStatus.getCurrentUnit() != null && !latestClassStatus.getCurrentUnit().equalsIgnoreCase("")) {
            progressSummaryObj.put("currentUnit", latestClassStatus.getCurrentUnit());
            progressSummaryObj.put("currentWeek", latestClassStatus.getCurrentWeek());
        }
        else
        {
            progressSummaryObj.put("currentUnit", "1");
            progressSummaryObj.put("currentWeek", "1");
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return progressSummaryObj.toString();
}
/*  wordcountKey  =   unit.week.bookType {1.2.RATA}
       value is stored as "words|seconds"; an older Integer value holds the words only
  */
private JSONObject getWordCountDetails(int numberOfWordsRead, long totalTimeSpentforWordRead) {
    String wordcountKey = "";
    // ilit20 products key by class week: whole days since the class start, then weeks rounded up.
    // 15 days gives week 3, 14 gives 2, and 0 or a blank date leaves week 1, so the key is
    // 1.3.TTR.
    if (myApp.appConstants.selectedClass.getProductCode().toLowerCase().startsWith("ilit20")) {
        int currentWeeeksCounter = 1;
        String dateFormate = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormate, Locale.getDefault());
        String classStartTime = myApp.appConstants.selectedClass.getClassStartDate();
        String currentSystemTimeUTC = sdf.format(new Date());
        if (classStartTime.trim().length() != 0) {
            Date classStartDate;
            Date localDate;
            try {
                classStartDate = sdf.parse(classStartTime);
                localDate = sdf.parse(currentSystemTimeUTC);
                double diff = (localDate.getTime() - classStartDate.getTime()) / (1000 * 86400);
                diff = Math.ceil(diff);
                if (diff > 0) {
                    double mod = (diff % 7);
                    if (mod == 0) {
                        currentWeeeksCounter = (int) diff / 7;
                    } else {
                        currentWeeeksCounter = ((int) diff / 7) + 1;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        wordcountKey = "1" + "." + currentWeeeksCounter + "." + "TTR";
    } else {
        /** Checking for the valid class status, if it is valid then extracting "currentUnit" from it */
        if (latestClassStatus != null && latestClassStatus.getCurrentUnit() != null && !latestClassStatus.getCurrentUnit().equalsIgnoreCase("")) {
            //if book is RATA book
            if (latestClassStatus.getCurrentRATABookID().equalsIgnoreCase(getConcatenatedBookId(currentEbookId)))
            {
                wordcountKey = latestClassStatus.getCurrentUnit() + "." + latestClassStatus.getCurrentWeek() + "." + "RATA";
            } else {
                wordcountKey = latestClassStatus.getCurrentUnit() + "." + latestClassStatus.getCurrentWeek() + "." + "TTR";
            }
        } else {
            wordcountKey = "1" + "." + "1" + "." + "TTR";
        }
    }
    try {
        if (wordCountObj != null) {
            if (wordCountObj.has(wordcountKey)) {
                Object keyValueObject = wordCountObj.get(wordcountKey);
                if (keyValueObject instanceof String) {
                    String wordCountWithTimeSpent = wordCountObj.getString(wordcountKey);
                    if (wordCountWithTimeSpent.contains("|")) {
                        String[] wordCountWithTimeSpentArray = wordCountWithTimeSpent.split("\\|");
                        int totalNumberOfWordRead = Integer.parseInt(wordCountWithTimeSpentArray[0]) + numberOfWordsRead;
                        long totalTimeSpentReading = Integer.parseInt(wordCountWithTimeSpentArray[1]) + totalTimeSpentforWordRead;
                        // When the stored words plus this session reach the capped total, the
                        // capped total is stored, so the per-week figure never exceeds the book
                        // total. The running total already holds this session's words.
                        if (totalNumberOfWordRead >= this.totalWordCount)
                        {
                            wordCountObj.put(wordcountKey, this.totalWordCount + "|" + totalTimeSpentReading);
                        } else
                        {
                            wordCountObj.put(wordcountKey, totalNumberOfWordRead + "|" + totalTimeSpentReading);
                        }
                        this.totalTimeSpent += totalTimeSpentforWordRead;
                    }
                } else if (keyValueObject instanceof Integer) {
                    long totalTimeSpentReading = totalTimeSpentforWordRead;
                    int totalNumberOfWordRead = wordCountObj.getInt(wordcountKey) + numberOfWordsRead;
                    if (totalNumberOfWordRead >= this.totalWordCount)
                    {
                        wordCountObj.put(wordcountKey, this.totalWordCount + "|" + totalTimeSpentReading);
                    } else
                    {
                        wordCountObj.put(wordcountKey, totalNumberOfWordRead + "|" + totalTimeSpentReading);
                    }
                    this.totalTimeSpent += totalTimeSpentReading;
                }
            } else
            {
                // A new key stores this session's words and seconds.
                wordCountObj.put(wordcountKey, numberOfWordsRead + "|" + totalTimeSpentforWordRead);
                this.totalTimeSpent += totalTimeSpentforWordRead;
            }
        } else
        {
            if (wordCountObj == null)
            {
                wordCountObj = new JSONObject();
            }
            wordCountObj.put(wordcountKey, numberOfWordsRead + "|" + totalTimeSpentforWordRead);
            this.totalTimeSpent += totalTimeSpentforWordRead;
        }
    } catch (NumberFormatException e) {
        e.printStackTrace();
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return wordCountObj;
}

@Override
public void onPDFHideTime(String hideFrom){
    // A manual hide drops ebookpdf only when it matches prevMediaId; a broadcast hide drops the
    // broadcast info unless the view was closed automatically.
    if (hideFrom.equalsIgnoreCase(PDFTypes.MANUAL.pdfType())) {
        if (this.ebookpdf != null && this.ebookpdf.ebookID.equals(this.prevMediaId)) {
            this.ebookpdf = null;
        }
    } else if (hideFrom.equalsIgnoreCase(PDFTypes.BROADCASTED.pdfType())) {
        if (this.broadcastedPdfView != null && !this.broadcastedPdfView.isHasClosedAutomatically()) {
            this.broadcastedPdfView.setBroadcastedInfo(null);
        }
    }
}

	/**
	 * Stops the class status polling while paused, otherwise schedules the
	 * next poll after three seconds.
	 */
	private void pauseService(){

		// Polls run one at a time; the next is posted 3000 ms after each reply is handled.
		if(isPaused){
			if(mRunnable != null && getClassStatusHandler!= null){
				getClassStatusHandler.removeCallbacks(mRunnable);
				mRunnable = null;
			}
		}else{

			if(mRunnable == null){
				CreateGetClassStatus();
			}
			if(mRunnable != null && getClassStatusHandler!= null){
				getClassStatusHandler.postDelayed(mRunnable, 3000);
			}
		}
	}

	/*****
	 * Calls the CheckAndAssignGradeableItems API and, if requested, passes the
	 * result back to the web view.
	 *
	 * */
	private void callForCheckAndAssignGradeableItems(final boolean isHTMLCallback)

	{
		// The result is sent to the page only when requested; tab and save callers pass false.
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
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '%': sb.append("\\x25"); break;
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

			/**
			 * Reopens views that the buzz closed automatically, the same way the end-of-broadcast
			 * branch does.
			 */
			@Override
	public void onBuzzHide() {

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
		private final WeakReference<ILITStudentActivity> activityWeakReference;

		public GetClassStatusHandler(ILITStudentActivity activity) {
			activityWeakReference = new WeakReference<ILITStudentActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the activity be collected while replies are pending.
			final ILITStudentActivity studentActivity = activityWeakReference.get();
			if(studentActivity != null){
				switch (msg.what) {
				// DID_START does nothing and, unlike the other codes, does not schedule another poll.
				case ILITHttpConnection.DID_START: {
					break;
				}
				case ILITHttpConnection.DID_ERROR: {
					ILITUtility.log("ILITStudentActivity", "DID_ERROR "+ msg.obj.toString());
					studentActivity.pauseService();
				}
					break;
				case ILITHttpConnection.DID_SUCCEED: {
					String response = (String) msg.obj;
					if (studentActivity.ShowInvalidTokes(response) == false) {

						JSONObject jobj = null;
						
						try {
							jobj = new JSONObject(response);
							ILITUtility.log("ILITStudentActivity",
									"ClassStatusResponse : " + jobj.toString());
							// A 200 reply is parsed into latestClassStatus, the RATA book id is
							// sent to the page, and the views are updated; any other status is
							// thrown and printed, and polling continues.
							if (jobj.getInt("Status") == 200)

							{
								try {
									CallWebAPI callWebAPI = new CallWebAPI(
											myApp);
									studentActivity.latestClassStatus = callWebAPI
											.GetClassStatusParser(jobj
													.toString());

									if (studentActivity.latestClassStatus != null) {
										// The raw reply is kept so the media broadcast can be sent
										// the full status.
										studentActivity.latestClassStatus.setClassStatusResponse(response);
										JSONObject rataObj = new JSONObject();
										rataObj.put("currentRATABookID",
												studentActivity.latestClassStatus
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
				case ILITHttpConnection.SOCKET_TIME_OUT: {
					ILITUtility.log("ILITStudentActivity", "SOCKET_TIME_OUT "+ msg.obj.toString());
					studentActivity.pauseService();
				}
					break;
				case ILITHttpConnection.HTTP_HOST_CONNECTION_EXCEPTION: {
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

	@SuppressWarnings("unused")
	private boolean isOfflineDownloading;
	/**
	 * The class switch task, kept so its own callback can set its downloading flag.
	 */
	PostClassSelectionTask mPostClassSelectionTask;
	@Override
	public void onSyncStarted() {
		ILITUtility.log("ILITStudentActivity", "SYNC STARTED");
		// While true, assignment lists come from the database and the sync overlay stays up.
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

				// Only the assignments tab reloads after a sync; CURRENT is then cleared.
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
						myApp.appConstants.downURLFirstTime = "";
						// The cache status for the class gets the new grade revision, inserted
						// when no row exists yet.
						if (DBHelper.getInstance(myApp,getApplicationContext()).hasRecordInCacheStatus(myApp.appConstants.selectedClass.getClassID()))
						{
							DBHelper.getInstance(myApp,getApplicationContext()).updateCacheStatusWithGradeRevision(myApp.appConstants.gradeinfo.RevisionNumber);
						}
						else{
							DBHelper.getInstance(myApp,getApplicationContext()).insertGradeRevisionInCacheStatus(myApp.appConstants.selectedClass.getClassID(), myApp.appConstants.gradeinfo.ProductGradeID, myApp.appConstants.gradeinfo.RevisionNumber, myApp.appConstants.selectedClass.getClassrevisionnumber());
						}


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
						// A content error stops the switch but leaves polling to pauseService with
						// isPaused still set.
						showAlert(getResources().getString(
								R.string.alert_msg_appzip_error),
								ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
						isSwitchClassDownloadInProcess = false;
						pauseService();

					}

					@Override
					public void onUnzipAppCompleted() {

						// The chooser opens again when several classes exist.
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

		/**
		 * Downloads one video file and records it in the item's offline content details, marking
		 * the item offline when all listed files are recorded.
		 */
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
			// The address is CONTENT_BASE_URL followed by the path given as the first parameter;
			// the file is saved under its URL file name.
			String downloadURL = baseUrl + downloadUrl;
			URL url = new URL(downloadURL);
			URLConnection con = url.openConnection();
			con.connect();
			int lenghtOfFile = con.getContentLength();
			Log.i("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile+" url : "+url);
			// The file is copied in 16 KB chunks. The content length read above is only logged. Both
			// streams are closed however the copy ends.
			try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(filePathOnDevice + "/"
							+ ILITUtility.getFileName(downloadURL))) {
				byte data[] = new byte[16384];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}
				output.flush();
			}
			// Each downloaded URL is appended to a comma list used by the FGDownload log.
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
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isOfflineDownloading = false;
			// A failed download is not recorded, so the file is asked for again next time.
			if (result != null) {
				return;
			}

			ILITUtility.log("ILITStudentActivity",
					"Complete Video Downloading for " + currentVideoName);
			try {
				JSONObject respObj = new JSONObject();
				JSONArray contentArr = new JSONArray();
				JSONObject fileObj = new JSONObject();
				String contentResp = DBHelper
						.getInstance(
								myApp,
								getApplicationContext())
						.getContentOfflineDetails(currentItem);
				// The existing content list is extended with this file; with two of three already
				// recorded, this one makes three and marks the item offline.
				if(contentResp!=null&&!contentResp.equalsIgnoreCase(""))
				{
					JSONObject obj = new JSONObject(contentResp);
					contentArr = obj.getJSONArray("Content");
				}
				fileObj.put("FileStatus", "1");
				fileObj.put("File", currentVideoName);
				contentArr.put(fileObj);
				respObj.put("Content", contentArr);
				DBHelper.getInstance(myApp,
						getApplicationContext())
						.updateContentOfflineDetails(respObj.toString(),
								currentItem);
				String contentOfflineDetails = DBHelper
						.getInstance(
								myApp,
								getApplicationContext())
						.getContentOfflineDetails(currentItem);
				if(!contentOfflineDetails.equalsIgnoreCase(""))
				{
					JSONObject obj = new JSONObject(contentOfflineDetails);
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
    private long brackgroundloadtime = 0;

    /**
     * Drives the download and unzip chain from the download's and the unzip's started and completed
     * messages. The handler holds only a weak reference, so a pending message never keeps a
     * finished activity alive.
     */
    static class OnDemandHandler extends Handler {

        private final WeakReference<ILITStudentActivity> activityWeakReference;

        public OnDemandHandler(ILITStudentActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message message) {
            ILITStudentActivity context = activityWeakReference.get();
            if (context != null) {
                switch (message.what) {
                    // The download and unzip flags track on-demand work so GetAssignmentTOCInfo
                    // can cancel it.
                    case ILITOnDemandDownload.DOWNLOAD_STARTED: {
                        context.isDownloading = true;
                        break;
                    }
                    case ILITOnDemandDownload.DOWNLOAD_COMPLETED: {
                        // A null obj means success; arg1 gives the content type that finished.
                        context.isDownloading = false;
                        context.hideBackgroundProgress();
                        context.currentdownloader = null;
                        context.unzipTask = new ILITOnDemandUnzip();
                        context.unzipTask.setUnzipHandler(context.onDemandHandler);

                        // arg1 tells which content download finished; each one is unzipped with its own unzip type
                        if (message.arg1 == ILITOnDemandDownload.CONTENT_TYPE_MEDIA && message.obj == null) {
                            DBHelper.getInstance(ILITStudentActivity.myApp,
                                    context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_IMAGE_DOWNLOADED", true);
                            context.unzipTask.setUnzipType(ILITOnDemandUnzip.UNZIP_TYPE_MEDIA);
                            context.unzipTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    context.currentItemId + "_image.zip",
                                    ILITMessagePackets.getAssignmentAssetsPath(ILITStudentActivity.myApp, context.currentItemId, ILITOnDemandUnzip.UNZIP_TYPE_MEDIA)
                            );
                        } else if (message.arg1 == ILITOnDemandDownload.CONTENT_TYPE_AUDIO && message.obj == null) {
                            DBHelper.getInstance(ILITStudentActivity.myApp,
                                    context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_AUDIO_DOWNLOADED", true);
                            context.unzipTask.setUnzipType(ILITOnDemandUnzip.UNZIP_TYPE_AUDIO);
                            context.unzipTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    context.currentItemId + "_audio.zip",
                                    ILITMessagePackets.getAssignmentAssetsPath(ILITStudentActivity.myApp, context.currentItemId, ILITOnDemandUnzip.UNZIP_TYPE_AUDIO)
                            );
                        } else if (message.arg1 == ILITOnDemandDownload.CONTENT_TYPE_VIDEO && message.obj == null) {
                            DBHelper.getInstance(ILITStudentActivity.myApp,
                                    context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_VIDEO_DOWNLOADED", true);
                            context.unzipTask.setUnzipType(ILITOnDemandUnzip.UNZIP_TYPE_VIDEO);
                            context.unzipTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    context.currentItemId + "_video.zip",
                                    ILITMessagePackets.getAssignmentAssetsPath(ILITStudentActivity.myApp, context.currentItemId, ILITOnDemandUnzip.UNZIP_TYPE_VIDEO)
                            );
                        } else if (message.arg1 == ILITOnDemandDownload.CONTENT_TYPE_EBOOK) {
                            // A failed ebook download closes the dialog and hides the PDF view; no
                            // alert is shown here.
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateBookValue(context.currentEbookId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_JSON_DOWNLOADED", true);
                                String unzipLocation = ILITStudentActivity.myApp.appConstants.location +
                                        "/" +
                                        ILITStudentActivity.myApp.appConstants.productLibraryFolderPath +
                                        "/" + context.currentEbookId;

                                context.unzipTask.setUnzipType(ILITOnDemandUnzip.UNZIP_TYPE_EBOOK);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentEbookId + "_js.zip",
                                        unzipLocation
                                );
                            } else {
                                if (message.obj instanceof Exception) {
                                    if (context.progressDialog != null && context.progressDialog.isShowing()) {
                                        context.hideProgressDialog();
                                    }
                                    if (context.pdfView != null && context.pdfView.isShown()) {
                                        context.pdfView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } else if (message.arg1 == ILITOnDemandDownload.CONTENT_TYPE_EBOOK_MEDIA) {
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateBookValue(context.currentEbookId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_IMAGE_DOWNLOADED", true);
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateBookValue(context.currentEbookId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_BOOK_DOWNLOADED", true);
                                String unzipLocation = ILITStudentActivity.myApp.appConstants.location +
                                        "/" +
                                        ILITStudentActivity.myApp.appConstants.productLibraryFolderPath +
                                        "/" + context.currentEbookId + "/media";

                                context.unzipTask.setUnzipType(ILITOnDemandUnzip.UNZIP_TYPE_EBOOK_MEDIA);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentEbookId + "_image.zip",
                                        unzipLocation
                                );
                            } else {
                                if (message.obj instanceof Exception) {
                                    if (context.progressDialog != null && context.progressDialog.isShowing()) {
                                        context.hideProgressDialog();
                                    }
                                    if (context.pdfView != null && context.pdfView.isShown()) {
                                        context.pdfView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } else {
                            // Every arg1 not matched above falls through to here as the assignment
                            // JSON download. It unzips into the assignment folder, grouped by the
                            // selected grade code. A failed image, audio or video download also
                            // comes here, to the failure alert below.
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_JSON_DOWNLOADED", true);
                                String unzipLocation = ILITStudentActivity.myApp.appConstants.location +
                                        "/" +
                                        ILITStudentActivity.myApp.appConstants.productAssignmentFolderPath +
                                        "/" + ILITStudentActivity.myApp.appConstants.gradeinfo.GradeCode + "/" + context.currentItemId;
                                context.unzipTask.setUnzipType(ILITOnDemandUnzip.UNZIP_TYPE_JSON);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentItemId + "_js.zip",
                                        unzipLocation
                                );
                            } else {
                                if (message.obj instanceof Exception) {
                                    context.hideBackgroundProgress();
                                    ILITEventLogger.getInstance(ILITStudentActivity.myApp).setSYSLRSLogPacket(
                                            VerbIDs.DOWNLOAD_ERROR,
                                            context.currentItemId,
                                            "",
                                            0L,
                                            0L,
                                            ILITEventLogger.LOGType.SYSTEM
                                    );
                                    context.showAlert("Error in content downloading", ILITCustomDialogError.ALERT_SIMPLE_MESSAGE, new ILITCustomDialogError.ILITCustomDialogErrorListener() {
                                        @Override
                                        public void OnAlertOkButtonClicked(int result) {
                                            context.alertDialog.dismiss();
                                            if (context.progressDialog != null && context.progressDialog.isShowing()) {
                                                context.hideProgressDialog();
                                            }
                                            if (context.pdfView != null && context.pdfView.isShown()) {
                                                context.pdfView.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        @Override
                                        public void OnAlertYesButtonClicked(int result) {
                                        }

                                        @Override
                                        public void OnAlertCancelButtonClicked(int result) {
                                            // Unlike the OK path, this button calls
                                            // hideProgressDialog without checking that the dialog
                                            // exists or is showing.
                                            context.alertDialog.dismiss();
                                            context.hideProgressDialog();
                                            if (context.pdfView != null && context.pdfView.isShown()) {
                                                context.pdfView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    });
                                } else {
                                    if (context.progressDialog != null && context.progressDialog.isShowing()) {
                                        context.hideProgressDialog();
                                    }
                                }
                            }
                        }

                        break;
                    }
                    case ILITOnDemandUnzip.UNZIP_STARTED: {
                        context.isExtracting = true;
                        break;
                    }
                    case ILITOnDemandUnzip.UNZIP_COMPLETED: {
                        context.isExtracting = false;
                        context.unzipTask = null;
                        ILITUtility.log("ILITStudentActivity", "UNZIP_COMPLETED : ");

                        // An unzip that failed ends the chain with the content alert.
                        if (message.obj != null) {
                            context.hideProgressDialog();
                            context.showAlert(context.getString(R.string.alert_msg_appzip_error), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
                            break;
                        }
                        // arg1 is the unzip type that finished; each step starts the next content download
                        if (message.arg1 == ILITOnDemandUnzip.UNZIP_TYPE_JSON) {
                            context.getMediaOnDevice();
                        } else if (message.arg1 == ILITOnDemandUnzip.UNZIP_TYPE_VIDEO) {
                            context.getAudioOnDevice();
                        } else if (message.arg1 == ILITOnDemandUnzip.UNZIP_TYPE_AUDIO) {

                            try {
                                long endDateTime = System.currentTimeMillis();
                                ILITEventLogger.getInstance(ILITStudentActivity.myApp).setSYSLRSLogPacket(VerbIDs.FGDownload, context.currentItemId, ILITStudentActivity.myApp.appConstants.downLoadurls, context.frontdownloadtime, endDateTime, ILITEventLogger.LOGType.SYSTEM);
                                ILITStudentActivity.myApp.appConstants.downLoadurls = "";

                                String assgnInfo = context.createAssignmentLaunchPacket();
                                if (context.isAssignmentBroadCastOpen()) {
                                    context.assignmentBroadcastView.loadURL("javascript:GetAssignmentSlidesInfoCallback('" + assgnInfo + "')");
                                } else {
                                    if (context.webView != null) {
                                        context.webView.loadUrl("javascript:GetAssignmentSlidesInfoCallback('" + assgnInfo + "')");
                                    }
                                }
                                context.itemLaunchTime = System.currentTimeMillis();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            context.brackgroundloadtime = System.currentTimeMillis();
                            context.hideProgressDialog();

                        } else if (message.arg1 == ILITOnDemandUnzip.UNZIP_TYPE_MEDIA) {
                            context.getVideoOnDevice();
                        } else if (message.arg1 == ILITOnDemandUnzip.UNZIP_TYPE_EBOOK) {
                            context.getEbookMediaOnDevice();
                        } else if (message.arg1 == ILITOnDemandUnzip.UNZIP_TYPE_EBOOK_MEDIA) {
                            long endDateTime = System.currentTimeMillis();
                            ILITEventLogger.getInstance(ILITStudentActivity.myApp).setSYSLRSLogPacket(VerbIDs.FGDownload, context.getConcatenatedBookId(context.currentEbookId), ILITStudentActivity.myApp.appConstants.downLoadurls, context.frontdownloadtime, endDateTime, ILITEventLogger.LOGType.SYSTEM);
                            ILITStudentActivity.myApp.appConstants.downLoadurls = "";

                            context.launchEbook(true);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                super.handleMessage(message);
            }
        }
    }

    /**
     * Handles background content. CONTENT_COMPLETED unzips the finished download item on the thread
     * pool, and UNZIP_COMPLETED starts the next content download.
     */
    public static class TaskHandler extends Handler {
        private final WeakReference<ILITStudentActivity> activityWeakReference;

        public TaskHandler(ILITStudentActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ILITStudentActivity context = activityWeakReference.get();
            if (context != null) {
                switch (message.what) {
                    // The finished item is unzipped on the thread pool; its completion calls
                    // startDownloadContent for the next item.
                    case CommonResponseCode.CONTENT_COMPLETED: {
                        context.unzipTaskBackGround = new UnzipTaskBackGround(context, context.downloaditem)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.downloaditem.filename);
                        break;
                    }
                    case CommonResponseCode.UNZIP_COMPLETED: {
                        context.startDownloadContent();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                super.handleMessage(message);
            }
        }
    }

    /**
     * Start and stop pair for a broadcast.
     */
    public interface ILITBroadcastListener {
        void onBroadcastStart();

        void onBroadcastStop();
    }
}
