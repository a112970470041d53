/*
 * Process-wide application object that holds state the screens share: content constants, the
 * stored token, the download queue, the offline flag, the app version and the Google Analytics
 * objects. onCreate fills these in order: version, constants, token, analytics, then the event
 * helper. Until it has run, callers see nulls. The two path builders join grade info from the
 * constants into media folder paths.
 */
package com.dranonix.ilit.student.view20;

import android.app.Application;
import android.app.PendingIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.dranonix.ilit.core.TokenClass;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.GoogleAnalyticEvents;
import com.dranonix.ilit.utility.ILITConstants;
import com.dranonix.ilit.utility.QueueDS;

public class ILITStudentApplication extends Application{
	private static final int GA_DISPATCH_INTERVAL = 15; // local dispatch period in seconds
	/**
	 * Set to false, so hits are sent instead of being discarded.
	 */
	private static final boolean GA_IS_DRY_RUN = false;
	private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
	
	private static final String GA_TRACKER_ID = "UA-00000000-0";
	private static GoogleAnalytics mGa;
	private static Tracker mTracker;
	/**
	 * The analytics objects are static, so getGATracker and getGAInstance work without an
	 * application reference. Both return null until onCreate has called this method.
	 */
	private void initializeGA() {
		mGa = GoogleAnalytics.getInstance(ILITStudentApplication.this);
		mTracker = mGa.getTracker(GA_TRACKER_ID);
		GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_INTERVAL);
		mGa.setDryRun(GA_IS_DRY_RUN);
		mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);		
	}

	public static Tracker getGATracker() {
		return mTracker;
	}
	
	public static GoogleAnalytics getGAInstance() {
		return mGa;
	}	

	public ILITConstants appConstants ;
	public String appType = "andrd";
	public TokenClass token = null;
	public GoogleAnalyticEvents gaEvents = null;
	public QueueDS<DownloadItem> urlQueue;
	public boolean isOfflineMode;	
	public String version ="";
	public PendingIntent pendingIntent;
	
	/**
	 * Example: base B/, product P, grade G and item 7 give B/P/curriculum/G/7/media/.
	 * String.valueOf turns a null base into the text null.
	 */
	public String getLessonVideoPath(String itemID) {
		return new StringBuilder(String.valueOf(appConstants.gradeinfo.ContentBaseURL)).append(appConstants.selectedClass.getProductCode())
				.append("/curriculum/").append(appConstants.gradeinfo.GradeCode).append("/").append(itemID)
				.append("/media/").toString(); 
	}
	
	/**
	 * Same shape as the lesson path, with the assignment path in place of the product and
	 * curriculum parts; for example, path A gives B/A/G/7/media/.
	 */
	public String getAssignmentVideoPath(String itemID) {
		return new StringBuilder(String.valueOf(appConstants.gradeinfo.ContentBaseURL))
				.append(appConstants.gradeinfo.assignmentPath).append("/").append(appConstants.gradeinfo.GradeCode).append("/")
				.append(itemID).append("/media/").toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName; 

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}		
		appConstants  = new ILITConstants(this);
		token  = TokenClass.GetDbVale(this);
		initializeGA();
		try {
			// A failure while building the event helper is printed and leaves gaEvents null, so
			// callers must check it.
			gaEvents = new GoogleAnalyticEvents(ILITStudentApplication.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
