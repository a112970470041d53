/*
 * Uploads rows saved while offline, ebook reading progress and gradeable-item attempts, and
 * signals the listener when every row of a round has been handled. syncOfflineData reads the rows,
 * starts one progress merge per ebook, and asks the gradebook for the cloud revisions of all
 * attempts in a single call. Each attempt is then uploaded, or replaced by the cloud copy when the
 * revisions differ. Every success or failure path calls checkIfDataRemainingForsync, which trims
 * the shared remainingData set and reports completion once it is empty. getInstance must be called
 * first with an ILITStudentActivity, because later calls cast the stored context to it.
 */
package com.dranonix.ilit.network.callservice;

import android.content.Context;
import android.os.AsyncTask;

import com.dranonix.ilit.network.ILITHttpConnection;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.student.view20.ILITStudentActivity;
import com.dranonix.ilit.student.view20.ILITStudentApplication;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.OfflineData;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDataSyncManager {

    /**
     * Set only by the first getInstance call; later calls keep this context whatever they pass.
     */
    private static Context context;
    private static ILITStudentApplication myApp = null;
    private static OfflineDataSyncManager instance = null;
    /**
     * May be null; every callback checks it before use, so syncing also runs with no listener.
     */
    OfflineDataSyncManagerListener listener;
    private static ILITStudentActivity mActivity;
    /**
     * Pending set for the current round, filled by syncOfflineData; it stays null until then, so
     * checkIfDataRemainingForsync must not run before the first sync.
     */
    ArrayList<OfflineData> remainingData;
    /**
     * IAID/ARID pairs from the latest gradebook reply, rebuilt from scratch on each 200 reply.
     */
    JSONArray clouditemIdWithRevisions;

    private OfflineDataSyncManager() {
    }

    /**
     * The first call builds the instance and fixes the context, activity and application; a
     * context that is not an ILITStudentActivity throws ClassCastException here. Later calls
     * return the same instance and ignore _ctx.
     */
    public static OfflineDataSyncManager getInstance(Context _ctx) {

        if (instance == null) {
            instance = new OfflineDataSyncManager();
            context = _ctx;
            mActivity = (ILITStudentActivity) context;
            myApp = (ILITStudentApplication) mActivity.getApplication();
        }
        return instance;
    }
    public void setListener(OfflineDataSyncManagerListener _listener) {
        listener = _listener;
    }

    /**
     * Starts one sync round; every request it starts is asynchronous, so the method returns before
     * any result is known.
     */
    public void syncOfflineData() {
        ArrayList<OfflineData> syncDataList = getSyncData();
        remainingData = null;
        // The rows are read a second time into remainingData, the pending set trimmed as each item
        // finishes, while syncDataList is only iterated.
        remainingData = getSyncData();
        // With no rows, neither onSyncStarted nor onSyncCompleted is called.
        if (syncDataList.size() > 0) {
            if (listener != null) {
                listener.onSyncStarted();
            }
            String attemptIDs = "";
            // Builds a comma-separated list of attempt IDs while skipping ebooks; for rows [A1,
            // ebook, A2] the string grows to "A1," and then "A1,A2".
            for (int z = 0; z < syncDataList.size(); z++) {
                if (!syncDataList.get(z).ITEM_TYPE.equalsIgnoreCase("ebook")) {
                    attemptIDs += syncDataList.get(z).ITEM_ATTEMPT_ID;
                    if (z < syncDataList.size() - 1) {
                        attemptIDs += ",";
                    }
                } else {
                    // Each ebook starts its own progress request inside the loop, before the
                    // gradebook call below.
                    getLibraryProgress(syncDataList.get(z).ITEM_ID, syncDataList.get(z).UAI_SAVE_ATTEMPT_DETAILS);
                }
            }

            // With only ebooks, no gradebook call is made and the ebook requests alone drain the
            // pending set.
            if (!attemptIDs.equalsIgnoreCase("") && attemptIDs != null) {
                CallWebAPI callWebAPI = new CallWebAPI(myApp);
                callWebAPI.GetGradebookAttemptDataForStudApp((ILITStudentActivity) context, new DoWork() {
                    @Override
                    public void PostdoWork(Object obj) {
                        try {
                            JSONObject jobj = new JSONObject((String) obj);
                            // On any other status the else branch throws the server's error text
                            // into the general catch below.
                            if (jobj.getInt("Status") == 200) {
                                JSONArray jarr = jobj.getJSONArray("Content");
                                clouditemIdWithRevisions = null;
                                clouditemIdWithRevisions = new JSONArray();
                                // Keeps only the attempt ID and revision ID of each cloud entry;
                                // other fields of the reply are dropped.
                                for (int k = 0; k < jarr.length(); k++) {
                                    JSONObject element = new JSONObject(jarr.get(k).toString());
                                    JSONObject itemObj = new JSONObject();
                                    itemObj.put("IAID", element.getString("IAID"));
                                    itemObj.put("ARID", element.getString("ARID"));

                                    clouditemIdWithRevisions.put(itemObj);

                                }

                                // Each non-ebook row is looked up in the cloud pairs by its
                                // attempt ID, compared case-insensitively.
                                for (int i = 0; i < syncDataList.size(); i++) {
                                    if (!syncDataList.get(i).ITEM_TYPE.equalsIgnoreCase("ebook")) {
                                        final String IAID = syncDataList.get(i).ITEM_ATTEMPT_ID;
                                        final String item_Id = syncDataList.get(i).ITEM_ID;
                                        // The local revision ID comes from the database, not from
                                        // the synced row.
                                        String ARID = DBHelper.getInstance(myApp, context.getApplicationContext()).getARIDforIAID(IAID);
                                        boolean inCloud = false;
                                        for (int j = 0; j < clouditemIdWithRevisions.length(); j++) {
                                            JSONObject element = new JSONObject(clouditemIdWithRevisions.get(j).toString());
                                            String cloudIAID = element.getString("IAID");
                                            if (IAID.equalsIgnoreCase(cloudIAID)) {
                                                inCloud = true;
                                                String cloudARID = element.getString("ARID");

                                                // Same revision on both sides means the local
                                                // attempt is newer work on that revision, so it is
                                                // uploaded; the break ends the scan for this row.
                                                if (ARID.equalsIgnoreCase(cloudARID)) {
                                                    String attemptDetails = syncDataList.get(i).UAI_SAVE_ATTEMPT_DETAILS;
                                                    saveAttemptDataForGradeableItem(IAID, attemptDetails, item_Id);
                                                    break;
                                                } else {

                                                    // On a revision mismatch the local attempt is not
                                                    // uploaded:
                                                    // DBHelper.updateGetAndSaveAttemptDataToEmpty is
                                                    // called for the item and the cloud attempt is
                                                    // fetched and stored instead.
                                                    DBHelper.getInstance(myApp, context.getApplicationContext()).updateGetAndSaveAttemptDataToEmpty(syncDataList.get(i).ITEM_ID);
                                                    CallWebAPI callWebAPI = new CallWebAPI(myApp);
                                                    callWebAPI.GetAttemptDataForGradeableItem((ILITStudentActivity) context, new DoWork() {
                                                        @Override
                                                        public void PostdoWork(Object obj) {
                                                            try {
                                                                JSONObject responseObj = new JSONObject(obj.toString());
                                                                if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {
                                                                    // The cloud reply is stored whole as the item's
                                                                    // "UAI_ATTEMPT_DETAILS" of type "assignment", keyed
                                                                    // by the current class, user, product code and grade
                                                                    // code.
                                                                    DBHelper.getInstance(myApp, myApp.getApplicationContext()).insertOrUpdateOfflineData(IAID, myApp.appConstants.selectedClass.getClassID(), myApp.appConstants.lmgperson.getUserID(), item_Id,"assignment", "UAI_ATTEMPT_DETAILS", obj.toString(), myApp.appConstants.selectedClass.getProductCode(), myApp.appConstants.gradeinfo.GradeCode);
                                                                    // This branch removes the item from the pending set
                                                                    // without calling
                                                                    // updateIsSyncWithCloudinOfflineTable.
                                                                    checkIfDataRemainingForsync(item_Id);
                                                                } else {
                                                                    // When the reply has no Status at all, getInt throws
                                                                    // JSONException, and the general catch still removes
                                                                    // the item from the pending set.
                                                                    if (responseObj.getInt("Status") != 200) {
                                                                        checkIfDataRemainingForsync(item_Id);
                                                                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                                                                    }
                                                                }
                                                            } catch (SocketException ex) {
                                                                ex.printStackTrace();
                                                                checkIfDataRemainingForsync(item_Id);
                                                                if (listener != null) {
                                                                    listener.onSyncCompleted();
                                                                }
                                                            } catch (Exception e) {
                                                                checkIfDataRemainingForsync(item_Id);
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    }, IAID);
                                                    // Only the first matching cloud pair is acted on.
                                                    break;
                                                }
                                            }
                                        }
                                        // An attempt the cloud holds no copy of is uploaded as it stands.
                                        if (!inCloud) {
                                            saveAttemptDataForGradeableItem(IAID, syncDataList.get(i).UAI_SAVE_ATTEMPT_DETAILS, item_Id);
                                        }
                                    }
                                }
                            } else {
                                // The server's ErrorUserDescription becomes the exception message;
                                // the catch below logs it and drains the attempts.
                                if (jobj.getInt("Status") != 200) {
                                    throw new Exception(jobj.getJSONObject("Error").getString("ErrorUserDescription"));
                                }
                            }
                        } catch (SocketException ex) {
                            ex.printStackTrace();
                            if (listener != null) {
                                listener.onSyncCompleted();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed or unreadable reply ends this round for the attempts; they
                            // stay unsynced for the next one.
                            for (OfflineData data : syncDataList) {
                                // Ebooks are skipped because their own progress requests remove
                                // them from the pending set.
                                if (!data.ITEM_TYPE.equalsIgnoreCase("ebook")) {
                                    checkIfDataRemainingForsync(data.ITEM_ID);
                                }
                            }
                        }

                    }
                }, attemptIDs);
            }
        }
    }

    /**
     * Merges ebook reading progress with the cloud copy. If the cloud already marks the book
     * completed, the cloud values are saved back as they are. Otherwise word counts, words read
     * and seconds spent are added together and the local reading position is kept. When the cloud
     * holds no progress for the book, the local progress is saved as it stands.
     */
    private void getLibraryProgress(final String itemID, final String localSaveAttemptDetails) {
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetLibraryProgress((ILITStudentActivity) context, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                // Both totals stay 0 unless the merge branch fills them.
                int totalNumberOfSecondsSpent = 0;
                int totalNumberOfWordsRead=0;
                ILITUtility.log("OfflineDatSyncManager", "GetLibraryProgress Responce : " + obj.toString());
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    int status = responseObj.getInt("Status");
                    if (status == 200) {
                        JSONArray contentArr = responseObj.getJSONArray("Content");
                        if (contentArr.length() > 0) {
                            // Only the first entry of Content is used as the cloud progress for
                            // this book.
                            JSONObject cloudGetLibraryProgressObj = contentArr.getJSONObject(0);
                            String progressDataSummary = cloudGetLibraryProgressObj.getString("ProgressDataSummary");
                            JSONObject progressDataSummaryObj = new JSONObject(progressDataSummary.replaceAll("\\\"","\""));
                            // The flag is read as a string and matched case-insensitively against
                            // "true", so a value such as "TRUE" also counts as completed.
                            String isBookCompleted = progressDataSummaryObj.getString("bookCompleted");
                            JSONObject localGetLibraryProgressObj = new JSONObject(localSaveAttemptDetails);
                            // The local book type later decides which reading-position fields
                            // getProgressDetails keeps.
                            String localBookType = localGetLibraryProgressObj.getString("bookType");
                            if (!isBookCompleted.equalsIgnoreCase("true")) {
                                JSONObject localprogressDataDetailsObj = new JSONObject(localGetLibraryProgressObj.getString("progressDataDetails").replaceAll("\\\"","\""));
                                JSONObject localprogressDataSummaryObj = new JSONObject(localGetLibraryProgressObj.getString("progressDataSummary").replaceAll("\\\"","\""));
                                // WordCountObj is held as a JSON string inside the details object,
                                // so it is parsed a second time.
                                JSONObject localWordCountObj = new JSONObject(localprogressDataDetailsObj.getString("WordCountObj"));
                                String cloudprogressDataDetails = cloudGetLibraryProgressObj.getString("ProgressDataDetails");
                                JSONObject cloudprogressDataDetailsObj = new JSONObject(cloudprogressDataDetails.replaceAll("\\\"","\""));
                                JSONObject cloudWordCountObj = new JSONObject(cloudprogressDataDetailsObj.getString("WordCountObj"));


                                int localtotalNumberOfSecondsSpent=0;
                                int localtotalNumberOfWordsRead=0;
                                int cloudtotalNumberOfSecondsSpent=0;
                                int cloudtotalNumberOfWordsRead=0;

                                // Merge cloud word counts ("words|seconds") into the local ones
                                Iterator<?> cloudkeys = cloudWordCountObj.keys();
                                while (cloudkeys.hasNext()) {
                                    int cloudtotalTimeSpent=0;
                                    int cloudtotalWordCount=0;
                                    String cloudkey = (String) cloudkeys.next();
                                    // A key on both sides gets the sums of words and seconds:
                                    // cloud "120|30" plus local "80|20" gives "200|50". A value
                                    // without "|" counts as 0|0, so cloud "5" plus local "80|20"
                                    // gives "80|20". Keys found only in the cloud are copied over,
                                    // and local-only keys are kept as they are.
                                    if (localWordCountObj.has(cloudkey)) {
                                        String cloudwordCount = cloudWordCountObj.getString(cloudkey);
                                        if (cloudwordCount.contains("|")) {
                                            String[] cloudwordCountdata = cloudwordCount.split("\\|");
                                            // A value such as "12|" splits into one piece, so
                                            // reading index 1 throws, and the outer catch ends
                                            // this book's sync without saving.
                                            cloudtotalWordCount = Integer.parseInt(cloudwordCountdata[0]);
                                            cloudtotalTimeSpent = Integer.parseInt(cloudwordCountdata[1]);

                                        }
                                        String localwordCount = localWordCountObj.getString(cloudkey);
                                        int localtotalTimeSpent=0;
                                        int localtotalWordCount=0;
                                        if (localwordCount.contains("|")) {
                                            String[] localwordCountdata = localwordCount.split("\\|");
                                            localtotalWordCount = Integer.parseInt(localwordCountdata[0]);
                                            localtotalTimeSpent = Integer.parseInt(localwordCountdata[1]);

                                        }

                                        int addedtotalTimeSpent=cloudtotalTimeSpent+localtotalTimeSpent;
                                        int addedtotalWordCount=cloudtotalWordCount+localtotalWordCount;
                                        localWordCountObj.put(cloudkey, addedtotalWordCount+"|"+addedtotalTimeSpent);
                                    } else {
                                        // A key only the cloud has is copied into the local word
                                        // counts unchanged.
                                        localWordCountObj.put(cloudkey, cloudWordCountObj.getString(cloudkey));
                                    }
                                }
                                 // Book totals are summed in the same way: 1000 local words and
                                 // 500 cloud words are saved as "1500". A non-numeric total throws
                                 // NumberFormatException into the outer catch.
                                 localtotalNumberOfWordsRead = Integer.parseInt(localGetLibraryProgressObj.getString("numberOfWordsRead"));
                                 localtotalNumberOfSecondsSpent = Integer.parseInt(localGetLibraryProgressObj.getString("totNumberOfSecondsSpent"));
                                 cloudtotalNumberOfWordsRead = Integer.parseInt(cloudGetLibraryProgressObj.getString("TotalNumberOfWordsRead"));
                                 cloudtotalNumberOfSecondsSpent = Integer.parseInt(cloudGetLibraryProgressObj.getString("TotalNumberOfSecondsSpent"));
                                 totalNumberOfSecondsSpent = localtotalNumberOfSecondsSpent+cloudtotalNumberOfSecondsSpent;
                           totalNumberOfWordsRead = localtotalNumberOfWordsRead+cloudtotalNumberOfWordsRead;
                                String NumberOfWordsRead = totalNumberOfWordsRead + "";
                                String NumberOfSecondsSpent = totalNumberOfSecondsSpent + "";
                                String BookLexileLevel = localGetLibraryProgressObj.getString("bookLexileLevel");
                                // The local summary goes up unchanged, and with it the local
                                // reading position.
                                String ProgressSummary = localprogressDataSummaryObj.toString();
                                String ProgressDetails = getProgressDetails(localBookType, localprogressDataDetailsObj.toString(), localWordCountObj.toString());
                                saveLibraryProgress(myApp.appConstants.lmgperson.getUserID(), itemID, ProgressSummary, ProgressDetails, NumberOfWordsRead, NumberOfSecondsSpent, BookLexileLevel);
                            } else {
                                String BookLexileLevel = localGetLibraryProgressObj.getString("bookLexileLevel");
                                // The cloud summary, details and totals are saved back as they
                                // are; only the lexile level comes from the local copy.
                                saveLibraryProgress(myApp.appConstants.lmgperson.getUserID(), itemID, progressDataSummaryObj.toString(), cloudGetLibraryProgressObj.getString("ProgressDataDetails").replaceAll("\\\"","\""), cloudGetLibraryProgressObj.getString("TotalNumberOfWordsRead"), cloudGetLibraryProgressObj.getString("TotalNumberOfSecondsSpent"), BookLexileLevel);
                            }
                        } else {
                            // Nothing in the cloud yet: the local progress is saved as it stands.
                            JSONObject local = new JSONObject(localSaveAttemptDetails);
                            saveLibraryProgress(myApp.appConstants.lmgperson.getUserID(), itemID, local.getString("progressDataSummary"), local.getString("progressDataDetails"), local.getString("numberOfWordsRead"), local.getString("totNumberOfSecondsSpent"), local.getString("bookLexileLevel"));
                        }
                    } else {
                        // The cloud copy can't be had: the book stays unsynced for the next round.
                        checkIfDataRemainingForsync(itemID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or key error also only removes the book from the pending set, and
                    // nothing is saved for it.
                    checkIfDataRemainingForsync(itemID);
                }
            }
        }, itemID);
    }

    /**
     * Builds fresh progress details for upload: "mode" is always "landscape" and WordCountObj is
     * stored as a string value. An epub keeps its chapter, sentence and font size, while any other
     * type gets chapter 0, sentence 0 and an empty font size. If the local details don't parse,
     * the outer catch returns "{}"; if an epub key is missing, the inner catch returns only the
     * fields put before it.
     */
    private String getProgressDetails(String localBookType, String localProgressDataDetailsObj, String localWordCountObject) {
        JSONObject detailsObj = null;
        try {
            detailsObj = new JSONObject();
            JSONObject ProgressDataDetailsObj = new JSONObject(localProgressDataDetailsObj);

            if (localBookType.equalsIgnoreCase("epub")) {

                try {
                    detailsObj.put("bookType", ProgressDataDetailsObj.getString("bookType"));
                    detailsObj.put("mode", "landscape");
                    detailsObj.put("chapNo", ProgressDataDetailsObj.getString("chapNo"));
                    detailsObj.put("sentNo", ProgressDataDetailsObj.getString("sentNo"));
                    detailsObj.put("font-size", ProgressDataDetailsObj.getString("font-size"));
                    detailsObj.put("WordCountObj", localWordCountObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    detailsObj.put("bookType", ProgressDataDetailsObj.getString("bookType"));
                    detailsObj.put("mode", "landscape");
                    detailsObj.put("chapNo", 0);
                    detailsObj.put("sentNo", 0);
                    detailsObj.put("font-size", "");
                    detailsObj.put("WordCountObj", localWordCountObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // detailsObj is assigned before anything in the try can throw, so it is never null here.
        return detailsObj.toString();
    }

    /**
     * Uploads one book's progress. A 200 reply marks the offline row as synced (flag 1) before the
     * item is removed from the pending set. Any other reply only removes the item, so the row
     * stays unsynced for a later round.
     */
    private void saveLibraryProgress(String studentID, final String itemID, String progressSummary, String progressData, String numberOfWords, String totalNumberOfSecondsSpent, String bookLexileLevel) {
        try {
            CallWebAPI callWebAPI = new CallWebAPI(myApp);
            callWebAPI.SaveLibraryProgress((ILITStudentActivity) context, new DoWork() {
                @Override
                public void PostdoWork(Object obj) {
                    try {
                        JSONObject responseObj = new JSONObject(obj.toString());
                        if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {
                            ILITUtility.log("OfflineDatSyncManager", "SaveLibraryProgress Responce : " + obj.toString());
                            // Marking the row synced before trimming the pending set means the
                            // database is updated before completion can be reported.
                            DBHelper.getInstance(myApp, context.getApplicationContext()).updateIsSyncWithCloudinOfflineTable(itemID, 1);
                            checkIfDataRemainingForsync(itemID);
                        } else {
                            if (responseObj.getInt("Status") != 200) {
                                checkIfDataRemainingForsync(itemID);
                                throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                            }
                        }
                    } catch (SocketException ex) {
                        ex.printStackTrace();
                        checkIfDataRemainingForsync(itemID);
                        if (listener != null) {
                            listener.onSyncCompleted();
                        }
                    } catch (Exception e) {
                        checkIfDataRemainingForsync(itemID);
                        e.printStackTrace();
                    }
                }
            }, ILITMessagePackets.getSaveLibraryProgressPacket(myApp, itemID, studentID, progressSummary, progressData, numberOfWords, totalNumberOfSecondsSpent, bookLexileLevel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the local attempt JSON onto the SaveAttemptDataForGradeableItem request. Missing text
     * fields default to "", itemComplete defaults to "false" and isStudentScored to "0".
     * oralFluencyData and maxScore stay null when absent, and org.json's put with a null value
     * then leaves those keys out of the request.
     */
    private void saveAttemptDataForGradeableItem(String IAID, String attemptDetails, String itemid) {
        try {
            JSONObject jsonObj = new JSONObject(attemptDetails);
            String StudentAttemptData = "";
            if (jsonObj.has("studentAttemptData")) {
                StudentAttemptData = jsonObj.getString("studentAttemptData");
            }
            String SystemScore = "";
            if (jsonObj.has("systemScore")) {
                SystemScore = jsonObj.getString("systemScore");
            }
            String FinalScore = "";
            if (jsonObj.has("finalScore")) {
                FinalScore = jsonObj.getString("finalScore");
            }
            String itemCompleted = "false";
            if (jsonObj.has("itemComplete")) {
                itemCompleted = jsonObj.getString("itemComplete");
            }
            String studentAttemptSummary = "";
            if (jsonObj.has("StudentAttemptSummary")) {
                studentAttemptSummary = jsonObj.getString("StudentAttemptSummary");
            }
            String isStudentScored = "0";
            if (jsonObj.has("isStudentScored")) {
                isStudentScored = jsonObj.getString("isStudentScored");
            }
            String oralFluencyData = null;
            if (jsonObj.has("oralFluencyData")) {
                oralFluencyData = jsonObj.getString("oralFluencyData");
            }
            String maxScore = null;
            if (jsonObj.has("maxScore")) {
                maxScore = jsonObj.getString("maxScore");
            }
            JSONObject sendJobj = new JSONObject();
            sendJobj.put("TokenID", myApp.token.TokenID);
            // Device time in milliseconds since the epoch, taken when the request is built.
            sendJobj.put("DeviceTimeStamp", System.currentTimeMillis());
            sendJobj.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            sendJobj.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            // The local item ID is translated through DBHelper.CMStoServItemID before it is sent.
            sendJobj.put("ItemID", DBHelper.getInstance(myApp, context.getApplicationContext()).CMStoServItemID(itemid));
            sendJobj.put("StudentAttemptData", StudentAttemptData);
            sendJobj.put("StudentAttemptSummary", studentAttemptSummary);
            sendJobj.put("SystemScore", SystemScore);
            sendJobj.put("FinalScore", FinalScore);
            sendJobj.put("ItemCompleted", itemCompleted);
            sendJobj.put("IAID", IAID);
            sendJobj.put("IsStudentScored", isStudentScored);
            sendJobj.put("OralFluencyData", oralFluencyData);
            sendJobj.put("MaxScore", maxScore);

            String urlwithcredential = myApp.appConstants.BASE_URL
                    + "SaveAttemptDataForGradeableItem";
            SyncOperation task = new SyncOperation();
            // The serial executor runs these uploads one at a time, in the order queued. The array
            // order (URL, body, method name, item ID) must match what doInBackground reads.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{urlwithcredential, sendJobj.toString(), "SaveAttemptDataForGradeableItem", itemid});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The offline rows to sync; the list is empty when there is nothing to sync.
     */
    private ArrayList<OfflineData> getSyncData() {
        return DBHelper.getInstance(myApp, context.getApplicationContext()).getContentOfflineData();
    }

    /**
     * onSyncStarted is called once per round that has rows. onSyncCompleted comes when the pending
     * set empties, and also directly from the SocketException handlers, so a listener can receive
     * it more than once in a round.
     */
    public static interface OfflineDataSyncManagerListener {
        public void onSyncStarted();

        public void onSyncCompleted();
    }

    /**
     * Removes every pending row whose item ID matches case-insensitively, so duplicate rows for
     * one item leave together. A later call for an already removed item removes nothing, yet still
     * reports completion when the set is empty. It runs on whichever thread calls it, including
     * the upload task's worker thread.
     */
    public void checkIfDataRemainingForsync(String itemid) {
        Iterator<OfflineData> iterator = remainingData.iterator();
        while (iterator.hasNext()) {
            OfflineData item = iterator.next();
            if (item.ITEM_ID.equalsIgnoreCase(itemid)) {
                ILITUtility.log("Offlinedatamanager", "ITEM REMOVED-->" + item.ITEM_ID);
                iterator.remove();
            }
        }
        // Completion is tied only to the set being empty, not to the items having uploaded
        // successfully.
        if (remainingData.size() == 0) {
            if (listener != null) {
                listener.onSyncCompleted();
            }
        }
    }

    /**
     * Handles an attempt-upload reply on the worker thread. A 200 reply marks the offline row as
     * synced and drops it from the pending set. Any other status, or a reply that isn't JSON,
     * drops the item without marking it, so the row is sent again in a later round.
     */
    private void processResponse(String methodName, String itemid, String server_response) {
        try {
            JSONObject responseObj = new JSONObject(server_response);
            if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {

                DBHelper.getInstance(myApp, context.getApplicationContext()).updateIsSyncWithCloudinOfflineTable(itemid, 1);
                checkIfDataRemainingForsync(itemid);
            } else {
                if (responseObj.getInt("Status") != 200) {
                    checkIfDataRemainingForsync(itemid);
                    throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            checkIfDataRemainingForsync(itemid);
            if (listener != null) {
                listener.onSyncCompleted();
            }
        } catch (Exception e) {
            checkIfDataRemainingForsync(itemid);
            e.printStackTrace();
        }
    }

    /**
     * Posts one JSON body, reads the reply and hands it to processResponse, all inside
     * doInBackground; the other callbacks are empty.
     */
    private class SyncOperation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... params) {
            String receivedUrl = params[0];
            String data = params[1];
            String methodName = params[2];
            String itemid = params[3];

            try {
                URL url = new URL(receivedUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                // Both the connect and the read time out after 60 seconds, and either timeout
                // lands in the catch below.
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                // The body is sent as UTF-8 bytes, and closing the stream ends the request body
                // before the reply is read.
                printout.write(data.getBytes("UTF-8"));
                printout.flush();
                printout.close();
                ILITUtility.log("Content-Encoding-->", urlConnection.getContentEncoding());
                // The reply is read as gzip when the server says it is gzip.
                String server_response = readStream(ILITHttpConnection.bodyStream(urlConnection));
                ILITUtility.log("Offlinedatamanager", server_response);
                // The reply is handled here on the worker thread, so database updates and listener
                // calls happen off the main thread.
                processResponse(methodName, itemid, server_response);

            } catch (Exception e) {
                e.printStackTrace();
                ILITUtility.log("Offlinedatamanager", "Expected an exception in DoInBackground" + e.getMessage());
                // The upload failed: the item stays unsynced for the next round.
                checkIfDataRemainingForsync(itemid);
            }

            // The result is always null, since nothing is left for onPostExecute to do.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }


        @Override
        protected void onPostExecute(String result) {
        }

        /**
         * Joins the reply lines without line breaks, which leaves the JSON text parseable, and
         * decodes with the platform default charset.
         */
        private String readStream(InputStream in) {
            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ILITUtility.log("Offlinedatamanager", "Expected an exception" + e.getMessage());
                    }
                }
            }
            // After an IOException this returns whatever was read so far, possibly an empty
            // string; processResponse then fails to parse it and drops the item from the pending
            // set.
            return response.toString();

        }

    }


}
