/*
 * Downloads one DownloadItem into the app location, saving it under the name passed as params[1]
 * and reporting percent progress to the activity. The first attempt uses CONTENT_BASE_URL. On any
 * exception it logs a download error and retries once with the grade's ContentBaseURL. Progress is
 * set to 0 before the task starts and after it ends. Each successful download appends its full URL
 * to the comma-separated downURLFirstTime.
 */
package com.dranonix.ilit.utility;

import android.os.AsyncTask;
import android.util.Log;

import com.dranonix.ilit.student.view20.ILITStudentActivity;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download the content in the background ,based on the Current ILITStudentActivity and DownloadItem
 * 
 */
public class DownloadTaskBackground extends AsyncTask<String, String, String> implements CommonResponseCode {
	
	private DownloadItem downloaditem = null;
	public final String TAG = "DownloadTaskBackGround";
	private ILITStudentActivity activity;
	private ILITStudentApplication myApp=null;
	public DownloadTaskBackground(ILITStudentActivity activity, DownloadItem downloaditem) {
		super();
		this.downloaditem = downloaditem;
		this.activity=activity;
		myApp=(ILITStudentApplication)activity.getApplication();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.updateBackgroundProgressdata(0);
	}

	private String whichZip="";
	@Override
	protected String doInBackground(String... params) {
		// execute needs at least two params; with fewer, the index throws
		// ArrayIndexOutOfBoundsException before either attempt is made.
		ILITUtility.log(TAG, "doInBackground : params[0]"+params[0]+" params[1] : "+params[1]);
		this.whichZip=params[1];

		try {
			getContent(myApp.appConstants.CONTENT_BASE_URL,whichZip);
		} catch (Exception e) {
			ILITEventLogger eventLogger = ILITEventLogger.getInstance(myApp);
			eventLogger.setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "", myApp.appConstants.CONTENT_BASE_URL+downloaditem.url, 0L,0L, ILITEventLogger.LOGType.SYSTEM);
			// When the fallback base differs and the file is a _js.zip, itemLaunchTime is
			// restarted before the retry.
			if(!myApp.appConstants.CONTENT_BASE_URL.equals(myApp.appConstants.gradeinfo.ContentBaseURL)&&whichZip.endsWith("_js.zip"))
				activity.itemLaunchTime =  System.currentTimeMillis();
			
			try {
				getContent(myApp.appConstants.gradeinfo.ContentBaseURL,whichZip);
			} catch (Exception e1) {
				eventLogger.setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "", myApp.appConstants.gradeinfo.ContentBaseURL+downloaditem.url, 0L,0L, ILITEventLogger.LOGType.SYSTEM);
				e.printStackTrace();
			}
			
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		activity.updateBackgroundProgressdata(0);
		// CONTENT_COMPLETED tells the activity the background download ended, whether it succeeded
		// or not.
		activity.taskHandler.sendEmptyMessage(CONTENT_COMPLETED);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the percent as decimal text, produced by getContent.
		activity.updateBackgroundProgressdata(Integer.valueOf(values[0]));
	}
	
	
	private void getContent(String contentbseurl,String filename)throws Exception {
		String downloadedUrl=contentbseurl+downloaditem.url;
		URL url = new URL(downloadedUrl);
		
		
		// This connection is used only for the length; the data comes from a second stream opened
		// by url.openStream.
		URLConnection con = url.openConnection();
		con.connect();
		// getContentLength returns -1 when the server sends no length, which makes the percentages
		// below negative.
		int lenghtOfFile = con.getContentLength();
		 
		Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
 
		// download the file
		InputStream input = new BufferedInputStream(url.openStream());
		OutputStream output = new FileOutputStream(myApp.appConstants.location +"/" +filename);
		byte data[] = new byte[16384];
		long total = 0;
		int count=0;
		while ((count = input.read(data)) != -1) {
			total += count;
			// publishing the progress....
			output.write(data, 0, count);
			// For example, 8,192 of 16,384 bytes publishes "50".
			publishProgress(""+(int)((double)total/lenghtOfFile*100.0));
		}

		output.flush();
		output.close();
		input.close();
		// The comma goes in only after the first entry, so the value grows as "u1", then "u1,u2".
		if(myApp.appConstants.downURLFirstTime.length()>0)
			myApp.appConstants.downURLFirstTime+=",";
		myApp.appConstants.downURLFirstTime+=downloadedUrl;
		
	}
	
}
