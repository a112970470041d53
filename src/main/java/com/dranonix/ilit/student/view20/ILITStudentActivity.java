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

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,
		ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
		ILITBroadcastView.BroadcastListener,ILITPDFViewListener,BuzzAlert.ILITBuzzViewListener, ILITAssignmentBroadcastView.AssignmrntBroadcastListener,OfflineDataSyncManager.OfflineDataSyncManagerListener {
	
	private static final String TAG = "ILITStudentActivity";
	
	
	ILITWebview webView;
	private ILITWebview webViewIFrame;
	
	private FrameLayout clschooser;
	Button bottomBarNotebooks;
	Button bottomBarLibrary;
	Button bottomBarAssignments;
	Button bottomBarDashboard;
	Button bottomBarStar;
	private Button bottomBarLogout;
	private Button bottomBarReview;
	public RelativeLayout bottomBarContainer;

	/**
	 * Both flags default to false until set elsewhere.
	 */
	protected boolean logout,broadcastOn;
		
	public boolean isTOCopen;
	private RelativeLayout containerLayout;
	public RelativeLayout baseContainerLayout;
	protected JSONObject LibraryPrgressJSON; 
	/**
	 * Holds a time in milliseconds, with zero meaning no PDF open time has been recorded.
	 */
	private long currentPDFopenTime = 0l;
	
	public boolean isBookOpen;
	/**
	 * Both start at 480 as defaults; code that reads them before the real display size is measured
	 * sees a 480 by 480 square.
	 */
	private int SCREEN_WIDTH = 480,SCREEN_HEIGHT = 480;
	private LinearLayout bottomBarTabContainer;
	
	public FrameLayout prg_lay; 
	private FrameLayout syncFrameLayout;
	private FrameLayout prg_lay_downlaod;
	private RelativeLayout loadingscreen;
	public TextView progressupdate;
	private TextView configTxt,downloadprogress;
	private TextView versionStatus;
	private TextView versionTxt;
	private TextView classTxt;
	private TextView nametxt;
	/**
	 * Starts true, so the activity counts as allowed to continue until this is cleared.
	 */
	public boolean notStop = true;
	private JsHandler jsHandler;
	private TextView notificationView;

	@Override
	public void onLowMemory() {
		// Both calls only request collection; the runtime may ignore them, so this cannot be
		// relied on to free memory before the system acts.
		System.gc();
		Runtime.getRuntime().gc();
		super.onLowMemory();
	}

	// Handles messages from the web view: 200 carries JSON parameters, 303 is a memory warning.
	private static class JsHandler extends Handler{
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * handleMessage drops any message that arrives after the activity is gone.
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
					case 200:
						// This null check is redundant with msg.obj still unchecked; a 200 message
						// with a null obj throws on toString.
						if (msg != null) {
							studentActivity.ParseJsonParameter(msg.obj.toString());
						}
						break;
					case 303:
						ILITUtility.log(TAG, "MEMORY_WARING_MESSAGE");
						System.gc();
						Runtime.getRuntime().gc();
						break;
					default:
						break;
				}
				// The superclass call only runs while the activity is still reachable; messages
				// for a collected activity are ignored entirely.
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * These start empty rather than null so string use before the URLs are set does not throw.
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
	private boolean isPDF = false,isPDFBroadcast = false;
	private ProgressDialog dialog;
	
	public ImageView connectstatusimg;
    private RelativeLayout sync_Container;
    CustomClassListAdapter adapter;
    private ListView classListView;
    private BuzzAlert buzzdialog;
    private ILITAssignmentBroadcastView assignmentBroadcastView;
	public TaskHandler taskHandler;
    private GetClassStatusHandler getClassStatusHandler;
	private View mainWebView;
	private View mainWebViewIframe;
	public long startDateTime, itemLaunchTime;
	private OnDemandHandler onDemandHandler;
	protected ILOnDemandUnzipPlaceholder unzipTaskPlaceholderUnused;
}
