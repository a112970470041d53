package com.dranonix.ilit.student.view20;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITOnDemandUnzip;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.UnzipTaskBackGround;
import com.dranonix.ilit.utility.VerbIDs;
import java.lang.ref.WeakReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that runs the on-demand content pipeline. For each item it downloads a zip, marks it
 * downloaded in the database, unzips it, then starts the next download. It also relays calls from
 * page JavaScript to the main thread through handlers.
 */
public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,
        ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
        ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener,
        ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener {

    private ILITAssignmentBroadcastView assignmentBroadcastView;
    ILITWebview webView;
    private boolean isDownloading = false;
    private boolean isExtracting = false;
    protected ILITOnDemandUnzip unzipTask;
    public String currentItemId = "";
    private String currentEbookId = "";
    public AsyncTask currentdownloader = null;
    private DownloadItem downloaditem;
    private ILITPDFView pdfView;
    private long frontdownloadtime = 0;
    private long brackgroundloadtime = 0;
    public long itemLaunchTime;
    private Dialog progressDialog;

    /**
     * Drives the download and unzip chain from messages. what 1 and 3 mean a download started and
     * finished, 11 and 13 mean an unzip started and finished. The handler holds only a weak
     * reference, so a pending message never keeps a finished activity alive.
     */
    static class OnDemandHandler extends Handler {

        private final WeakReference<ILITStudentActivity> activityWeakReference;

        public OnDemandHandler(ILITStudentActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message message) {
            ILITStudentActivity context = activityWeakReference.get();
            // Messages that arrive after the activity has been collected are dropped, including
            // the super call.
            if (context != null) {
                switch (message.what) {
                    case 1: {
                        context.isDownloading = true;
                        break;
                    }
                    case 3: {
                        context.isDownloading = false;
                        context.hideBackgroundProgress();
                        context.currentdownloader = null;
                        // A fresh unzip task is created on every finished download, because an
                        // AsyncTask can be executed only once. It reports back to this same
                        // handler, which keeps the chain going.
                        context.unzipTask = new ILITOnDemandUnzip();
                        context.unzipTask.setUnzipHandler(context.onDemandHandler);

                        // arg1 tells which content download finished; each one is unzipped with its own unzip type
                        if (message.arg1 == 6) {
                            // A null obj means the download succeeded. The database flag is set
                            // before unzipping starts, so the item counts as downloaded even if
                            // the unzip then fails.
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_IMAGE_DOWNLOADED", true);
                                context.unzipTask.setUnzipType(16);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentItemId + "_image.zip",
                                        ILITMessagePackets.getAssignmentAssetsPath(ILITStudentActivity.myApp, context.currentItemId, 16)
                                );
                            }
                        } else if (message.arg1 == 8) {
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_AUDIO_DOWNLOADED", true);
                                context.unzipTask.setUnzipType(18);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentItemId + "_audio.zip",
                                        ILITMessagePackets.getAssignmentAssetsPath(ILITStudentActivity.myApp, context.currentItemId, 18)
                                );
                            }
                        } else if (message.arg1 == 9) {
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_VIDEO_DOWNLOADED", true);
                                context.unzipTask.setUnzipType(19);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentItemId + "_video.zip",
                                        ILITMessagePackets.getAssignmentAssetsPath(ILITStudentActivity.myApp, context.currentItemId, 19)
                                );
                            }
                        } else if (message.arg1 == 7) {
                            // Ebook JSON uses currentEbookId and updateBookValue rather than the
                            // assignment id. It is unzipped into the book's folder under the
                            // library path.
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateBookValue(context.currentEbookId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_JSON_DOWNLOADED", true);
                                String unzipLocation = ILITStudentActivity.myApp.appConstants.location +
                                        "/" +
                                        ILITStudentActivity.myApp.appConstants.productLibraryFolderPath +
                                        "/" + context.currentEbookId;

                                context.unzipTask.setUnzipType(17);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentEbookId + "_js.zip",
                                        unzipLocation
                                );
                            } else {
                                // On a failed ebook download the spinner and the PDF view are
                                // hidden. No alert is shown and nothing is logged, unlike the
                                // assignment JSON failure below.
                                if (message.obj instanceof Exception) {
                                    if (context.progressDialog != null && context.progressDialog.isShowing()) {
                                        context.hideProgressDialog();
                                    }
                                    if (context.pdfView != null && context.pdfView.isShown()) {
                                        context.pdfView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } else if (message.arg1 == 10) {
                            // Two flags are set here: the book's images and the whole book. This
                            // is the last download in the ebook chain. Images go into the book's
                            // "media" subfolder.
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateBookValue(context.currentEbookId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_IMAGE_DOWNLOADED", true);
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateBookValue(context.currentEbookId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_BOOK_DOWNLOADED", true);
                                String unzipLocation = ILITStudentActivity.myApp.appConstants.location +
                                        "/" +
                                        ILITStudentActivity.myApp.appConstants.productLibraryFolderPath +
                                        "/" + context.currentEbookId + "/media";

                                context.unzipTask.setUnzipType(20);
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
                            // selected grade code.
                            if (message.obj == null) {
                                DBHelper.getInstance(ILITStudentActivity.myApp,
                                        context.getApplicationContext()).updateValue(context.currentItemId, ILITStudentActivity.myApp.appConstants.selectedClass.getProductCode(), "IS_JSON_DOWNLOADED", true);
                                String unzipLocation = ILITStudentActivity.myApp.appConstants.location +
                                        "/" +
                                        ILITStudentActivity.myApp.appConstants.productAssignmentFolderPath +
                                        "/" + ILITStudentActivity.myApp.appConstants.gradeinfo.GradeCode + "/" + context.currentItemId;
                                context.unzipTask.setUnzipType(15);
                                context.unzipTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        context.currentItemId + "_js.zip",
                                        unzipLocation
                                );
                            } else {
                                // Only an Exception in obj raises the alert and the DOWNLOAD_ERROR
                                // log entry. Any other non-null obj just closes the progress
                                // dialog.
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
                                    context.showAlert("Error in content downloading", 3, new ILITCustomDialogError.ILITCustomDialogErrorListener() {
                                        @Override
                                        public void onCustomDialogOneOptionClicked(int result) {
                                            if (context.progressDialog != null && context.progressDialog.isShowing()) {
                                                context.hideProgressDialog();
                                            }
                                            if (context.pdfView != null && context.pdfView.isShown()) {
                                                context.pdfView.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onCustomDialogTwoOptionClicked(int result) {
                                            // Unlike the one-option path, this button calls
                                            // hideProgressDialog without checking that the dialog
                                            // exists or is showing.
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
                    case 11: {
                        context.isExtracting = true;
                        break;
                    }
                    case 13: {
                        context.isExtracting = false;
                        // The task is cleared because it has finished and cannot be run again. The
                        // next download creates a new one.
                        context.unzipTask = null;
                        ILITUtility.log("ILITStudentActivity", "UNZIP_COMPLETED : ");

                        // arg1 is the unzip type that finished; each step starts the next content download
                        if (message.arg1 == 15) {
                            context.getMediaOnDevice();
                        } else if (message.arg1 == 19) {
                            context.getAudioOnDevice();
                        } else if (message.arg1 == 18) {

                            try {
                                long endDateTime = System.currentTimeMillis();
                                // Logs the foreground download time, from frontdownloadtime to
                                // now, along with the URLs gathered during the chain. The URL list
                                // is then cleared so the next item starts empty.
                                ILITEventLogger.getInstance(ILITStudentActivity.myApp).setSYSLRSLogPacket(VerbIDs.FGDownload, context.currentItemId, ILITStudentActivity.myApp.appConstants.downLoadurls, context.frontdownloadtime, endDateTime, ILITEventLogger.LOGType.SYSTEM);
                                ILITStudentActivity.myApp.appConstants.downLoadurls = "";

                                String assgnInfo = context.createAssignmentLaunchPacket();
                                // The launch packet goes to whichever page is in front. An open
                                // assignment broadcast view takes priority over the main web view.
                                if (context.isAssignmentBroadCastOpen()) {
                                    // assgnInfo is put inside single quotes in a javascript: URL.
                                    // A single quote inside the packet would end the string early.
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
                            // The timestamp and hiding the dialog happen even when building the
                            // packet throws.
                            context.brackgroundloadtime = System.currentTimeMillis();
                            context.hideProgressDialog();

                        } else if (message.arg1 == 16) {
                            context.getVideoOnDevice();
                        } else if (message.arg1 == 17) {
                            context.getEbookMediaOnDevice();
                        } else if (message.arg1 == 20) {
                            long endDateTime = System.currentTimeMillis();
                            ILITEventLogger.getInstance(ILITStudentActivity.myApp).setSYSLRSLogPacket(VerbIDs.FGDownload, context.getConcatenatedBookId(context.currentEbookId), ILITStudentActivity.myApp.appConstants.downLoadurls, context.frontdownloadtime, endDateTime, ILITEventLogger.LOGType.SYSTEM);
                            ILITStudentActivity.myApp.appConstants.downLoadurls = "";

                            // The book opens only after its media unzip completes.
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

    protected AsyncTask<String, String, String> unzipTaskBackGround;

    /**
     * Handles background content. what 3 unzips the finished download item on the thread pool, and
     * what 4 starts the next content download.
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
                    case 3: {
                        // Reads downloaditem at the moment the message is handled, not when it was
                        // sent.
                        context.unzipTaskBackGround = new UnzipTaskBackGround(context, context.downloaditem)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.downloaditem.filename);
                        break;
                    }
                    case 4: {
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

    private OnDemandHandler onDemandHandler;

    /**
     * JSON object that starts out filled with the common caller fields: token, device time, class
     * and user. A missing token, class or person object makes the constructor fail.
     */
    class PreLodedJSon extends JSONObject {

        public PreLodedJSon() throws JSONException {
            put("TokenID", ILITStudentActivity.myApp.token.TokenID);
            put("DeviceTimeStamp", System.currentTimeMillis());
            put("CallerClassID", ILITStudentActivity.myApp.appConstants.selectedClass.getClassID());
            put("CallerUserID", ILITStudentActivity.myApp.appConstants.lmgperson.getUserID());
        }
    }

    /**
     * Runs bridge calls on the handler's thread rather than the WebView's JavaScript thread. what
     * 200 carries the JSON string to parse, and what 303 is a memory warning.
     */
    private static class JsHandler extends Handler {
        private final WeakReference<ILITStudentActivity> activityWeakReference;

        public JsHandler(ILITStudentActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ILITStudentActivity context = activityWeakReference.get();
            if (context != null) {
                switch (message.what) {
                    case 200:
                        // message can never be null at this point. A null obj, though, would throw
                        // on toString().
                        if (message != null) {
                            context.ParseJsonParameter(message.obj.toString());
                        }
                        break;
                    case 303: {
                        ILITUtility.log("ILITStudentActivity", "MEMORY_WARING_MESSAGE");
                        // These calls only ask the runtime to collect garbage. Collection is not
                        // guaranteed.
                        System.gc();
                        Runtime.getRuntime().gc();
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(message);
            }

        }
    }

    final class JavascriptBridge {
        Handler jsHndlr;

        public JavascriptBridge(Handler jsHndlr) {
            this.jsHndlr = jsHndlr;
        }

        @JavascriptInterface
        public String call(String func, String jsonStr, Object callback) {
            ILITUtility.log("ILITStudentActivity", "call=> " + jsonStr);
            try {
                Message msg = new Message();
                msg.obj = jsonStr;
                msg.what = 200;
                jsHndlr.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public interface ILITBroadcastListener {
        void onBroadcastStart();

        void onBroadcastStop();
    }
}
