package com.dranonix.ilit.student.view20;
import android.view.View;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.PDFTypes;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener, ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener, ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener, ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener
{
    ILITWebview webView;
    private ILITPDFView pdfView;
    private EbookData ebookpdf;
    private ILITBroadcastedPDFView broadcastedPdfView;
    private boolean isOnline;
    public long itemLaunchTime;
    private long currentPDFopenTime = 0;
    String libraryURL = "";
    private String currentEbookId = "";
    private ReaderController m_vPDF = null;
    private Document doc = null;
    private PDFFileStream stream = null;
    private String currentEbookName = null;
    private String currentEbookType = null;
    private String contextReferal = null;
    private String lexileLevel = null;
    private int currentEbookNumPage = 0;//currentEbookNumPage is no. of pages in a pdf book
    private int wordCount = 0;
    private ClassStatus getClassStatus = null;
    public String prevMediaId = "";
    private JSONObject progressDetailsObj = null;
    private JSONObject wordCountObj = null;
    private int totalTimeSpent = 0; //time spent in student's library
    private int totalWordCount = 0; // total number of words read
    private long frontdownloadtime = 0L;
@Override
public void onPDFShow(String openFrom){
    currentPDFopenTime = System.currentTimeMillis();
    String itemID = getConcatenatedBookId(currentEbookId);
    totalWordCount =0;
    totalTimeSpent = 0;
    progressDetailsObj = new JSONObject();
    wordCountObj = new JSONObject();
    String serviceItemID = DBHelper.getInstance(myApp, getApplicationContext()).CMStoServItemID(currentEbookId);
    String itemAttemptId = myApp.appConstants.selectedClass.getClassID() + "_" + myApp.appConstants.lmgperson.getUserID() + "_" + serviceItemID;
    try {
        // A locally saved attempt, if present, is reshaped into the same Status, Content and
        // ItemID form the server returns, and it seeds the running totals before any server reply.
        String attemptData = DBHelper.getInstance(myApp, getApplicationContext()).getAttemptDetailsResponse("UAI_SAVE_ATTEMPT_DETAILS", itemAttemptId);
        if (attemptData != null && !attemptData.equalsIgnoreCase(""))
        {
            JSONObject attemptDataObj = new JSONObject(attemptData);
            JSONObject attemptDataDetails = new JSONObject();
            attemptDataDetails.put("Error", "null");
            attemptDataDetails.put("Status","200");
            JSONArray contentArray =  new JSONArray();
            JSONObject dict = new JSONObject();
            String bookId = attemptDataObj.has("itemId")?attemptDataObj.getString("itemId"):"";
            dict.put("ItemID",bookId);
            String progressDataSummary = attemptDataObj.has("progressDataSummary")?attemptDataObj.getString("progressDataSummary"):"";
            dict.put("ProgressDataSummary",progressDataSummary);
            String progressDataDetails = attemptDataObj.has("progressDataDetails")? attemptDataObj.getString("progressDataDetails"):"";
            dict.put("ProgressDataDetails", progressDataDetails);
            String numberOfWordsRead = attemptDataObj.has("numberOfWordsRead")? attemptDataObj.getString("numberOfWordsRead"):"0";
            dict.put("TotalNumberOfWordsRead", numberOfWordsRead);
            String totNumberOfSecondsSpent = attemptDataObj.has("totNumberOfSecondsSpent")? attemptDataObj.getString("totNumberOfSecondsSpent"):"0";
            dict.put("TotalNumberOfSecondsSpent", totNumberOfSecondsSpent);
            contentArray.put(dict);
            attemptDataDetails.put("Content",contentArray);
            //persistent initialization of values
            totalTimeSpent = Integer.parseInt(totNumberOfSecondsSpent);
            progressDetailsObj = new JSONObject(progressDataDetails);
            if(progressDetailsObj.has("WordCountObj"))
            {
                String strWordCountObj = progressDetailsObj.getString("WordCountObj");
                wordCountObj = new JSONObject(strWordCountObj);
            }
            totalWordCount = Integer.parseInt(numberOfWordsRead);
            DBHelper.getInstance(myApp, getApplicationContext()).updateSaveAttemptDetails(itemAttemptId, currentEbookId, attemptDataDetails.toString());
        }

        String serviceData = DBHelper.getInstance(myApp, getApplicationContext()).getAttemptDetailsResponse("UAI_ATTEMPT_DETAILS", itemAttemptId);
        //To get the latest data from server
        if (isOnline) {
            // The server is asked only when no cached server copy exists or the offline table
            // flags this item; otherwise the local values above stand.
            if (serviceData == null || serviceData.equalsIgnoreCase("") || DBHelper.getInstance(myApp, getApplicationContext()).getIsSyncWithCloudinOfflineTable(itemID) == 1) {
                CallWebAPI callWebAPI = new CallWebAPI(myApp);
                // The reply arrives later and overwrites the totals and the word-count map,
                // replacing whatever the local attempt set.
                callWebAPI.GetLibraryProgress(this, new DoWork() {
                    @Override
                    public void PostdoWork(Object obj) {
                        ILITUtility.log("ILITStudentActivity", "GetLibraryProgress Responce : " + obj.toString());
                        try {
                            JSONObject responseObj = new JSONObject(obj.toString());
                            if (responseObj.has("Status") && responseObj.getInt("Status") == 200)
                            {
                                DBHelper.getInstance(myApp, getApplicationContext()).insertOrUpdateOfflineData(itemAttemptId, myApp.appConstants.selectedClass.getClassID(),
                                        myApp.appConstants.lmgperson.getUserID(), currentEbookId, "ebook", "UAI_ATTEMPT_DETAILS", obj.toString(),
                                        myApp.appConstants.selectedClass.getProductCode(), myApp.appConstants.gradeinfo.GradeCode);
                                JSONArray contentArr = responseObj.getJSONArray("Content");
                                // Only the first content entry is read; an empty array leaves the
                                // totals unchanged.
                                if (contentArr.length() > 0)
                                {
                                    JSONObject contentObj = contentArr.getJSONObject(0);//first object
                                    int totalNoOfWordsRead = contentObj.getInt("TotalNumberOfWordsRead");
                                    String progDet = contentObj.getString("ProgressDataDetails");
                                    totalTimeSpent = contentObj.getInt("TotalNumberOfSecondsSpent");
                                    progressDetailsObj = new JSONObject(progDet);

                                    if (progressDetailsObj.has("WordCountObj"))
                                    {
                                        String wordCountStr = progressDetailsObj.getString("WordCountObj");
                                        wordCountObj = new JSONObject(wordCountStr);
                                    }
                                    totalWordCount = totalNoOfWordsRead;
                                }
                            } else if (responseObj.getInt("Status") != 200)
                            {
                                // Thrown so the error description reaches the log through the
                                // catch below; nothing else is shown to the user.
                                throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, itemID);
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}
@Override
public void onPDFHide(boolean isBroadcastStopped){
    // The library page reloads only when no referral context is set, meaning contextReferal is
    // null or empty.
    if(!isBroadcastStopped)
    {
        this.ebookpdf = null;
        if (this.contextReferal == null) {
            this.webView.loadWebPage(this.libraryURL);
        } else if (this.contextReferal != null && this.contextReferal.equalsIgnoreCase("")) {
            this.webView.loadWebPage(this.libraryURL);
        }
    }
    if (this.pdfView != null && isManualPDFViewOpen())
    {
        if (this.contextReferal == null) {
            this.webView.loadWebPage(this.libraryURL);
        } else if (this.contextReferal != null && this.contextReferal.equalsIgnoreCase("")) {
            this.webView.loadWebPage(this.libraryURL);
        }
    }

    long currentPDFclosetime = System.currentTimeMillis();
    int numberOfWordsRead = this.wordCount;
    // When the word count or page count is zero, the session is credited with the book's full word
    // count, and the cap below still applies.
    if (this.wordCount > 0 && this.currentEbookNumPage > 0)
    {
        // Average words per page uses integer division; for example, 1000 words over 30 pages
        // gives 33.
        int avgWdspginBook = (int) Math.round(this.wordCount / this.currentEbookNumPage);
        // Both operands are whole numbers, so partial minutes are dropped before rounding; a
        // 150-second session counts as 2 minutes, and anything under 60 seconds counts as 0 words.
        int mins = (int) Math.round((currentPDFclosetime - this.currentPDFopenTime) / (1000 * 60));
        // The words estimated from elapsed minutes never exceed the whole book; for example, 2
        // minutes at 33 words per page gives 66.
        numberOfWordsRead = Math.min(mins * avgWdspginBook, this.wordCount);
    }
    // The running total is capped at the book's word count, so repeated sessions never report more
    // words than the book holds; for example, 900 read so far plus 300 this session in a 1000-word
    // book stores 1000.
    this.totalWordCount = Math.min(this.totalWordCount+numberOfWordsRead,this.wordCount);
    // Whole seconds the PDF was open this session; these are added to the per-key "words|seconds"
    // entry and to totalTimeSpent inside getWordCountDetails.
    int totalTimeSpentforWordRead = (int) TimeUnit.MILLISECONDS.toSeconds((currentPDFclosetime - this.currentPDFopenTime));
    String serviceItemID = DBHelper.getInstance(myApp, getApplicationContext()).CMStoServItemID(currentEbookId);
    String itemAttemptId = myApp.appConstants.selectedClass.getClassID() + "_" + myApp.appConstants.lmgperson.getUserID() + "_" + serviceItemID;
    JSONObject jsonObj = new JSONObject();
    String itemID="";
    String progressDataSummary = "",progressDataDetails="";
    try {
         itemID = getConcatenatedBookId(this.currentEbookId);
        jsonObj.put("itemId", itemID);
        progressDataSummary = getProgressSummary();
        jsonObj.put("progressDataSummary", progressDataSummary);
         // getWordCountDetails runs inside this call and changes totalWordCount and
         // totalTimeSpent, so this must stay ahead of the two puts that read those fields.
         progressDataDetails = getProgressDetails(numberOfWordsRead, totalTimeSpentforWordRead);
        jsonObj.put("progressDataDetails", progressDataDetails);
        jsonObj.put("numberOfWordsRead", this.totalWordCount);
        jsonObj.put("totNumberOfSecondsSpent", this.totalTimeSpent);
        jsonObj.put("bookLexileLevel", this.lexileLevel);
        jsonObj.put("bookType", "pdf");
    } catch (JSONException e) {
        e.printStackTrace();
    }
    DBHelper.getInstance(myApp, getApplicationContext()).updateAttemptDetails(itemAttemptId, this.currentEbookId, jsonObj.toString());
    if (isOnline)
    {
       // Online, the attempt is sent straight away; offline, the item is marked with a sync flag
       // of 0 so it can be sent later.
       saveLibraryProgress(myApp.appConstants.lmgperson.getUserID(), itemID, progressDataSummary, progressDataDetails, this.totalWordCount+"", this.totalTimeSpent+"", this.lexileLevel);
    }else{
        DBHelper.getInstance(myApp, getApplicationContext()).updateIsSyncWithCloudinOfflineTable(currentEbookId,0);
    }
    // The reader, the document and its stream are released in that order, and each is nulled so a
    // second hide does not close them again.
    if (m_vPDF != null) {
        m_vPDF.close();
        m_vPDF = null;
    }
    if (doc != null) {
        doc.Close();
        doc = null;
    }
    if (stream != null) {
        stream.close();
        stream = null;
    }
    // The broadcast view takes precedence, so an open broadcast closes first even when a manual
    // PDF is also open.
    if (this.broadcastedPdfView != null && isBroadcastedPDFViewOpen())
    {
        currentEbookId = "";
        broadcastedPdfView.setOpen(false);
    } else if (this.pdfView != null && isManualPDFViewOpen())
    {
        ebookpdf = null;
        currentEbookId = "";
        pdfView.setOpen(false);
    } else if (broadcastedPdfView != null && isBroadcastedPDFViewOpen())
    {
        if (ebookpdf != null)
        {
            currentEbookId = ebookpdf.ebookID;
            currentEbookName = ebookpdf.ebookName;
            currentEbookType = ebookpdf.currentEbookType;
            wordCount = ebookpdf.wordCount;
            currentEbookNumPage = ebookpdf.currentEbookNumPage;
            // For a pending manual book, the open is replayed either from content already on the
            // device or after a download that is timed from here.
            frontdownloadtime = System.currentTimeMillis();
            if (isEBookContentExists(ebookpdf.ebookID))
            {
                openManualPDF(ebookpdf.ebookID);
            } else
            {
                itemLaunchTime = System.currentTimeMillis();
                showProgressDialog();
                getEbookContentOnDevice();
            }
        } else
        {
            currentEbookId = "";
        }
    }
}
/**
 * The bookType tag is RATA when the open book matches the class's current RATA book, and "Time To
 * Read" otherwise. The other fields are fixed values.
 */
private String getProgressDetails(int numberOfWordsRead, long totalTimeSpentforWordRead){
    JSONObject wordCountDetailsObject = getWordCountDetails(numberOfWordsRead, totalTimeSpentforWordRead);
    JSONObject detailsObj = new JSONObject();
    try {
        if (getClassStatus != null && getClassStatus.getCurrentRATABookID().equalsIgnoreCase(getConcatenatedBookId(currentEbookId))) {
            detailsObj.put("bookType", "RATA");
        } else {
            detailsObj.put("bookType", "Time To Read");
        }
        detailsObj.put("mode", "landscape");
        detailsObj.put("chapNo", 0);
        detailsObj.put("sentNo", 0);
        detailsObj.put("font-size", "");
        detailsObj.put("WordCountObj", wordCountDetailsObject);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return detailsObj.toString();
}
private String getProgressSummary() {
    JSONObject progressSummaryObj = new JSONObject();
    try {
        if (getClassStatus != null && getClassStatus.getCurrentRATABookID().equalsIgnoreCase(getConcatenatedBookId(this.currentEbookId))) {
            progressSummaryObj.put("bookType", "RATA");
        } else {
            progressSummaryObj.put("bookType", "Time To Read");
        }
        progressSummaryObj.put("totalWords", this.wordCount);
        // The book counts as completed once the capped running total reaches the book's word
        // count.
        progressSummaryObj.put("bookCompleted", (this.totalWordCount >= this.wordCount) ? true : false);
        /** Checking for the valid class status, if it is valid then extracting "currentUnit" from it */
        if (getClassStatus != null && getClassStatus.getCurrentUnit() != null && !getClassStatus.getCurrentUnit().equalsIgnoreCase("")) {
            progressSummaryObj.put("currentUnit", getClassStatus.getCurrentUnit());
            progressSummaryObj.put("currentWeek", getClassStatus.getCurrentWeek());
        }
        else
        {
            // Without a usable class status, progress is filed under unit 1, week 1.
            progressSummaryObj.put("currentUnit", "1");
            progressSummaryObj.put("currentWeek", "1");
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return progressSummaryObj.toString();
}
/*  wordcountKey  =   unit.week.bookType {1.2.RATA}
       value is stored as "words|seconds"; an older Integer value holds the words only
  */
private JSONObject getWordCountDetails(int numberOfWordsRead, long totalTimeSpentforWordRead) {
    String wordcountKey = "";
    // For ilit20 products, the key ignores class status and uses unit 1 plus the week number
    // counted from the class start date.
    if (myApp.appConstants.selectedClass.getProductCode().toLowerCase().startsWith("ilit20")) {
        int currentWeeeksCounter = 1;
        String dateFormate = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormate, Locale.getDefault());
        String classStartTime = myApp.appConstants.selectedClass.getClassStartDate();
        String currentSystemTimeUTC = sdf.format(new Date());
        // An empty start date keeps week 1, as does a date that fails to parse.
        if (classStartTime.trim().length() != 0) {
            Date classStartDate;
            Date localDate;
            try {
                classStartDate = sdf.parse(classStartTime);
                localDate = sdf.parse(currentSystemTimeUTC);
                // Whole days since the class started, both dates parsed with the same pattern.
                double diff = (localDate.getTime() - classStartDate.getTime()) / (1000 * 86400);
                diff = Math.ceil(diff);
                // Days map to weeks rounded up; for example, 14 days is week 2 and 15 days is week
                // 3. A start today or in the future stays at week 1.
                if (diff > 0) {
                    double mod = (diff % 7);
                    if (mod == 0) {
                        currentWeeeksCounter = (int) diff / 7;
                    } else {
                        currentWeeeksCounter = ((int) diff / 7) + 1;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        wordcountKey = "1" + "." + currentWeeeksCounter + "." + "TTR";
    } else {
        /** Checking for the valid class status, if it is valid then extracting "currentUnit" from it */
        if (getClassStatus != null && getClassStatus.getCurrentUnit() != null && !getClassStatus.getCurrentUnit().equalsIgnoreCase("")) {
            //if book is RATA book
            if (getClassStatus.getCurrentRATABookID().equalsIgnoreCase(getConcatenatedBookId(currentEbookId)))
            {
                wordcountKey = getClassStatus.getCurrentUnit() + "." + getClassStatus.getCurrentWeek() + "." + "RATA";
            } else {
                wordcountKey = getClassStatus.getCurrentUnit() + "." + getClassStatus.getCurrentWeek() + "." + "TTR";
            }
        } else {
            wordcountKey = "1" + "." + "1" + "." + "TTR";
        }
    }
    try {
        if (wordCountObj != null) {
            if (wordCountObj.has(wordcountKey)) {
                Object keyValueObject = wordCountObj.get(wordcountKey);
                // A String value holds "words|seconds"; a String without "|" is left untouched,
                // and no time is added for it.
                if (keyValueObject instanceof String) {
                    String wordCountWithTimeSpent = wordCountObj.getString(wordcountKey);
                    if (wordCountWithTimeSpent.contains("|")) {
                        String[] wordCountWithTimeSpentArray = wordCountWithTimeSpent.split("\\|");
                        int totalNumberOfWordRead = Integer.parseInt(wordCountWithTimeSpentArray[0]) + numberOfWordsRead;
                        long totalTimeSpentReading = Integer.parseInt(wordCountWithTimeSpentArray[1]) + totalTimeSpentforWordRead;
                        // When the stored words plus this session reach the capped total, the
                        // capped total is stored, so the per-week figure never exceeds the book
                        // total.
                        if (totalNumberOfWordRead >= this.totalWordCount)
                        {
                            wordCountObj.put(wordcountKey, this.totalWordCount + "|" + totalTimeSpentReading);
                        } else
                        {
                            this.totalWordCount += numberOfWordsRead;
                            wordCountObj.put(wordcountKey, totalNumberOfWordRead + "|" + totalTimeSpentReading);
                        }
                        this.totalTimeSpent += totalTimeSpentforWordRead;
                    }
                } else if (keyValueObject instanceof Integer) {
                    long totalTimeSpentReading = totalTimeSpentforWordRead;
                    int totalNumberOfWordRead = wordCountObj.getInt(wordcountKey) + numberOfWordsRead;
                    if (totalNumberOfWordRead >= this.totalWordCount)
                    {
                        wordCountObj.put(wordcountKey, this.totalWordCount + "|" + totalTimeSpentReading);
                    } else
                    {
                        this.totalWordCount += totalNumberOfWordRead;
                        wordCountObj.put(wordcountKey, totalNumberOfWordRead + "|" + totalTimeSpentReading);
                    }
                    this.totalTimeSpent += totalTimeSpentReading;
                }
            } else
            {
                wordCountObj.put(wordcountKey, numberOfWordsRead + "|" + totalTimeSpentforWordRead);
                this.totalTimeSpent += totalTimeSpentforWordRead;
            }
        } else
        {
            if (wordCountObj == null)
            {
                wordCountObj = new JSONObject();
            }
            wordCountObj.put(wordcountKey, numberOfWordsRead + "|" + totalTimeSpentforWordRead);
            this.totalTimeSpent += totalTimeSpentforWordRead;
        }
    } catch (NumberFormatException e) {
        e.printStackTrace();
    } catch (JSONException e) {
        e.printStackTrace();
    }
    // The returned object is the live field, so the caller embeds the same map that later sessions
    // keep adding to.
    return wordCountObj;
}

@Override
public void onPDFHideTime(String hideFrom){
    if (hideFrom.equalsIgnoreCase(PDFTypes.MANUAL.pdfType())) {
        // A manual hide drops the pending book only when it is the media just shown, so a
        // different pending book stays queued.
        if (this.ebookpdf != null && this.ebookpdf.ebookID.equals(this.prevMediaId)) {
            this.ebookpdf = null;
        }
    } else if (hideFrom.equalsIgnoreCase(PDFTypes.BROADCASTED.pdfType())) {
        // For a broadcast that was closed by hand, its info is cleared; an automatic close keeps
        // it.
        if (this.broadcastedPdfView != null && !this.broadcastedPdfView.isHasClosedAutomatically()) {
            this.broadcastedPdfView.setBroadcastedInfo(null);
        }
    }
}
}
