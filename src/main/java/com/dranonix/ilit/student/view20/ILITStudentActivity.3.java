package com.dranonix.ilit.student.view20;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import com.dranonix.ilit.core.Buzz;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;
import java.net.URLDecoder;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener, ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener, ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener, ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener {
    private ILITStudentQuizView2 studentQuizView;
    private ILITBroadcastView epubBroadcastView;
    private ILITBroadcastedPDFView broadcastedPdfView;
    private BuzzAlert buzzdialog;
    private ILITAssignmentBroadcastView assignmentBroadcastView;

    private RelativeLayout containerLayout;

    ILITWebview webView;
    private ILITWebview webViewMainView, webViewIFrame;
    private View mainWebView, mainWebViewIframe;

    private ILITMediaBroadcastView mediaBroadCastView;
    private String broadcasturl;
    private boolean isEbookBroadcast;

    private EbookData ebookpdf;

    public long itemLaunchTime;

    private boolean isPDFBroadcast = false;

    ClassStatus classStatus = null;

    private JsHandler jsHandler;
    private ILITPDFView pdfView;

    public String prevMediaId = "";
    private boolean isBroadcastWebViewLoaded = false;

    /**
     * Routes the latest polled status (getClassStatus) against the last one acted on
     * (classStatus). Priority is assignment broadcast, then survey or poll, then broadcast, then
     * buzz; anything else counts as the end of a broadcast and restores views that were closed
     * automatically.
     */
    private void displayBroadcastAndSurvey() {
        ILITUtility.log("ILITStudentActivity", "displayBroadcastAndSurvey => " + getClassStatus.CurrentActionData);
        if (isAssignmentBroadcast(getClassStatus)) {
            // Only a change of media ID opens the assignment again, so repeated polls with the
            // same status do not reload it. The comparison ignores case.
            if (classStatus == null || !getClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                classStatus = getClassStatus;
                showBroadcastedAssignment(getClassStatus.getMediaFullUrl());
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }
                if (isBroadCastViewOpen()) {
                    // Saves reading progress before the EPUB view is hidden, and marks every open
                    // reader as closed automatically so the end-of-broadcast branch can reopen it.
                    epubBroadcastView.loadURL("javascript:setLibraryProgress();");
                    epubBroadcastView.setHasClosedAutomatically(true);
                }
                if (isManualPDFViewOpen()) {
                    pdfView.setHasClosedAutomatically(true);
                }
                if (isBroadcastedPDFViewOpen()) {
                    broadcastedPdfView.setHasClosedAutomatically(true);
                }
                hideBroadCastView();
                hideEpubBroadCastView();
                HidePDFView();

            }
        } else if (isSurvey(getClassStatus) || isPoll(getClassStatus)) {
            // Surveys and polls are deduplicated by item ID, not media ID.
            if (classStatus == null || !getClassStatus.getItemID().equalsIgnoreCase(classStatus.getItemID())) {
                classStatus = getClassStatus;
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }
                if (isBroadCastViewOpen()) {
                    epubBroadcastView.loadURL("javascript:setLibraryProgress();");
                    epubBroadcastView.setHasClosedAutomatically(true);
                }
                if (isManualPDFViewOpen()) {
                    pdfView.setHasClosedAutomatically(true);
                }
                if (isBroadcastedPDFViewOpen()) {
                    broadcastedPdfView.setHasClosedAutomatically(true);
                }
                // classStatus must already hold the new status here, because doClassStatusJob
                // reads that field rather than getClassStatus.
                doClassStatusJob();
                hideBroadCastView();
                hideEpubBroadCastView();
                HidePDFView();
            }
        } else {
            if (isBroadcast(getClassStatus)) {
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }

                if (isMediaBroadcast(getClassStatus)) {
                    // A media broadcast restarts only when the media ID differs from the one last
                    // handled.
                    if (classStatus == null || !getClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                        if (isBroadCastViewOpen()) {
                            epubBroadcastView.loadURL("javascript:setLibraryProgress();");
                            epubBroadcastView.setHasClosedAutomatically(true);
                        }
                        if (isManualPDFViewOpen()) {
                            pdfView.setHasClosedAutomatically(true);
                        }
                        if (isBroadcastedPDFViewOpen()) {
                            broadcastedPdfView.setHasClosedAutomatically(true);
                        }
                        classStatus = getClassStatus;

                        hideQuestionView();
                        HidePDFView();
                        showMediaBroadcast();

                        // The info callback is pushed only if the broadcast page has already
                        // loaded; both hide methods reset this flag to false.
                        if (isBroadcastWebViewLoaded) {
                            JSONObject responseObj = null;
                            try {
                                if (getClassStatus != null) {
                                    responseObj = new JSONObject(getClassStatus.getClassStatusResponse());
                                    // Full URL layout: content base URL + product code +
                                    // "/curriculum/" + grade code + "/projection/" + the relative
                                    // media path from the status.
                                    responseObj.put("MediaFullUrl", myApp.appConstants.gradeinfo.ContentBaseURL + myApp.appConstants.selectedClass.getProductCode() + "/curriculum/" + myApp.appConstants.gradeinfo.GradeCode + "/projection/" + getClassStatus.getMediaFullUrl());
                                    responseObj.put("currentVersion", myApp.version);
                                    responseObj.put("appPlatform", "andrd");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Escapes backslashes first, then single quotes, so the JSON can sit
                            // inside the single-quoted JS string literal; reversing the order
                            // would double the backslashes added for the quotes. If getClassStatus
                            // is null or the JSON parse fails, responseObj stays null and this
                            // line throws.
                            String resp = responseObj.toString().replace("\\", "\\\\").replace("'", "\\'");
                            if (mediaBroadCastView.isShown()) {
                                mediaBroadCastView.loadURL("javascript:GetBroadcastInfoCallback('" + resp + "')");
                            }
                        }
                    }
                } else if (isEBookBroadcasting(getClassStatus)) {
                    displayEbookBroadcast();
                }
                // Checked on every broadcast poll, not only on a media change, so speech from the
                // main page stops whenever the media view is visible.
                if (mediaBroadCastView.isShown()) {
                    if (buzzdialog != null && buzzdialog.isShowing()) {
                        buzzdialog.dismiss();
                    }

                    webView.loadUrl("javascript:stopTextHelpSpeak()");
                }
            } else if (isBuzz(getClassStatus)) {
                classStatus = getClassStatus;
                // The buzz ID stored under "BUZZ" marks a buzz already shown. A new ID interrupts
                // the readers and shows the alert; a repeated ID only signals the readers that the
                // broadcast ended.
                if (!ILITUtility.ReadPrference(myApp, "BUZZ").equals(classStatus.getBuzzID())) {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:setLibraryProgress()");
                        epubBroadcastView.setHasClosedAutomatically(true);
                    }
                    if (isManualPDFViewOpen()) {
                        pdfView.setHasClosedAutomatically(true);
                    }
                    if (isBroadcastedPDFViewOpen()) {
                        broadcastedPdfView.setHasClosedAutomatically(true);
                    }
                    hideBroadCastView();
                    HidePDFView();
                    try {
                        doBuzz();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:onBroadcastEnd()");
                    }
                    if (isManualPDFViewOpen()) {
                        pdfView.onBroadcastStop();
                    }
                    if (isBroadcastedPDFViewOpen()) {
                        broadcastedPdfView.onBroadcastStop();
                    }
                }
            } else {
                // Reached when the action is none of the known codes. This ends any broadcast,
                // clears classStatus, and then reopens readers that were marked as closed
                // automatically.
                if (classStatus != null) {
                    if (isEBookTypeEPUB(classStatus)) {
                        if (isBroadCastViewOpen()) {
                            epubBroadcastView.loadURL("javascript:onBroadcastEnd()");
                        } else {
                            webView.loadUrl("javascript:onBroadcastEnd()");
                        }
                    } else if (isEBookTypePDF(classStatus)) {
                        if (pdfView != null) {
                            pdfView.onBroadcastStop();
                        }
                    } else {
                        hideBroadCastView();
                        hideEpubBroadCastView();
                    }
                    if (buzzdialog != null && buzzdialog.isShowing()) {
                        buzzdialog.dismiss();
                    }
                }
                hideQuestionView();
                classStatus = null;
                // An EPUB broadcast that was interrupted is reopened from the info it stored, and
                // the flag is cleared so it reopens only once.
                if (epubBroadcastView != null && epubBroadcastView.isHasClosedAutomatically() && epubBroadcastView.getBroadcastedInfo() != null) {
                    showBroadcastedEPUB(epubBroadcastView.getBroadcastedInfo().getMediaFullUrl());
                    epubBroadcastView.setHasClosedAutomatically(false);
                }
                if (broadcastedPdfView != null && broadcastedPdfView.isHasClosedAutomatically() && broadcastedPdfView.getBroadcastedInfo() != null) {
                    showBroadcastedPDF(broadcastedPdfView.getBroadcastedInfo());
                    broadcastedPdfView.setHasClosedAutomatically(false);
                } else if (pdfView != null && pdfView.isHasClosedAutomatically()) {
                    // A manual PDF is reopened only if its content still exists, but the flag is
                    // cleared either way.
                    if (ebookpdf != null && isEBookContentExists(ebookpdf.ebookID)) {
                        openManualPDF(ebookpdf.ebookID);
                    }
                    pdfView.setHasClosedAutomatically(false);
                }
                if (isBroadCastViewOpen()) {
                    epubBroadcastView.loadURL("javascript:onBroadcastEnd()");
                } else {
                    webView.loadUrl("javascript:onBroadcastEnd()");
                }
                if (isManualPDFViewOpen()) {
                    pdfView.onBroadcastStop();
                }
                if (isBroadcastedPDFViewOpen()) {
                    broadcastedPdfView.onBroadcastStop();
                }
                if (isAssignmentBroadCastOpen()) {
                    hideAssignmentBroadCastView();
                }
            }
        }
    }

    /**
     * Status from the latest poll; it becomes classStatus once it has been acted on.
     */
    private ClassStatus getClassStatus = null;

    private void showMediaBroadcast() {
        try {
            if (mediaBroadCastView != null) {
                mediaBroadCastView.setVisibility(View.VISIBLE);
                mediaBroadCastView.bringToFront();
                mediaBroadCastView.loadURL(broadcasturl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String currentEbookId = "";

    /**
     * Starts an ebook broadcast. EPUB and PDF are told apart by a "|||epub" or "|||pdf" marker in
     * the media URL, and a broadcast is restarted only when its media ID changes.
     */
    private void displayEbookBroadcast() {
        if (isEBookTypeEPUB(getClassStatus)) {
            // EPUB broadcast
            if (classStatus == null || !getClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                if (isManualPDFViewOpen()) {
                    HidePDFView();
                    if (pdfView != null) {
                        pdfView.setHasClosedAutomatically(true);
                    }
                }
                if (isBroadcastedPDFViewOpen()) {
                    HidePDFView();
                }

                // When the teacher broadcasts the book already open, the open page is only told
                // that a broadcast started instead of being reloaded.
                if (getClassStatus.getMediaID().equalsIgnoreCase(currentEbookId)) {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:onBroadcastStart()");
                    } else {
                        webView.loadUrl("javascript:onBroadcastStart()");
                    }

                } else {
                    if (isBroadCastViewOpen()) {
                        epubBroadcastView.loadURL("javascript:setLibraryProgress()");
                    } else {
                        // A new EPUB opens in the broadcast view with its info stored, so it can
                        // be restored after an interruption. classStatus is set only on this path.
                        showBroadcastedEPUB(getClassStatus.getMediaFullUrl());
                        epubBroadcastView.setBroadcastedInfo(getClassStatus);
                        classStatus = getClassStatus;
                    }

                }
                hideBroadCastView();
            }
        } else {
            // PDF broadcast
            if (isEBookTypePDF(getClassStatus)) {
                if (classStatus == null || !getClassStatus.getMediaID().equalsIgnoreCase(classStatus.getMediaID())) {
                    if (isBroadCastViewOpen()) {
                        // Clears the stored EPUB info so the end-of-broadcast branch does not
                        // reopen it over the PDF.
                        epubBroadcastView.setBroadcastedInfo(null);
                        hideEpubBroadCastView();
                    }

                    if (getClassStatus.getMediaID().equalsIgnoreCase(currentEbookId)) {
                        classStatus = getClassStatus;
                        hideBroadCastView();
                        hideEpubBroadCastView();
                        showBroadcastedPDF(getClassStatus);
                    } else {
                        if (isBroadcastedPDFViewOpen() || isManualPDFViewOpen()) {
                            HidePDFView();
                            showBroadcastedPDF(getClassStatus);
                            broadcastedPdfView.setBroadcastedInfo(getClassStatus);
                            classStatus = getClassStatus;
                        } else {
                            showBroadcastedPDF(getClassStatus);
                            broadcastedPdfView.setBroadcastedInfo(getClassStatus);
                            classStatus = getClassStatus;
                        }
                    }
                    hideBroadCastView();
                }
            }
        }
    }

    /**
     * These checks read classStatus with no null guard, so callers must pass a non-null status.
     * The ebook checks treat null, or action data of the literal "null", as false.
     */
    private boolean isMediaBroadcast(ClassStatus classStatus) {
        return (classStatus.getMediaType().equalsIgnoreCase("image") || classStatus.getMediaType().equalsIgnoreCase("video"));
    }

    private boolean isEBookBroadcasting(ClassStatus classStatus) {
        boolean isEbookBroadcast = false;
        // The server sends a literal "null" string rather than omitting the action data.
        if (classStatus != null && !(classStatus.CurrentActionData.equalsIgnoreCase("null"))) {
            isEbookBroadcast = classStatus.getMediaType().equalsIgnoreCase("ebook");
        }
        return isEbookBroadcast;
    }

    private boolean isEBookTypeEPUB(ClassStatus classStatus) {
        boolean isEbookTypeEPUB = false;
        if (classStatus != null && !(classStatus.CurrentActionData.equalsIgnoreCase("null"))) {
            // The media URL carries its book type after a "|||" separator.
            isEbookTypeEPUB = classStatus.getMediaFullUrl().contains("|||epub");
        }
        return isEbookTypeEPUB;
    }

    private boolean isEBookTypePDF(ClassStatus classStatus) {
        boolean isEbookTypePDF = false;
        if (classStatus != null && !(classStatus.CurrentActionData.equalsIgnoreCase("null"))) {
            isEbookTypePDF = classStatus.getMediaFullUrl().contains("|||pdf");
        }
        return isEbookTypePDF;
    }

    /**
     * Action codes: "S"/"PS" survey, "B"/"PB" broadcast, "BZ" buzz, "AP" poll, "AA" assignment
     * broadcast. Case is ignored.
     */
    private boolean isSurvey(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("S") || classStatus.CurrentAction.equalsIgnoreCase("PS");
    }

    private boolean isBroadcast(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("B") || classStatus.CurrentAction.equalsIgnoreCase("PB");
    }

    private boolean isBuzz(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("BZ");
    }

    private boolean isPoll(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("AP");
    }

    private boolean isAssignmentBroadcast(ClassStatus classStatus) {
        return classStatus.CurrentAction.equalsIgnoreCase("AA");
    }

    /**
     * Creates the main page filling the container and exposes the bridge to JavaScript as
     * "NativeBridge"; jsHandler must be set before this runs.
     */
    private void CreateWebView() {
        webViewMainView = new ILITWebview(this);
        mainWebView = webViewMainView.getWebView();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainWebView.setLayoutParams(param);
        containerLayout.addView(mainWebView);
        webViewMainView.addJavascriptInterface(new JavascriptBridge(jsHandler), "NativeBridge");
        webView = webViewMainView;
    }

    /**
     * A second full-size page with the same bridge, kept invisible until it is needed.
     */
    private void CreateWebViewIFrame() {
        webViewIFrame = new ILITWebview(this);
        mainWebViewIframe = webViewIFrame.getWebView();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainWebViewIframe.setLayoutParams(param);
        containerLayout.addView(mainWebViewIframe);
        webViewIFrame.addJavascriptInterface(new JavascriptBridge(jsHandler), "NativeBridge");
        webViewIFrame.setVisibility(View.INVISIBLE);
    }

    protected void doClassStatusJob() {
        ILITUtility.log("ILITStudentActivity", "doClassStatusJob : ");
        if (classStatus != null && !classStatus.CurrentAction.equalsIgnoreCase("null")) {
            ShowQuestionView();
        } else {
            hideQuestionView();
        }
    }

    protected void doBuzz() throws JSONException {
        ILITUtility.log("ILITStudentActivity", "doClassStatusJob : ");
        if (classStatus != null && !classStatus.CurrentAction.equalsIgnoreCase("null")) {
            Buzz buzz = setBuzz(classStatus);

            // Saving the ID before showing the alert keeps later polls with the same buzz from
            // showing it again.
            if (buzz != null && !ILITUtility.ReadPrference(myApp, "BUZZ").equals(buzz.buzzId)) {
                ILITUtility.SavePrference(myApp, "BUZZ", buzz.buzzId);
                if (buzzdialog != null && buzzdialog.isShowing()) {
                    buzzdialog.dismiss();
                }
                buzzdialog = new BuzzAlert(this, R.style.CustomDialogWhiteError, buzz, this);
                // The alert can only be closed through its own listener, not by tapping outside it
                // or pressing back.
                buzzdialog.setCanceledOnTouchOutside(false);
                buzzdialog.setCancelable(false);
                buzzdialog.show();
            }
        }
    }

    /**
     * Also overwrites classStatus. QuestionInfo inside the action data is URL-encoded JSON and is
     * decoded before it is parsed.
     */
    public Buzz setBuzz(ClassStatus classStatus) throws JSONException {
        this.classStatus = classStatus;
        JSONObject jobj = new JSONObject(classStatus.CurrentActionData);
        JSONObject jsonObject = new JSONObject(URLDecoder.decode(jobj.getString("QuestionInfo")));
        return Buzz.parseJson(myApp, jsonObject);
    }

    public void ShowQuestionView() {
        ILITUtility.log("ILITStudentActivity", "doClassStatusJob CurrentAction: " + classStatus.CurrentAction);
        if (classStatus.CurrentAction.equalsIgnoreCase("null")) {
            studentQuizView.setVisibility(View.INVISIBLE);
        } else {
            try {
                studentQuizView.setQuestion(classStatus);
                studentQuizView.setVisibility(View.VISIBLE);
                studentQuizView.bringToFront();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideQuestionView() {
        if (studentQuizView != null) {
            studentQuizView.setVisibility(View.INVISIBLE);
        }
    }

    public void hideBroadCastView() {
        if (mediaBroadCastView != null) {
            mediaBroadCastView.hide();
            // The flag is reset so the next media broadcast waits for a fresh page load before its
            // info is pushed.
            isBroadcastWebViewLoaded = false;
        }
    }

    public void hideEpubBroadCastView() {
        if (epubBroadcastView != null) {
            epubBroadcastView.hide();
            isBroadcastWebViewLoaded = false;
        }
        // Forgetting the previous media means the same ebook broadcast again is treated as new.
        prevMediaId = "";
        if (isEbookBroadcast) {
            currentEbookId = "";
        }
    }

    public void HidePDFView() {
        // Does nothing unless a PDF broadcast is active, so calling it while an EPUB is showing
        // leaves the ebook IDs alone.
        if (isPDFBroadcast) {
            if (pdfView != null && pdfView.isShown()) {
                pdfView.hide();
            }

            if (broadcastedPdfView != null && broadcastedPdfView.isShown()) {
                broadcastedPdfView.hide();
            }

            // The remembered manual PDF is dropped only when it was the media being broadcast.
            if (ebookpdf != null && (ebookpdf.ebookID.equals(prevMediaId))) {
                ebookpdf = null;
            }
            prevMediaId = "";
            currentEbookId = "";
            isEbookBroadcast = false;
        }
    }

    public void hideAssignmentBroadCastView() {
        if (assignmentBroadcastView != null) {
            assignmentBroadcastView.hide();
        }
    }

    private void showBroadcastedEPUB(String mediaUrl) {
        isPDFBroadcast = false;
        if (epubBroadcastView != null) {
            epubBroadcastView.setVisibility(View.VISIBLE);
            epubBroadcastView.bringToFront();
            itemLaunchTime = System.currentTimeMillis();
            // Ebook content is loaded from local storage under location/app/ebookplayer/.
            String bookPath = "file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/ebookplayer/" + mediaUrl;
            epubBroadcastView.loadURL(bookPath);
            ILITUtility.log("ILITStudentActivity", "BOOK PATH " + bookPath);
        }
    }

    private void showBroadcastedAssignment(String mediaUrl) {
        if (assignmentBroadcastView != null) {
            assignmentBroadcastView.setVisibility(View.VISIBLE);
            assignmentBroadcastView.bringToFront();
            itemLaunchTime = System.currentTimeMillis();
            assignmentBroadcastView.loadURL("file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/" + mediaUrl);
            ILITUtility.log("ILITStudentActivity", "Assignment PATH file:///" + myApp.appConstants.location + "/" + myApp.appConstants.app + "/" + mediaUrl);
        }
    }

    /**
     * JavaScript-facing bridge. Calls arrive on a WebView binder thread, so each payload is
     * forwarded to the handler as message 200 rather than handled here.
     */
    final class JavascriptBridge {

        Handler jsHndlr;

        public JavascriptBridge(Handler handler) {
            jsHndlr = handler;
        }


        /**
         * The function name and callback are ignored; only the JSON string is passed on, and an
         * empty string is always returned to JavaScript.
         */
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
}
