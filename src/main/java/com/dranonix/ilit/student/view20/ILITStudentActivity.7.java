package com.dranonix.ilit.student.view20;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dranonix.ilit.audiolib.Recorder;
import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.ilit.core.StateObject;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITOnDemandDownload;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.VerbIDs;
import com.dranonix.myeld.student.viewbts2017.R;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFFileStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,ILITCustomDialogError.ILITCustomDialogErrorListener,NetworkReceiver.NetworkInfoListener,ILITBroadcastView.BroadcastListener,ILITPDFViewListener,BuzzAlert.ILITBuzzViewListener,ILITAssignmentBroadcastView.AssignmrntBroadcastListener,OfflineDataSyncManager.OfflineDataSyncManagerListener
{
	ILITCustomDialogError alertDialog;
	
	ILITWebview webView;
	
	private int SCREEN_HEIGHT = 480;
    private int SCREEN_WIDTH = 480;
    public RelativeLayout bottomBarContainer;
    public RelativeLayout baseContainerLayout;
    
    public FrameLayout prg_lay;
    private FrameLayout prg_lay_downlaod;
    
    private ILITStudentQuizView2 studentQuizView;
    private ILITMediaBroadcastView mediaBroadCastView;
    private ILITBroadcastView epubBroadcastView;
    private ILITAssignmentBroadcastView assignmentBroadcastView;
    
	//Web browser components
	
	private ILITWebview webViewIFrame;
	private ILITWebview webViewMainView;
	
	String libraryURL="";
	String assignmentURL="";
	private String bookReviewURL="";
	String connectUrl;
	String notebookurl;
	String dashboardURL="";
	
	private PopupWindow appInfoPopup;
    
	private Thread retryThread;
	private JsHandler jsHandler;
	private OnDemandHandler onDemandHandler;
	private RelativeLayout containerLayout;
	private BroadcastReceiver networkReceiver;
	private boolean isOnline;
	
	private Dialog progressDialog;
	private GetClassStatusHandler getClassStatusHandler;
	ClassStatus classStatus = null;
	private Runnable mRunnable;
	
	private boolean isDownloading=false;
	private boolean isExtracting=false;
	private String currentEbookId="";
	boolean assignmenthit=false;
	
	Button bottomBarLibrary,bottomBarAssignments,bottomBarNotebooks,bottomBarDashboard,bottomBarStar;
	private Button bottomBarLogout;
	
	private ProgressDialog dialog;
	
	private IntentFilter intentFilter;
	
	protected AsyncTask<String, String, String> unzipTaskBackGround;
	
	private ArrayList<ILITClassInfo> initialList;
	
	private TextView classTxt;
	private TextView versionTxt;
	private TextView nametxt;
	private TextView configTxt;
	
	private String currentDeploymentOption;
	
	private AsyncTask<String, String, String> downloadTaskBackground;
	public AsyncTask currentdownloader=null;
	
	private ReaderController m_vPDF=null; 
	private Document doc=null;
	private PDFFileStream stream =null;
	
	public long startDateTime;
	long tabstartDateTime;
	StateObject stateObject;
	
	private boolean isPaused=false;
	Recorder recorder=null;
	private boolean isSwitchClassDownloadInProcess;
	
	
	/**
	 * Makes sure the ebook folder exists, with a media subfolder, and then downloads the ebook's
	 * script archive into it. The download reports to onDemandHandler.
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
		// content type 7: ebook scripts package
		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(7, ILITStudentActivity.this);
		// The running task is kept in currentdownloader so that it can be referenced while it is
		// in progress.
		currentdownloader = downloadTask;

		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { download_url, filePath });

	}

	/**
	 * Downloads the ebook's image archive into the media subfolder created by
	 * getEbookContentOnDevice.
	 */
	private void getEbookMediaOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getEbookMediaOnDevice : ");
		String download_url = myApp.appConstants.gradeinfo.libraryPath + "/"+ currentEbookId + "_image.zip";
		String filePath = myApp.appConstants.location + "/"+ myApp.appConstants.productLibraryFolderPath+ "/" + currentEbookId + "/media";
		// content type 10: ebook image package
		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(10, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { download_url, filePath });
	}
	
	/**
	 * Reads a whole file into one string. Line breaks are dropped, and on an I/O error whatever
	 * was read so far (possibly an empty string) is returned.
	 */
	private String readPageContent(String filename)
    {
        StringBuilder contentBuilder = new StringBuilder();
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            String str;
            while ((str = in.readLine()) != null)
            {
                contentBuilder.append(str);
            }
            in.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        String content = contentBuilder.toString();
        return content;
    }
	
	/**
	 * Same behaviour as readPageContent: line breaks are dropped and partial content is returned
	 * on error.
	 */
	private String readFileContent(String filename)
	{
	    StringBuilder contentBuilder = new StringBuilder();
	    try
	    {
	        BufferedReader in = new BufferedReader(new FileReader(filename));
	        String str;
	        while ((str = in.readLine()) != null)
	        {
	            contentBuilder.append(str);
	        }
	        in.close();
	    } catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    String content = contentBuilder.toString();
	    return content;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The assignment flag is reset on every click and is only set again when the Assignments
		// tab is newly selected.
		assignmenthit=false;
		tabstartDateTime = System.currentTimeMillis();
		if(webView !=null)
		{
			// The current web view is shown again on every click, in case something else had
			// hidden it.
			webView.setVisibility(View.VISIBLE);
		}
		
		switch(v.getId())
		{
		case R.id.stu_exitButtonId:
			ShowExitAlert();
			break;
		case R.id.bottomBarReview:
			// The review page is shown in the iframe view, and the iframe view then becomes the
			// current webView, so later tab clicks load into it.
			webViewMainView.setVisibility(View.INVISIBLE);
			webViewIFrame.setVisibility(View.VISIBLE);
			webView = webViewIFrame;
			webView.loadWebPage(bookReviewURL);
			break;
		case R.id.bottomBarLibrary:
			// A tab that is already selected is not reloaded.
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
			// The current-section preference is saved even when the tab is already selected.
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
				if(!appInfoPopup.isShowing())
				{
					nametxt.setText(myApp.appConstants.lmgperson.getUserFullName());
					configTxt.setText(myApp.appConstants.selectedClass.getDeploymentOptionNumber()+" - "+currentDeploymentOption);
					versionTxt.setText(ILITUtility.getDisplayAppVersion(myApp)+"["+myApp.appConstants.lmgperson.getAppZipRevisionNo()+"]");
					classTxt.setText(myApp.appConstants.selectedClass.getClassName());
					// The popup is positioned at the right edge and lifted above the bottom bar.
					// For example, a 480 px screen, a 200 px popup and a 60 px bar give y = 480 -
					// (200 + 60 - 14) = 234.
					appInfoPopup.showAtLocation(v,Gravity.NO_GRAVITY,SCREEN_WIDTH-appInfoPopup.getWidth(),SCREEN_HEIGHT-(appInfoPopup.getHeight()+bottomBarContainer.getHeight() - 14));
				}
				else
				{
					appInfoPopup.dismiss();
				}
			break;
			
		}
	}
	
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
		// Back only closes fullscreen video; in all other cases it is consumed and does nothing.
		if(webView.isVideoViewEnable())
		{
			webView.mWebChromeClient.onHideCustomView();
		}
			
	}
	
	public void showAlert(String msg,int type)
	{
		// One dialog instance is reused, so the listener given when it is first created stays in
		// effect for later calls.
		if(alertDialog == null)
		{
			alertDialog = new ILITCustomDialogError(ILITStudentActivity.this,R.style.CustomDialogWhiteError,this);
		}
		alertDialog.setDialogText(getString(R.string.alert_msg_title),msg,type);
		alertDialog.show();
	}
		
	public void showAlert(String msg,int type,ILITCustomDialogError.ILITCustomDialogErrorListener _listener)
	{
		// The listener is only applied if the dialog has not been created yet; otherwise the
		// existing dialog keeps its original listener.
		if(alertDialog == null)
		{
			alertDialog = new ILITCustomDialogError(ILITStudentActivity.this,R.style.CustomDialogWhiteError,_listener);
		}
		alertDialog.setDialogText(getString(R.string.alert_msg_title),msg,type);
		alertDialog.show();
	}
	
	private void ShowExitAlert()
	{
		// 2: exit app alert
		showAlert(getString(R.string.alert_msg_leavesession), 2);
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
		// Type 7 is the only type for which OK closes the activity.
		case 7: // forced exit alert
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
		case 2: // exit app alert
			// The logout start time is recorded here, at the moment the user confirms, and is used
			// as the start of the logout event's duration.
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
			pauseService();
		}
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
			// The receiver is registered only once per activity instance, so repeated resumes do
			// not stack up duplicate connectivity registrations. It is unregistered in onDestroy.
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
		// The download dialog is only dismissed when no download is running, so a download still
		// in progress after a resume keeps its dialog on screen.
		if(!isDownloading && dialog != null)
		{
			dialog.dismiss();
		}
		
		// The progress layer stays visible while an extraction is in progress and is hidden
		// otherwise.
		if(!isExtracting)
		{
			prg_lay.setVisibility(View.GONE);
		}
		
		super.onPostResume();
	}
	
	private void showProgressDialog(){
		// The dialog is created lazily and is not cancelable, so the user cannot dismiss it while
		// a call is pending.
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
	

	private void logoutSession(){
		
		showProgressDialog();
		
		// When offline, the server logout call is skipped and local cleanup runs at once, so the
		// user can still leave the session without a network.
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
	 * Pending status polls are cancelled first, the logout event is recorded and the logs are
	 * flushed, and only after that is event logging stopped and the activity finished.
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
	 * Background download and unzip tasks are cancelled before the views and handlers they report
	 * to are cleared.
	 */
	private void finishStudentActivity(){
		
		if(downloadTaskBackground!=null && !downloadTaskBackground.isCancelled()){
			downloadTaskBackground.cancel(true);
		}
		
		if(unzipTaskBackGround!=null && !unzipTaskBackGround.isCancelled()){
			unzipTaskBackGround.cancel(true);
		}
		
		// The URL queue is cleared so that it does not outlive the session.
		myApp.urlQueue = null;
		clearViews();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() 
	{
		// The download and extraction flags are copied into the retained state object so that a
		// recreated activity can restore them; onResume reads isExtracting from it to bring the
		// progress layer back.
		stateObject.setDownloading(isDownloading);
		stateObject.setExtracting(isExtracting);
	    return stateObject;
		
    }

	@Override
	protected void onDestroy() {
		// The shared app constants, PDF reader, document and stream are only released when a retry
		// thread was started. Without one, only the network receiver is unregistered here.
		if(retryThread!=null){
			try {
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
				// The reader view is closed before the document, and the document before the file
				// stream it reads from.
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
				
				// Temporary files left by the PDF library are removed once the reader, document
				// and stream have been closed.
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
	 * Releases the web views, handlers, layouts and PDF resources. Any exception is caught and
	 * logged, so teardown cannot crash the caller.
	 */
	private void clearViews(){
		ILITUtility.log("ILITStudentActivity", "clearViews : ");
		try {
			
			// Passing null as the token removes every pending message and callback for mRunnable,
			// not just the first one, so no class-status poll can fire after the views are torn
			// down.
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

}
