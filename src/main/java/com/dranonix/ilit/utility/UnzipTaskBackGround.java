/*
 * Runs a zip extraction off the main thread. The archive, named by the first parameter, is
 * extracted from the app's storage location into that same location, and is deleted once
 * extraction succeeds. The activity's progress text is cleared before and after. When the task
 * finishes, the activity's taskHandler receives UNZIP_COMPLETED, so the activity must have
 * taskHandler and progressupdate set up before execute is called.
 */
package com.dranonix.ilit.utility;

import android.os.AsyncTask;

import com.dranonix.ilit.student.view20.ILITStudentActivity;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.File;

public class UnzipTaskBackGround extends AsyncTask<String, String, String> implements CommonResponseCode {

	private ILITStudentApplication myApp = null;

	private DownloadItem downloaditem;
	private ILITStudentActivity activity;
	private String whichZip;

	public final String TAG = "UnzipTaskBackGround";

	public UnzipTaskBackGround(ILITStudentActivity activity, DownloadItem downloadItem) {
		super();
		this.downloaditem = downloadItem;
		this.activity = activity;
		myApp = (ILITStudentApplication) activity.getApplication();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.progressupdate.setText("");
	}

	@Override
	protected String doInBackground(String... params) {
		whichZip = params[0];
		UnzipUtil unzipUtil = new UnzipUtil(myApp, myApp.appConstants.location + "/" + params[0], myApp.appConstants.location + "/", downloaditem.track);
		try {
			unzipUtil.unzip();
			// Reached only when unzip did not throw, so a failed extraction leaves the archive in
			// place.
			File f = new File(myApp.appConstants.location + "/" + whichZip);
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		ILITUtility.log(TAG, "Extract onPostExecute");
		activity.progressupdate.setText("");
		// UNZIP_COMPLETED is sent whether or not extraction succeeded.
		activity.taskHandler.sendEmptyMessage(UNZIP_COMPLETED);
	}

}
