package com.dranonix.ilit.utility;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;

/**
 * Runs an OnDemandUnzip on a background thread and reports start and completion to an optional
 * Handler. Execute with params[0] as the zip file name and params[1] as the folder holding it.
 */
public class ILITOnDemandUnzip extends AsyncTask<String, String, String> {

	private String filename, filePath;
	private Exception error;

	private static final String TAG = "ILITOnDemandUnzip";
	private Handler unzipHandler;
	private int unzipType;
	public static final int UNZIP_STARTED = 11;
	public static final int UNZIP_IN_PROGRESS = 12;
	public static final int UNZIP_COMPLETED = 13;
	public static final int UNZIP_TYPE_DOCS = 14;
	public static final int UNZIP_TYPE_JSON = 15;
	public static final int UNZIP_TYPE_MEDIA = 16;
	public static final int UNZIP_TYPE_EBOOK = 17;
	public static final int UNZIP_TYPE_AUDIO = 18;
	public static final int UNZIP_TYPE_VIDEO = 19;
	public static final int UNZIP_TYPE_EBOOK_MEDIA = 20;

	@Override
	protected void onPreExecute() {
		if (unzipHandler != null) {
			unzipHandler.sendEmptyMessage(UNZIP_STARTED);
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		filename = params[0];
		filePath = params[1];
		ILITUtility.log(TAG, "fileName : " + filename + " filePath : " + filePath);

		OnDemandUnzip unzipUtil = new OnDemandUnzip(filename, filePath);
		try {
			unzipUtil.unzip();
		} catch (Exception e) {
			e.printStackTrace();
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (unzipHandler != null) {
			// obj is the exception when unzip threw, null otherwise. arg1 carries the type given
			// to setUnzipType so one handler can serve several tasks.
			unzipHandler.obtainMessage(UNZIP_COMPLETED, unzipType, 0, error).sendToTarget();
		}
		// The archive is removed after a successful extraction; a failed one keeps it.
		File f = new File(filePath + "/" + filename);
		if (error == null && f.exists()) {
			f.delete();
		}
		ILITUtility.log(TAG, "Extract onPostExecute");
	}

	/**
	 * @param unzipHandler
	 *            the unzipHandler to set
	 */
	public void setUnzipHandler(Handler unzipHandler) {
		this.unzipHandler = unzipHandler;
	}

	/**
	 * @return the unzipHandler
	 */
	public Handler getUnzipHandler() {
		return unzipHandler;
	}

	/**
	 * @param unzipType
	 *            the unzipType to set
	 */
	public void setUnzipType(int unzipType) {
		this.unzipType = unzipType;
	}

	/**
	 * @return the unzipType
	 */
	public int getUnzipType() {
		return unzipType;
	}
}
