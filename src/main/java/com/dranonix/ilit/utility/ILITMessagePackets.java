/*
 * Builds the JSON strings that the student app sends to its web content and to its server, and
 * turns a server grade-item packet into a GradeItems object. Every value comes from shared state
 * on the application object: the token, the selected class, the signed-in person, the grade info
 * and the folder settings. Server request packets start with the same four fields: TokenID,
 * DeviceTimeStamp, CallerUserID and CallerClassID. Launch and library packets carry local file
 * paths that are built by joining folder settings with "/". Each builder catches its own
 * exceptions and prints them, so a failure partway through still returns the fields that were
 * added before it.
 */
package com.dranonix.ilit.utility;

import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.sqllite.GradeItems;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ILITMessagePackets {

    /***
     *myApp                -   current application object
     *jsonObj              -   response packet from server
     * @return - GradeItem object
     */
    public static GradeItems getGradeItemObject(ILITStudentApplication myApp, JSONObject jsonObj) {
        // A new item is returned even when jsonObj is null, but in that case none of the setters
        // below run, so the caller gets a blank GradeItems.
        GradeItems item = new GradeItems();
        if (jsonObj != null) {
            try {
                // Grade code, revision and product code come from the application state rather
                // than from the packet, so the item is tied to whichever grade and class are
                // currently selected.
                item.setGradeCode(myApp.appConstants.gradeinfo.GradeCode);
                item.setGradeVersionNumber(myApp.appConstants.gradeinfo.RevisionNumber);
                item.setProductCode(myApp.appConstants.selectedClass.getProductCode());

                // If parseME throws a JSONException, the four zip flags below are never set and
                // the item is returned partly filled.
                item.parseME(jsonObj);

                // The four download flags are written after parsing, so they always end up false
                // for a successfully parsed item, whatever the packet held.
                item.setJSONZipDownload(false);
                item.setVideoZipDownload(false);
                item.setAudioZipDownload(false);
                item.setImagesZipDownload(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    public static String getEbookLauchPacket(ILITStudentApplication myApp, String ebookID, String currentUnit, String currentWeek, String currentRATA) {
        JSONObject ebookObj = new JSONObject();
        try {
            // The root path ends with "/" here but not in getLibraryInfo; for example, location
            // "L" with folder "P" gives "L/P/" here and "L/P" there.
            ebookObj.put("rootFolderPath", myApp.appConstants.location + "/" + myApp.appConstants.productLibraryFolderPath + "/");
            ebookObj.put("gradeId", myApp.appConstants.gradeinfo.GradeCode);
            // The book folder is the library folder plus the ebook id; for example, location "L",
            // folder "P" and ebook "E1" give "L/P/E1/".
            ebookObj.put("bookPath", myApp.appConstants.location + "/" + myApp.appConstants.productLibraryFolderPath + "/" + ebookID + "/");
            ebookObj.put("mediaPath", myApp.appConstants.location + "/" + myApp.appConstants.productLibraryFolderPath + "/" + "media/");
            // This resolves to the grade's library script, for example "L/P/G_library.js" for
            // grade code "G".
            ebookObj.put("jsPath", getJSFilePath(myApp, "library"));
            ebookObj.put("currentUnit", currentUnit);
            ebookObj.put("currentWeek", currentWeek);
            ebookObj.put("currentRataBookId", currentRATA);
            ebookObj.put("currentVersion", myApp.version);
            ebookObj.put("appPlatform", "andrd");
            ebookObj.put("viewType", "student");
            ebookObj.put("targetGradeCode", myApp.appConstants.selectedClass.getTargetGradeCode());
            ebookObj.put("isAutoCompleteGradeAssessment", myApp.appConstants.lmgperson.IsAutoCompleteGradeAssessment);
            ebookObj.put("isAutoReadBook", myApp.appConstants.lmgperson.IsAutoReadBook);
            ebookObj.put("classStartDate", myApp.appConstants.selectedClass.getClassStartDate());
            ebookObj.put("ShowOfflineAlert", myApp.appConstants.lmgperson.getShowOfflineAlert());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If a put or a state lookup throws, the exception is printed and the partly filled object
        // is still serialised and returned.
        return ebookObj.toString();
    }

    public static String getLibraryInfo(ILITStudentApplication myApp, String lastPage, String currentEbookId) {
        // Holds the same kind of settings as the ebook launch packet, plus the grade-items script
        // path, the last library view and the last book read, so the library page can reopen where
        // it was.
        JSONObject libraryObj = new JSONObject();
        try {
            libraryObj.put("rootFolderPath", myApp.appConstants.location + "/" + myApp.appConstants.productLibraryFolderPath);
            libraryObj.put("gradeId", myApp.appConstants.gradeinfo.GradeCode);
            libraryObj.put("mediaPath", myApp.appConstants.location + "/" + myApp.appConstants.productLibraryFolderPath + "/" + "media/");
            libraryObj.put("jsPath", getJSFilePath(myApp, "library"));
            libraryObj.put("gradeItemjsPath", getJSFilePath(myApp, "grade_items"));
            libraryObj.put("libraryView", lastPage);
            libraryObj.put("lastReadBookId", currentEbookId);
            libraryObj.put("viewType", "student");
            libraryObj.put("currentVersion", myApp.version);
            libraryObj.put("appPlatform", "andrd");
            libraryObj.put("productCode", myApp.appConstants.selectedClass.getProductCode());
            libraryObj.put("targetGradeCode", myApp.appConstants.selectedClass.getTargetGradeCode());
            libraryObj.put("isAutoCompleteGradeAssessment", myApp.appConstants.lmgperson.IsAutoCompleteGradeAssessment);
            libraryObj.put("isAutoReadBook", myApp.appConstants.lmgperson.IsAutoReadBook);
            libraryObj.put("classStartDate", myApp.appConstants.selectedClass.getClassStartDate());
            libraryObj.put("ShowOfflineAlert", myApp.appConstants.lmgperson.getShowOfflineAlert());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return libraryObj.toString();
    }

    private static String getJSFilePath(ILITStudentApplication myApp, String whichFile) {
        // The name is matched without regard to case, so "Library" also selects the library
        // script; any other name leaves the result null.
        String filepath = null;
        if (whichFile.equalsIgnoreCase("planner"))
            filepath = myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "/" + "grade_info_detail.js";
        else if (whichFile.equalsIgnoreCase("library"))
            filepath = myApp.appConstants.location + "/" + myApp.appConstants.productLibraryFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "_library.js";
        else if (whichFile.equalsIgnoreCase("grade_items"))
            filepath = myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "/" + "grade_items.js";
        return filepath;
    }

    public static String getMediaPath(ILITStudentApplication myApp, String whichFile, String itemID) {
        String filepath = null;
        // "planner" points at the grade's shared media folder; "lesson" and "assignment" both
        // point at the media folder under the given item, for example "L/A/G/I7/media/" for item
        // "I7"; any other name returns null.
        if (whichFile.equalsIgnoreCase("planner"))
            filepath = myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "/" + "media/";
        else if (whichFile.equalsIgnoreCase("lesson"))
            filepath = myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "/" + itemID + "/" + "media/";
        else if (whichFile.equalsIgnoreCase("assignment"))
            filepath = myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "/" + itemID + "/" + "media/";
        return filepath;
    }

    public static String getAssignmentAssetsPath(ILITStudentApplication myApp, String itemID, int type) {
        // Gives the same path as the "assignment" branch of getMediaPath, regardless of the type
        // value.
        return myApp.appConstants.location + "/" + myApp.appConstants.productAssignmentFolderPath + "/" + myApp.appConstants.gradeinfo.GradeCode + "/" + itemID + "/" + "media/";
    }

    /**
     * @param myApp         - current application object
     * @param messageType   - get last message type
     * @param messageLength - get last message length
     * @param dataStr       - yes/no respons data
     * @return -            - json string
     */
    public static String getCompleteSketchMessage(ILITStudentApplication myApp, String messageType, int messageLength, String dataStr) {
        //{"t": "sketche", "len": "0", "d": "no", "eid": "0", "i": "0", "a": "complete", "mt": "yn"}
        JSONObject obj = new JSONObject();
        try {
            obj.put("t", "sketche");
            // The length goes into the packet as a string, so 5 becomes "5" rather than a JSON
            // number.
            obj.put("len", "" + messageLength);
            obj.put("d", dataStr);
            // The element id and index are always the fixed string "0"; only the length, the data
            // and the message type vary between calls.
            obj.put("eid", "0");
            obj.put("i", "0");
            obj.put("a", "complete");
            obj.put("mt", messageType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * @param myApp  - current application object
     * @param itemID - CMS item id, converted to the server item id
     * @return - json string
     */
    public static String getLibraryProgressPacket(ILITStudentApplication myApp, String itemID) {
        JSONObject paramObj = new JSONObject();
        try {
            // This request packet is for the caller's own progress, so StudentID below repeats the
            // caller's user id.
            paramObj.put("TokenID", myApp.token.TokenID);
            // Uses the raw epoch milliseconds from System.currentTimeMillis().
            paramObj.put("DeviceTimeStamp", System.currentTimeMillis());
            paramObj.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            paramObj.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            paramObj.put("StudentID", myApp.appConstants.lmgperson.getUserID());
            // The content-side item id is mapped to the server's id through the database helper
            // before it is sent.
            paramObj.put("ItemID", DBHelper.getInstance(myApp, myApp.getApplicationContext()).CMStoServItemID(itemID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramObj.toString();
    }

    /**
     * @param myApp  - current application object
     * @param itemID - CMS item id, converted to the server item id
     * @return - json string
     */
    public static String getLibraryProgressForClassPacket(ILITStudentApplication myApp, String itemID) {
        // Same request as getLibraryProgressPacket, but without StudentID, so it is not limited to
        // one student.
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("TokenID", myApp.token.TokenID);
            paramObj.put("DeviceTimeStamp", System.currentTimeMillis());
            paramObj.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            paramObj.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            paramObj.put("ItemID", DBHelper.getInstance(myApp, myApp.getApplicationContext()).CMStoServItemID(itemID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramObj.toString();
    }

    public static String getSaveLibraryProgressPacket(ILITStudentApplication myApp, String itemID, String studentID, String progressSummary, String progressData, String numberOfWords, String totalNumberOfSecondsSpent, String bookLexileLevel) {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("TokenID", myApp.token.TokenID);
            paramObj.put("DeviceTimeStamp", System.currentTimeMillis());
            paramObj.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            paramObj.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            // Unlike the progress fetch, the student id is supplied by the caller here rather than
            // taken from the signed-in person.
            paramObj.put("StudentID", studentID);
            paramObj.put("ItemID", DBHelper.getInstance(myApp, myApp.getApplicationContext()).CMStoServItemID(itemID));
            paramObj.put("ProgressDataSummary", progressSummary);
            paramObj.put("ProgressDataDetails", progressData);
            // Word count, seconds spent and Lexile level are passed in and stored as strings, not
            // as JSON numbers.
            paramObj.put("TotalNumberOfWordsRead", numberOfWords);
            paramObj.put("TotalNumberOfSecondsSpent", totalNumberOfSecondsSpent);
            paramObj.put("BookLexileLevel", bookLexileLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramObj.toString();
    }

    /**
     * Carries both a Lexile level and a reading level for the given student, after the usual four
     * caller fields.
     */
    public static String getSetUserLevelPacket(ILITStudentApplication myApp, String studentID, String lexileLevel, String readingLevel) {
        JSONObject params = new JSONObject();
        try {
            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", System.currentTimeMillis());
            params.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            params.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            params.put("StudentID", studentID);
            params.put("LexileLevel", lexileLevel);
            params.put("ReadingLevel", readingLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * Contains only the four standard caller fields, so the server works out which user from
     * CallerUserID.
     */
    public static String getUserLevelPacket(ILITStudentApplication myApp) {
        JSONObject params = new JSONObject();
        try {
            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", System.currentTimeMillis());
            params.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            params.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    public static String getUnitDetailsPacket(ILITStudentApplication myApp, String currentUnit, String currentWeek, String currentLessonID) {
        // A launch packet for the web content rather than a server request, so it has no token or
        // timestamp; it sends the current unit, week and lesson along with app version, platform
        // and a fixed service version "v2".
        JSONObject params = new JSONObject();
        try {
            params.put("currentUnit", currentUnit);
            params.put("currentWeek", currentWeek);
            params.put("currentLesson", currentLessonID);
            params.put("currentVersion", myApp.version);
            params.put("appPlatform", "andrd");
            params.put("serviceVersion", "v2");
            params.put("productCode", myApp.appConstants.selectedClass.getProductCode());
            params.put("classStartDate", myApp.appConstants.selectedClass.getClassStartDate());
            params.put("ShowOfflineAlert", myApp.appConstants.lmgperson.getShowOfflineAlert());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    public static String convertBooleanToString(boolean value) {
        // Gives the same text as String.valueOf(boolean): "true" or "false".
        String str = "false";
        if (value)
            str = "true";
        return str;
    }

    public static String getGradebookPacket(ILITStudentApplication myApp) {
        JSONObject params = new JSONObject();
        // By default the gradebook request asks for the full range with an empty revision id.
        String maxAttemptRevisionID = "";
        DataRange d = DataRange.FULL;
        // When the local database reports that a delta can be used, the highest stored revision id
        // is sent with DataRangeType DELTA, so only changes made after that revision need to come
        // back.
        if (DBHelper.getInstance(myApp, myApp.getApplicationContext()).isDelataGradeBook()) {
            maxAttemptRevisionID = DBHelper.getInstance(myApp, myApp.getApplicationContext()).maxRevisionID();
            d = DataRange.DELTA;
        }
        try {

            params.put("TokenID", myApp.token.TokenID);
            // Gradebook and later packets take their timestamp from
            // ILITUtility.getCurrentTimestamp() rather than System.currentTimeMillis() as the
            // library packets do.
            params.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
            params.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            params.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            params.put("MaxAttemptRevisionID", maxAttemptRevisionID);
            params.put("DataRangeType", d.getDataRange());
            params.put("classStartDate", myApp.appConstants.selectedClass.getClassStartDate());
            params.put("ShowOfflineAlert", myApp.appConstants.lmgperson.getShowOfflineAlert());


        } catch (Exception e) {
            e.printStackTrace();

        }
        return params.toString();
    }

    /**
     * Class and user ids come from the arguments rather than from the selected class and person,
     * so the table of contents can be requested for ids the caller picks.
     */
    public static String getTOCItemPacket(ILITStudentApplication myApp, String classID, String userID, String productgradid) {
        JSONObject params = new JSONObject();
        try {
            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
            params.put("ProductGradeID", productgradid);
            params.put("CallerClassID", classID);
            params.put("CallerUserID", userID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    public static String getClassSettingsPacket(ILITStudentApplication myApp) {
        JSONObject params = new JSONObject();
        try {

            // Contains only the four caller fields; the class comes from the currently selected
            // class.
            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
            params.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            params.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * Sends the same four fields as the class-settings packet; only the endpoint it is sent to
     * tells the two apart.
     */
    public static String GetUserFeedbackforAllBooksPacket(ILITStudentApplication myApp) {
        JSONObject params = new JSONObject();
        try {

            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
            params.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            params.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    public static String getRecommendedBooksPacket(ILITStudentApplication myApp) {
        /*TokenID, DeviceTimeStamp, CallerClassID, CallerUserID, StudentID.*/
        JSONObject params = new JSONObject();
        try {

            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
            params.put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            params.put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
            // The student asked about is always the signed-in user.
            params.put("StudentID", myApp.appConstants.lmgperson.getUserID());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * No class id is sent, since the class list is what this request fetches; the caller's user id
     * comes from the argument.
     */
    public static String getClassListPacket(ILITStudentApplication myApp, String userID) {
        JSONObject params = new JSONObject();
        try {
            params.put("TokenID", myApp.token.TokenID);
            params.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
            params.put("CallerUserID", userID);
            // The master product type is always the fixed value "myeld".
            params.put("MasterProductType", "myeld");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }
}
