/*
 * Downloads one remote file into a local folder on a background thread and reports the start and
 * the end through an optional Handler. The task is given a path relative to a base URL and a
 * target folder; it first tries the configured content base URL and, if that fails and the grade's
 * own base URL is different, tries that one too. Each failed attempt is logged as a download
 * error. On success, the full URL is appended to the application's comma-separated list of
 * downloaded URLs. The handler must be set before the task is executed, or the start message is
 * skipped.
 */
package com.dranonix.ilit.utility;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dranonix.ilit.student.view20.ILITStudentActivity;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("unused")
public class ILITOnDemandDownload extends AsyncTask<String, Integer, String> {
    /**
     * Constants used in the downloadHandler
     */
    public static final int DOWNLOAD_STARTED = 1;
    @SuppressWarnings("unused")
    public static final int DOWNLOAD_IN_PROGRESS = 2;
    public static final int DOWNLOAD_COMPLETED = 3;
    /**
     * Constants for use in the downloadType variable
     */
    public static final int CONTENT_TYPE_DOCS = 4;
    public static final int CONTENT_TYPE_JSON = 5;
    public static final int CONTENT_TYPE_MEDIA = 6;
    public static final int CONTENT_TYPE_EBOOK = 7;
    public static final int CONTENT_TYPE_AUDIO = 8;
    public static final int CONTENT_TYPE_VIDEO = 9;
    public static final int CONTENT_TYPE_EBOOK_MEDIA = 10;
    /**
     * Stays null when a download succeeds; otherwise it holds the last failure, which is handed to
     * the handler as the message object.
     */
    private Exception ex = null;
    ILITStudentApplication myApp;
    /**
     * Instance variables
     */
    private String downloadUrl;
    private String filePathOnDevice;
    private int downloadType = 0;
    private Handler downloadHandler;
    /**
     * The activity is held weakly so that a running download does not keep it in memory; the
     * application object is taken from it once, in the constructor.
     */
    private WeakReference<ILITStudentActivity> activity;

    /**
     * Constructor
     *
     * @param type - the content type to be downloaded
     */
    public ILITOnDemandDownload(int type, ILITStudentActivity activity) {
        downloadType = type;
        this.activity = new WeakReference<>(activity);
        myApp = (ILITStudentApplication) activity.getApplication();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (downloadHandler != null) {
            downloadHandler.sendEmptyMessage(DOWNLOAD_STARTED);
        }
    }

    @Override
    protected String doInBackground(String... sUrl) {

        // The first argument is the path relative to a base URL and the second is the local folder
        // that receives the file; both are needed, since downloadFunc reads them.
        downloadUrl = sUrl[0];
        filePathOnDevice = sUrl[1];

        ILITUtility.log("ILITOnDemandDownload", "downloadURL : " + downloadUrl);

        /*
         * first try downloading content from ILIT cloud
         * if download fails then try downloading from the grade file directly
         */
        try {
            downloadFunc(myApp.appConstants.CONTENT_BASE_URL);
        } catch (Exception e) {

            // The fallback is tried only when the grade's base URL differs from the configured
            // one; if they are the same, the first failure is final.
            if (!myApp.appConstants.CONTENT_BASE_URL.equals(myApp.appConstants.gradeinfo.ContentBaseURL)) {

                ILITEventLogger iev = ILITEventLogger.getInstance(myApp);
                // The log key is the full URL that failed, made of the base URL plus the relative
                // path.
                String otherkey = myApp.appConstants.CONTENT_BASE_URL + downloadUrl;
                iev.setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "",
                        otherkey, 0, 0, ILITEventLogger.LOGType.SYSTEM);

                try {
                    // For script zip downloads, the activity's item launch time is reset before
                    // the retry, but only if the activity is still alive.
                    if (downloadUrl.endsWith("_js.zip") && activity != null && activity.get() != null) {
                        activity.get().itemLaunchTime = System.currentTimeMillis();
                    }
                    downloadFunc(myApp.appConstants.gradeinfo.ContentBaseURL);
                } catch (Exception e1) {
                    ex = e1;
                    otherkey = myApp.appConstants.gradeinfo.ContentBaseURL + downloadUrl;
                    iev.setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "",
                            otherkey, 0, 0, ILITEventLogger.LOGType.SYSTEM);
                    return null;
                }

            } else {
                ex = e;
                return null;
            }

        }
        // The task never returns a result; success or failure is signalled only through ex.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        if (downloadHandler != null) {
            // arg1 carries the content type that was requested and obj carries the exception, or
            // null on success, so one handler can serve several downloads.
            downloadHandler.obtainMessage(DOWNLOAD_COMPLETED, downloadType, 0, ex).sendToTarget();
        }
        super.onPostExecute(result);
    }

    public void setDownloadHandler(Handler downloadHandler) {
        this.downloadHandler = downloadHandler;
    }

    public Handler getDownloadHandler() {
        return downloadHandler;
    }

    public void downloadFunc(String urlstr) throws IOException {
        int count;
        // The relative path is appended to the base URL without any separator, so the base must
        // end in "/" or the path must begin with one.
        urlstr = urlstr + downloadUrl;
        URL url = new URL(urlstr);
        URLConnection con = url.openConnection();
        con.connect();
        // this will be useful so that you can show a tipical 0-100%
        // progress bar
        int lenghtOfFile = con.getContentLength();
        Log.i("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile + " url : " + url);

        // download the file; both streams are closed however the copy ends
        try (InputStream input = new BufferedInputStream(url.openStream());
             OutputStream output = new FileOutputStream(filePathOnDevice + "/" + ILITUtility.getFileName(urlstr))) {

            // Reads the stream in 16 KB chunks.
            byte data[] = new byte[16384];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                output.write(data, 0, count);
                // Reports the percentage done so far; for example, 8192 bytes of a 16384-byte file
                // gives 819200 / 16384 = 50.
                publishProgress((int) (total * 100) / lenghtOfFile);
            }

            output.flush();
        }
        // A comma is added only if the list already has entries, so an empty list becomes "u1" and
        // then "u1,u2".
        if (myApp.appConstants.downLoadurls.length() > 0) {
            myApp.appConstants.downLoadurls = myApp.appConstants.downLoadurls + ",";
        }
        myApp.appConstants.downLoadurls = myApp.appConstants.downLoadurls + urlstr;

    }
}
