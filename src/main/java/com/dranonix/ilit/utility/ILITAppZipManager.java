/*
 * Downloads a zip from a URL into a folder, then unpacks it in place, reporting each stage to a
 * caller-supplied Handler through the integer codes declared below. Both jobs run as AsyncTasks:
 * downloadAppZip records the target folder in downloadLocation and starts DownloadTaskApp, and
 * extractAppZip starts UnzipTask, which resolves its file name and every entry against that same
 * field. So extractAppZip only finds the archive after downloadAppZip has been called on this
 * instance. Any failure sends a failure code and clears the tmp folder under the app location. On
 * the UI side, progress text goes to the activity.
 */
package com.dranonix.ilit.utility;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dranonix.ilit.student.view20.ILITLoginActivity;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ILITAppZipManager {
    
    /**
     * One shared manager is kept here, so the handler, activity and download folder stored on it
     * are common to every caller of getInstance.
     */
    private static ILITAppZipManager instance = null;
    private String downloadLocation;
    /**
     * Receives the stage codes; every send checks it for null, so a null handler just silences
     * notifications.
     */
    private Handler appZiphandler;
    private FragmentActivity activity;
    private ILITStudentApplication myApp;
    private static final String TAG = ILITAppZipManager.class.getSimpleName();
    /**
     * These values are sent as Message.what; download completion and failure also put the URL in
     * Message.obj, while unzip messages put an empty string there.
     */
    public static final int DOWNLOAD_STARTED = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_COMPLETED = 3;
    public static final int UNZIP_STARTED = 4;
    public static final int UNZIP_INPROGRESS = 5;
    public static final int UNZIP_COMPLETED = 6;
    public static final int DOWNLOAD_FAILED = 7;
    public static final int UNZIP_FAILED = 8;
    
    /**
     * The activity's Application is cast to ILITStudentApplication, so the activity must belong to
     * that application class or construction throws.
     */
    public ILITAppZipManager(Handler _handler, FragmentActivity _activity) {
        appZiphandler = _handler;
        activity = _activity;
        myApp = (ILITStudentApplication) activity.getApplication();
    }
    
    /**
     * Lazy and unsynchronized: only the first call's handler and activity are used, and later
     * calls get that same object with their arguments ignored.
     */
    public static ILITAppZipManager getInstance(Handler _handler, FragmentActivity _activity) {
        if (instance == null) {
            instance = new ILITAppZipManager(_handler, _activity);
        }
        return instance;
    }
    
    /**
     * The folder is created first so the task can open its output file; the location is joined
     * directly to the file name, so it needs a trailing separator.
     */
    public void downloadAppZip(String url, String location) {
        this.downloadLocation = location;
        checkDir(this.downloadLocation);
        
        DownloadTaskApp task = new DownloadTaskApp();
        task.execute(url, location);
    }
    
    /**
     * The name is appended to the location from the last downloadAppZip call, for example the name
     * of the downloaded file.
     */
    public void extractAppZip(String zipFileName) {
        UnzipTask task = new UnzipTask();
        task.execute(zipFileName);
    }
    
    /**
     * mkdirs also creates missing parent folders; its result is not checked, so a failure shows up
     * later when a file is opened there.
     */
    private void checkDir(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
    
    // true when the given path resolves inside the download location
    private boolean isInsideDownloadLocation(String path) throws IOException {
        // Both sides are canonicalised and the base gets a trailing separator, so with base /d/app
        // an entry "../x" becomes /d/x and fails, and a sibling /d/app2 does not match "/d/app/".
        String base = new File(String.valueOf(downloadLocation)).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }
    
    /**
     * The tmp folder under the app location is removed even when no handler is set.
     */
    private void notifyFailure(int what, String downloadURL) {
        
        if (appZiphandler != null) {
            Message msg = appZiphandler.obtainMessage();
            msg.what = what;
            msg.obj = downloadURL;
            appZiphandler.sendMessage(msg);
        }
        ILITUtility.rmDir(myApp.appConstants.location + "/tmp");
    }
    
    private void notifySuccess(int what, String downloadURL) {
        if (appZiphandler != null) {
            Message msg = appZiphandler.obtainMessage();
            msg.what = what;
            msg.obj = downloadURL;
            appZiphandler.sendMessage(msg);
        }
    }
    
    /**
     * Streams the URL's body to disk on a background thread and publishes a human-readable
     * progress string after every chunk.
     */
    class DownloadTaskApp extends AsyncTask<String, String, String> {
        
        private String downloadUrl;
        
        
        @Override
        protected void onPreExecute() {
            
            // onPreExecute runs on the UI thread before any network work, so DOWNLOAD_STARTED
            // always arrives ahead of completion or failure.
            if (appZiphandler != null) {
                appZiphandler.sendEmptyMessage(DOWNLOAD_STARTED);
            }
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(final String... params) {
            
            // Kept in a field so the URL can be passed back in the completion or failure message.
            downloadUrl = params[0];
            
            Log.v(TAG, "downloadURL : " +  downloadUrl);
            
            try {
                URL url = new URL(params[0]);
                URLConnection con = url.openConnection();
                con.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lenghtOfFile = con.getContentLength();
                Log.i("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                
                // The bytes are read through url.openStream, a second stream; the connection above
                // is only used for the length.
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(
                        params[1] + ILITUtility.getFileName(downloadUrl));
                
                byte data[] = new byte[1024];
                
                long total = 0;
                long byext = 1 * 1024 * 1024;
                String ext = " MB";
                // The unit follows the total size: 5,242,880 bytes gives 1 MB units, 3,000 bytes
                // gives KB, and 500 bytes gives plain B.
                if (lenghtOfFile >= 1 * 1024 * 1024) {
                    byext = 1 * 1024 * 1024;
                    ext = " MB";
                } else {
                    if (lenghtOfFile >= 1024) {
                        byext = 1024;
                        ext = " KB";
                    } else {
                        byext = 1;
                        ext = " B";
                    }
                }
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (total / byext) + ext + "/ " + (lenghtOfFile / byext) + ext);
                    output.write(data, 0, count);
                }
                
                output.flush();
                output.close();
                input.close();
                // Sent from the background thread; the Handler delivers the message on its own
                // Looper thread.
                notifySuccess(DOWNLOAD_COMPLETED, downloadUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                notifyFailure(DOWNLOAD_FAILED, downloadUrl);
            } catch (IOException e) {
                e.printStackTrace();
                notifyFailure(DOWNLOAD_FAILED, downloadUrl);
            } catch (Exception e) {
                e.printStackTrace();
                notifyFailure(DOWNLOAD_FAILED, downloadUrl);
            }
            
            return null;
        }
        
        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(final String... values) {
            // onProgressUpdate already runs on the UI thread; the cast means the activity must be
            // an ILITLoginActivity or this throws.
            String progressVal = values[0];
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ILITLoginActivity) activity).updateDownloadProgress(progressVal);
                    }
                });
            }
            
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
        
    }
    
    /**
     * Unpacks an archive from the download folder into that same folder, then deletes the archive.
     */
    class UnzipTask extends AsyncTask<String, String, String> {
        
        private String zipFilePath;
        
        @Override
        protected void onPreExecute() {
            if (appZiphandler != null) {
                appZiphandler.sendEmptyMessage(UNZIP_STARTED);
            }
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... params) {
            
            // Joined without a separator, so downloadLocation must end with one; if no download
            // ran first, the field is null and the path starts with "null".
            zipFilePath = downloadLocation + params[0];
            
            try {
                File unzipFile = new File(zipFilePath);
                if (unzipFile.exists()) {
                    FileInputStream fin = new FileInputStream(unzipFile);
                    ZipInputStream zin = new ZipInputStream(fin);
                    ZipEntry ze = null;
                    // Entries are read in archive order; each file entry's bytes must be consumed
                    // before the next getNextEntry call.
                    while ((ze = zin.getNextEntry()) != null) {
                        Log.v("UnzipUtil", "Unzipping " + ze.getName());
                        
                        // skip entries that would be written outside the download location
                        if (!isInsideDownloadLocation(downloadLocation + ze.getName())) {
                            continue;
                        }
                        
                        if (ze.isDirectory()) {
                            checkDir(downloadLocation + ze.getName());
                        } else {
                            byte[] buffer = new byte[2048];
                            // The entry's folders are made here too, as a zip need not list them.
                            new File(downloadLocation + ze.getName()).getParentFile().mkdirs();
                            FileOutputStream fout = new FileOutputStream(downloadLocation + ze.getName());
                            BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
                            int size = 0;
                            // Copies in 2048-byte blocks until read returns -1 at the end of the
                            // current entry.
                            while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                                bufferOut.write(buffer, 0, size);
                            }
                            
                            bufferOut.flush();
                            bufferOut.close();
                            zin.closeEntry();
                            fout.close();
                        }
                        
                    }
                    zin.close();
                    
                    // The success message is only built when a handler exists, matching the null
                    // check inside notifySuccess.
                    if (appZiphandler != null) {
                        notifySuccess(UNZIP_COMPLETED, "");
                    }
                    
                } else {
                    // A missing archive file is reported as UNZIP_FAILED with no exception thrown.
                    notifyFailure(UNZIP_FAILED, "");
                }
            } catch (IOException e) {
                e.printStackTrace();
                notifyFailure(UNZIP_FAILED, "");
            } catch (Exception e) {
                e.printStackTrace();
                notifyFailure(UNZIP_FAILED, "");
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after either outcome, so the archive is deleted whether
            // unpacking succeeded or failed.
            File f = new File(zipFilePath);
            if (f.exists()) {
                f.delete();
            }
            super.onPostExecute(result);
        }
        
    }
}
