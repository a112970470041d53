package com.dranonix.ilit.student.view20;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,
        ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
        ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener,
        ILITAssignmentBroadcastView.AssignmrntBroadcastListener,
        OfflineDataSyncManager.OfflineDataSyncManagerListener {

    View popupView;
    public RelativeLayout bottomBarContainer;
    Button bottomBarAssignments;
    ILITWebview webView;
    private ILITWebview webViewIFrame;
    private ILITWebview webViewMainView;
    String assignmentURL = "";
    private ILITBroadcastView epubBroadcastView;
    private ILITMediaBroadcastView mediaBroadCastView;
    private String currentEbookId = "";
    private ClassStatus getClassStatus = null;
    private boolean isBroadcastWebViewLoaded = false;
    private Button mode;
    private boolean isOnline;
    private ArrayList<String> updateIDs = null;
    private String totalAttemptIDs = "";
    protected String MaxRevisionID;

    OfflineDataSyncManager syncMgr;


    private void getLibraryProgressForClass(String itemID) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.GetLibraryProgressForClass(this, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    ILITUtility.log("ILITStudentActivity", "GetLibraryProgressForClass Responce : " + obj.toString());
                    if (webView != null && (String) obj != null)

                    {
                        // escape quotes so the response fits inside a JavaScript string literal
                        String temp = ((String) obj).replace("'", "&#39;");

                        // Apostrophes were already turned into &#39; above, so this escape only
                        // changes backslashes, double quotes, line breaks and '%'.
                        temp = escapeJavaScriptString(temp);

                        webView.loadUrl("javascript:GetLibraryProgressForClassCallback('" + temp + "')");
                    }

                }
            }, myApp.token.TokenID, itemID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveLibraryProgress(String studentID, final String itemID, final String progressSummary, String progressData,
                                     String numberOfWords, String totalNumberOfSecondsSpent, String bookLexileLevel) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.SaveLibraryProgress(this, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    ILITUtility.log("ILITStudentActivity", "SaveLibraryProgress Responce : " + obj.toString());

                    // The item is marked as synced with the cloud as soon as any response arrives,
                    // without checking the response content.
                    DBHelper.getInstance(myApp, getApplicationContext()).updateIsSyncWithCloudinOfflineTable(itemID, 1);

                    // When the epub broadcast view is showing it gets the callback instead of the
                    // main web view, and the current ebook id is cleared.
                    if (epubBroadcastView.isShown() && obj != null)

                    {
                        epubBroadcastView.loadURL("javascript:GetSaveLibraryProgressCallback('" + escapeJavaScriptString(obj.toString()) + "')");
                        currentEbookId = "";
                    } else if (webView != null && obj != null)

                    {
                        webView.loadUrl("javascript:GetSaveLibraryProgressCallback('" + escapeJavaScriptString(obj.toString()) + "')");
                    }
                    // A completed book triggers a refresh of the library progress summary. A
                    // progressSummary without a bookCompleted field throws a JSONException, which
                    // is only logged.
                    try {
                        JSONObject temp = new JSONObject(progressSummary);
                        if (temp.getString("bookCompleted").equalsIgnoreCase("true")) {
                            getLibraryProgressSummary();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, ILITMessagePackets.getSaveLibraryProgressPacket(myApp, itemID, studentID, progressSummary, progressData,
                    numberOfWords, totalNumberOfSecondsSpent, bookLexileLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getUserLevel() {
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetUserLevel(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                ILITUtility.log("ILITStudentActivity","GetUserLEvel Responce : "+obj.toString());
                if (webView != null && (String) obj != null) {

                    String temp = ((String) obj).replace("'", "&#39;");

                    temp = escapeJavaScriptString(temp);

                    webView.loadUrl("javascript:GetUserLevelCallback('"+temp+"')");
                }

            }
        }, myApp.token.TokenID,myApp.appConstants.selectedClass.getClassID(),myApp.appConstants.lmgperson.getUserID());
    }

    private void getGradeBookAttempDataByAttemptID(String attemptIDs) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.GetGradebookAttemptDataForStudApp(this, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    ILITUtility.log("ILITStudentActivity", "GetGradebookAttemptDataForStudApp Response : " + obj.toString());


                    try {
                        JSONObject responseObj = new JSONObject(obj.toString());
                        updateUserAttemptDB(responseObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, attemptIDs);
        } catch (Exception e) {
            showAlert(e.getMessage(), 3);
        }
    }

    /**
     * Each returned record whose IAID was queued as stale is updated. Every other record is
     * inserted along with MaxRevisionID. The cached data is sent to the page and the max revision
     * is stored even when the status is not 200 or parsing fails, so the page always gets a
     * callback.
     */
    private void updateUserAttemptDB(JSONObject responseObj) {
        JSONArray updateRecordsObj = new JSONArray();
        JSONArray insertRecordsObj = new JSONArray();
        try {
            // Status is compared as the string "200". ShowInvalidTokes reads the same field with
            // getInt.
            if (responseObj.has("Status") && responseObj.getString("Status").equalsIgnoreCase("200")
                    && responseObj.has("Content")) {
                JSONArray contentObj = responseObj.getJSONArray("Content");
                for (int i = 0; i < contentObj.length(); i++) {
                    if (updateIDs.contains(((JSONObject) contentObj.get(i)).getString("IAID"))) {
                        updateRecordsObj.put(contentObj.get(i));
                    } else {
                        insertRecordsObj.put(contentObj.get(i));
                    }
                }
                DBHelper dbHelper = DBHelper.getInstance(myApp, getApplicationContext());
                dbHelper.insertUserAttempt(insertRecordsObj, MaxRevisionID);
                dbHelper.updateUserAttempt(updateRecordsObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendGradeBookDataFromCache();
        DBHelper.getInstance(myApp, getApplicationContext()).updateMaxCacheStatus(myApp.appConstants.selectedClass.getClassID(), MaxRevisionID);
    }

    /**
     * Builds two comma-separated ID lists from the attempts the page reports. totalAttemptIDs
     * holds every IAID and later selects which cached rows are sent back. attemptIDs holds only
     * the IDs that are missing from the cache or whose ARID revision differs from the cached one.
     * Those IDs are fetched from the server. If nothing needs fetching, the reply comes from the
     * cache alone.
     */
    private void checkIfAttemptIDExistsInDB(JSONArray attemptObj) {
        String IAID = "";
        long revID = 0;
        StringBuilder attemptIDs = new StringBuilder("");
        // updateIDs is reset on every call and filled by checkIfRecordExistsInDB.
        // updateUserAttemptDB reads it later to decide between update and insert, so this method
        // has to run before a server reply is handled.
        updateIDs = new ArrayList<>();
        totalAttemptIDs = "";
        JSONArray itemIdWithRevisions = DBHelper.getInstance(myApp, getApplicationContext()).getAllAttemptedIDWithARID("IAID,ARID");
        for (int i = 0; i < attemptObj.length(); i++) {
            try {
                IAID = ((JSONObject) attemptObj.get(i)).getString("IAID");
                revID = ((JSONObject) attemptObj.get(i)).getLong("ARID");

                if (totalAttemptIDs.equalsIgnoreCase("")) {
                    totalAttemptIDs = totalAttemptIDs + IAID;
                } else {
                    totalAttemptIDs = totalAttemptIDs + "," + IAID;
                }

                // attempts not cached yet are fetched from the server as well
                if (!checkIfRecordExistsInDB(IAID, revID, itemIdWithRevisions, attemptIDs)) {

                    if (attemptIDs.toString().equals("")) {
                        attemptIDs.append(IAID);
                    } else {
                        attemptIDs.append("," + IAID);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty attempt cache means this is the first fill, so the cache timestamp is set to
        // now.
        if (itemIdWithRevisions.length() == 0) {
            DBHelper.getInstance(myApp, getApplicationContext()).updateCacheTimeStampInCacheStatus("" + System.currentTimeMillis());
        }

        ILITUtility.log("ILITStudentActivity", "TOTAL ATTEMTIDS from HTML =>" + attemptIDs.toString());
        if (!(attemptIDs.toString()).equalsIgnoreCase("")) {
            getGradeBookAttempDataByAttemptID(attemptIDs.toString());
        } else {
            sendGradeBookDataFromCache();
        }
    }

    /**
     * Returns true when IAID is already cached, whatever its revision. When the cached ARID
     * differs, the IAID is also queued for update and appended to attemptIDs, so the caller does
     * not append it a second time. The first case-insensitive match ends the loop.
     */
    private boolean checkIfRecordExistsInDB(String IAID, long revID, JSONArray itemIdWithRevisions, StringBuilder attemptIDs) {
        boolean flag = false;
        for (int j = 0; !flag && j < itemIdWithRevisions.length(); j++) {
            try {
                String dbIAID = ((JSONObject) itemIdWithRevisions.get(j)).getString("IAID");
                long dbRevID = ((JSONObject) itemIdWithRevisions.get(j)).getLong("ARID");
                if (dbIAID.equalsIgnoreCase(IAID)) {

                    // cached record with an outdated revision is refetched and updated
                    if (revID != dbRevID) {
                        updateIDs.add(IAID);

                        if (attemptIDs.toString().equals("")) {
                            attemptIDs.append(IAID);
                        } else {
                            attemptIDs.append("," + IAID);
                        }
                    }
                    flag = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Reads the cached attempts for the IDs in totalAttemptIDs, or every cached attempt when that
     * list is empty. Each record is enriched with item metadata looked up by AIID. totalAttemptIDs
     * is cleared after sending so a later call without a fresh list returns the whole cache.
     */
    private void sendGradeBookDataFromCache() {
        DBHelper dbHelper = DBHelper.getInstance(myApp, getApplicationContext());
        ArrayList<String> userAttemptList;
        if (totalAttemptIDs.length() > 0) {
            userAttemptList = dbHelper.getUserAttemptsByIAID("JSON_DATA", totalAttemptIDs);
        } else {
            userAttemptList = dbHelper.getAllAttemptedID("JSON_DATA");
        }
        JSONObject jbj;
        JSONObject respObj = new JSONObject();
        JSONArray contentArr = new JSONArray();
        for (int i = 0; i < userAttemptList.size(); i++) {
            try {
                jbj = new JSONObject(userAttemptList.get(i));
                jbj.put("CMSID", DBHelper.getInstance(myApp, getApplicationContext()).ServtoCMSItemID(jbj.getString("AIID")));
                jbj.put("IDN", DBHelper.getInstance(myApp, getApplicationContext()).getName("ITEM_DISPLAY_NAME", jbj.getString("AIID")));
                jbj.put("ISU", DBHelper.getInstance(myApp, getApplicationContext()).getName("ITEM_SUBJECT", jbj.getString("AIID")));
                // Unit, week and day numbers are added only when the stored value parses as an
                // integer. Otherwise the field is left out and the record is still sent.
                try {
                    jbj.put("IUN", Integer.valueOf(DBHelper.getInstance(myApp, getApplicationContext()).getName("UNIT_NUMBER", jbj.getString("AIID"))));
                } catch (Exception e) {

                }
                try {
                    jbj.put("IWN", Integer.valueOf(DBHelper.getInstance(myApp, getApplicationContext()).getName("WEEK_NUMBER", jbj.getString("AIID"))));
                } catch (Exception e) {

                }
                try {
                    jbj.put("ILN", Integer.valueOf(DBHelper.getInstance(myApp, getApplicationContext()).getName("DAY_NUMBER", jbj.getString("AIID"))));
                } catch (Exception e) {

                }

                contentArr.put(jbj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            respObj.put("Status", "200");
            respObj.put("Error", "");
            respObj.put("Content", contentArr);
            ILITUtility.log("ILITStudentActivity", "Response from DB===>" + respObj.toString());
            if (webView != null && respObj != null)

            {
                // Unlike the other callbacks, this payload is URL-encoded instead of
                // JavaScript-escaped, so the page callback has to decode it. The single quotes
                // around the payload are safe here because URLEncoder encodes apostrophes as %27.
                webView.loadUrl("javascript:GetGradebookAttemptDataForStudAppCallback('"
                        + URLEncoder.encode(respObj.toString(), "UTF-8") + "')");
            }
            totalAttemptIDs = "";
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Escapes a string so it can sit inside a single-quoted JavaScript literal passed to loadUrl.
     * Backslash is doubled first, so the escapes added for later characters are never doubled
     * again. U+2028 and U+2029 are line terminators in JavaScript string literals and would end
     * the literal early. '%' becomes \x25 because a javascript: URL may be percent-decoded before
     * it runs; for example "50%20" would otherwise reach the script as "50 ".
     */
    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '%': sb.append("\\x25"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Both branches return bookID unchanged, so the result depends only on the argument.
     */
    private String getConcatenatedBookId(String bookID) {
        String itemID = null;
        try {
            if (myApp.appConstants.gradeinfo != null) {
                itemID = bookID;
            } else {
                itemID = bookID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemID;
    }

    /**
     * The app offline flag and the connectivity state together pick one of four branches. In
     * online mode, connectivity only swaps the indicator and starts an offline-data sync on
     * reconnect. In offline mode with a connection, the bottom bar is enabled again and a sync
     * starts. Class switching is offered only when the user has more than one class.
     */
    @Override
    public void onNetworkStateChanges(boolean connected) {
        isOnline = connected;
        if (!myApp.isOfflineMode && isOnline) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ILITUtility.SavePrference(myApp, "CURRENT", "LIBRARY");
                    mode.setBackgroundResource(R.drawable.online);

                    syncMgr.syncOfflineData();

                }
            });
            ILITUtility.log("ILITStudentActivity", "Online");
        }

        if (!myApp.isOfflineMode && !isOnline) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ILITUtility.SavePrference(myApp, "CURRENT", "LIBRARY");

                    mode.setBackgroundResource(R.drawable.offline);
                }
            });
            ILITUtility.log("ILITStudentActivity", "Online to Offline");
        } else if (myApp.isOfflineMode && isOnline) {
            runOnUiThread(new Runnable() {
                public void run() {
                    disableNativeBottomBar(false);

                    ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
                    syncMgr.syncOfflineData();

                    mode.setBackgroundResource(R.drawable.online);

                    mode.setVisibility(View.VISIBLE);
                    if (myApp.appConstants.lmgperson.getClassInfo().size() > 1) {
                        popupView.findViewById(R.id.btnswitch).setEnabled(true);
                        popupView.findViewById(R.id.btnswitch).setVisibility(View.VISIBLE);
                        ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.WHITE);
                        popupView.findViewById(R.id.btnswitch).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        try {
                                            createSwitchClassPopup(v);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                    } else {
                        popupView.findViewById(R.id.btnswitch).setEnabled(false);
                        ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.LTGRAY);
                    }

                }
            });
            ILITUtility.log("ILITStudentActivity", "Offline to Online");
        } else if (myApp.isOfflineMode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    disableNativeBottomBar(true);
                    resetSelection();
                    webView.loadWebPage(assignmentURL);
                    bottomBarAssignments.setSelected(true);
                    ILITUtility.SavePrference(myApp, "CURRENT", "ASSIGN");
                    mode.setBackgroundResource(R.drawable.offline);
                    mode.setVisibility(View.VISIBLE);

                    if (webView == webViewIFrame) {
                        bottomBarContainer.setVisibility(View.VISIBLE);
                        webView.loadUrl("about:blank");
                        webViewMainView.setVisibility(View.VISIBLE);
                        webViewIFrame.setVisibility(View.INVISIBLE);
                        webView = webViewMainView;
                    }
                }
            });
            ILITUtility.log("ILITStudentActivity", "In offline mode");
        }
    }

    /**
     * Returns true only for a non-200 status whose error code is U1065. In that case a timeout
     * alert is shown. A malformed response returns false.
     */
    public boolean ShowInvalidTokes(String response) {

        try {
            JSONObject jobj = new JSONObject(response);
            ILITUtility.log("ILITStudentActivity", "Response => " + response);
            if (jobj.has("Status") && jobj.getInt("Status") != 200) {
                if (((JSONObject) jobj.get("Error")).getString("ErrorCode").equals("U1065")) {
                    showAlert(getString(R.string.alert_msg_timeout), 7);
                    return true;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    @Override
    public void parseJSONParams(String jsonStr) {
        ParseJsonParameter(jsonStr);
    }


    @Override
    public void onWebViewFinishedLoading(String url) {
        // The flag is set before the payload is built, so it is true even when no class status is
        // available yet.
        isBroadcastWebViewLoaded = true;
        JSONObject responseObj = null;
        try {
            if (getClassStatus != null) {
                responseObj = new JSONObject(getClassStatus.getClassStatusResponse());
                // The media URL is assembled from the content base, product code and grade code
                // plus the class status media path, e.g. base + code + "/curriculum/" + grade +
                // "/projection/" + file.
                responseObj.put("MediaFullUrl",
                        myApp.appConstants.gradeinfo.ContentBaseURL
                                + myApp.appConstants.selectedClass.getProductCode()
                                + "/curriculum/"
                                + myApp.appConstants.gradeinfo.GradeCode
                                + "/projection/"
                                + getClassStatus.getMediaFullUrl());
                responseObj.put("currentVersion", myApp.version);
                responseObj.put("appPlatform", "andrd");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // responseObj stays null when getClassStatus is null or the JSON fails to parse, and this
        // line then throws.
        String resp = escapeJavaScriptString(responseObj.toString());
        if (mediaBroadCastView.isShown()) {
            mediaBroadCastView.loadURL("javascript:GetBroadcastInfoCallback('"
                    + resp + "')");
        }
    }

}
