package com.dranonix.ilit.student.view20;

import android.view.View;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITUtility;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass
        implements View.OnClickListener, ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener, ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener, ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener {
    public long itemLaunchTime;

    private void showBroadcastedPDF(ClassStatus broadcastedClassStatus) {

        ILITUtility.log("ILITStudentActivity", "showBroadcastedPDf : ");

        isPDFBroadcast = true;
        frontdownloadtime = System.currentTimeMillis();
        if (!broadcastedClassStatus.getMediaFullUrl().equalsIgnoreCase("")) {
            // The media URL holds "|||"-separated fields: name, type, word count and, last, the page count
            String[] splitarray = (broadcastedClassStatus.getMediaFullUrl() + " ").split("\\|\\|\\|");
            broadcastedClassStatus.getMediaID();
            currentEbookType = splitarray[2];
            currentEbookName = splitarray[1];
            // Throws NumberFormatException when the field is not a plain integer, and
            // ArrayIndexOutOfBoundsException when fewer than four fields are present.
            wordCount = Integer.parseInt(splitarray[3]);
            // When the last field is just the appended space, the page count keeps its previous
            // value.
            if (!splitarray[splitarray.length - 1].equalsIgnoreCase(" "))
                currentEbookNumPage = Integer.parseInt(splitarray[splitarray.length - 1].trim());
        }
        // The broadcast media is already the one shown or selected, so nothing is opened or
        // downloaded again.
        if (broadcastedClassStatus.getMediaID().equalsIgnoreCase(pdfView.getMediaID()) || broadcastedClassStatus.getMediaID().equalsIgnoreCase(currentEbookId)) {
            currentEbookId = broadcastedClassStatus.getMediaID();
            isPDFBroadcast = true;
        } else {
            // Content already stored on the device opens at once; otherwise it is fetched behind a
            // progress dialog.
            if (isEBookContentExists(broadcastedClassStatus.getMediaID())) {
                currentEbookId = broadcastedClassStatus.getMediaID();
                openBroadcastedPDF(broadcastedClassStatus.getMediaID());
            } else {
                // Taken before the download starts, so later code can measure how long the item
                // took to open.
                itemLaunchTime = System.currentTimeMillis();
                showProgressDialog();
                currentEbookId = broadcastedClassStatus.getMediaID();
                getEbookContentOnDevice();
            }
        }
        // Both views are told the broadcast started, whichever branch ran above.
        if (pdfView != null)
            pdfView.onBroadcastStart();
        if (broadcastedPdfView != null)
            broadcastedPdfView.onBroadcastStart();
    }

    /**
     * Each of these visibility checks expects its view to be non-null.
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
     * Any parse failure, or any exception thrown while handling the call, is logged and swallowed,
     * so a bad message never reaches the caller.
     */
    private void ParseJsonParameter(String json) {

        try {
            JSONObject jsonObj = new JSONObject(json.toString());
            String method = jsonObj.getString("method");
            ILITUtility.log("ILITStudentActivity", "ParseJsonParameter method " + method);
            HandleJSCall(method, jsonObj);
        } catch (JSONException e) {
            ILITUtility.log("ILITStudentActivity", "ParseJsonParameter JSONException " + e);
        } catch (Exception e) {
            ILITUtility.log("ILITStudentActivity", "ParseJsonParameter Exception " + e);
        }

    }

    private ILITBroadcastedPDFView broadcastedPdfView;
    private ILITPDFView pdfView;
    private ILITBroadcastView epubBroadcastView;
    private ILITAssignmentBroadcastView assignmentBroadcastView;
    private boolean isPDFBroadcast = false;
    private String currentEbookId = "";
    private String currentEbookName = null;
    private String currentEbookType = null;
    private int currentEbookNumPage = 0;
    private int wordCount = 0;
    private long frontdownloadtime = 0;
}
