/*
 * Keeps the student app's local SQLite store: one SQLiteOpenHelper creates seven tables in a
 * database file under the app's configured location, and exposes one method per read or write. The
 * tables hold the grade item catalogue with per-item download flags, user item attempts as raw
 * JSON, a per-class cache status row, a key-value cache with expiry strings, offline attempt data
 * with a cloud-sync flag, cached service responses, and serialized user preferences. Many methods
 * scope their SQL by the current class, grade or user read at call time from the application's
 * appConstants, so those must be set first. Most methods catch exceptions and fall back to a
 * default such as "", null, 0, -1 or an empty collection instead of throwing.
 */
package com.dranonix.ilit.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.ilit.student.view20.ILITStudentApplication;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.OfflineData;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an SQLiteOpenHelper, the framework runs onCreate the first time the file is opened and
 * onUpgrade when the stored schema version is below DATABASE_VERSION. Each public method opens the
 * database itself through getWritableDatabase or getReadableDatabase, so callers never hold a
 * connection.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Table names are concatenated straight into SQL text in the methods below, so they must stay
     * plain identifiers; renaming one means keeping the matching schema string in step.
     */
    private final String PRODUCT_GRADE_ITEM_TBL = "PRODUCT_GRADE_ITEM";
    private final String USER_ATTEMPT_TBL = "USER_ATTEMPT_ITEM";
    private final String CACHE_STATUS_TBL = "CACHE_STATUS";
    private final String CACHE_GEN = "CACHE_GEN";
    private final String USER_PREFERENCES = "USER_PREFERENCES";
    private final String OFFLINE_DATA_TBL = "OFFLINE_DATA";
    private final String OFFLINE_DATA_GEN_TBL = "OFFLINE_DATA_GEN_CACHE";
    /**
     * ITEM_ID is the primary key and holds the service item id; CMS_ITEM_ID holds the content id
     * that most lookups use. The five IS_*_DOWNLOADED flags default to false, and
     * CONTENT_DOWNLOADED_DATE is the column getOldestEntry sorts by. IF NOT EXISTS lets onCreate
     * run again safely from onUpgrade and delete.
     */
    private final String PRODUCT_GRADE_TABLE_SCHEMA = "CREATE TABLE IF NOT EXISTS " + "\"" + PRODUCT_GRADE_ITEM_TBL + "\"" + "("
            + "\"" + "ITEM_ID" + "\"" + " TEXT PRIMARY KEY,"
            + "\"" + "PRODUCT_GRADE_ID" + "\"" + " TEXT NOT NULL,"
            + "\"" + "PRODUCT_CODE" + "\"" + " TEXT NOT NULL,"
            + "\"" + "GRADE_CODE" + "\"" + " TEXT NOT NULL,"
            + "\"" + "CMS_ITEM_ID" + "\"" + " TEXT,"
            + "\"" + "ITEM_TYPE" + "\"" + " TEXT,"
            + "\"" + "ITEM_SUB_TYPE" + "\"" + " TEXT,"
            + "\"" + "ITEM_ORDER_NUMBER" + "\"" + " INTEGER,"
            + "\"" + "UNIT_NUMBER" + "\"" + " INTEGER,"
            + "\"" + "WEEK_NUMBER" + "\"" + " INTEGER,"
            + "\"" + "DAY_NUMBER" + "\"" + " INTEGER,"
            + "\"" + "ITEM_SUBJECT" + "\"" + " TEXT,"
            + "\"" + "ITEM_GRADEABLE" + "\"" + " INTEGER,"
            + "\"" + "ITEM_DISPLAY_NAME" + "\"" + " TEXT,"
            + "\"" + "ITEM_LEVEL" + "\"" + " TEXT,"
            + "\"" + "MAX_SCORE" + "\"" + " INTEGER,"
            + "\"" + "LESSON_RATA_BOOK_ITEM_ID" + "\"" + " TEXT,"
            + "\"" + "IS_SAME_GRADE" + "\"" + " INTEGER NOT NULL,"
            + "\"" + "IS_EXTRAPRACTICE" + "\"" + " INTEGER NOT NULL,"
            + "\"" + "IS_DELETED" + "\"" + " BOOLEAN,"
            + "\"" + "IS_VIDEO_DOWNLOADED" + "\"" + " BOOLEAN NOT NULL DEFAULT false,"
            + "\"" + "IS_IMAGE_DOWNLOADED" + "\"" + " BOOLEAN NOT NULL DEFAULT false,"
            + "\"" + "IS_AUDIO_DOWNLOADED" + "\"" + " BOOLEAN NOT NULL DEFAULT false,"
            + "\"" + "IS_JSON_DOWNLOADED" + "\"" + " BOOLEAN NOT NULL DEFAULT false,"
            + "\"" + "IS_BOOK_DOWNLOADED" + "\"" + " BOOLEAN NOT NULL DEFAULT false,"
            + "\"" + "TARGET_GRADE_CODE" + "\"" + " TEXT,"
            + "\"" + "ITEM_CATEGORY" + "\"" + " TEXT,"
            + "\"" + "CONTENT_DOWNLOADED_DATE" + "\"" + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    /**
     * IAID is the primary key, so one row exists per item attempt. IID joins to
     * PRODUCT_GRADE_ITEM.ITEM_ID in getGradeItem, STATUS is filtered there, and JSON_DATA holds
     * the UTF-8 bytes of the whole attempt record as received.
     */
    private final String USER_ATTEMPT_TBL_SCHEMA = "CREATE TABLE IF NOT EXISTS " + "\"" + USER_ATTEMPT_TBL + "\"(" +
            "\"" + "IAID" + "\"" + " TEXT PRIMARY KEY," +
            "\"" + "CLASS_ID" + "\"" + " TEXT NOT NULL, " +
            "\"" + "USER_ID" + "\"" + " TEXT NOT NULL," +
            "\"" + "ARID" + "\"" + " TEXT," +
            "\"" + "IID" + "\"" + " TEXT," +
            "\"" + "STATUS" + "\"" + " TEXT," +
            "\"" + "JSON_DATA" + "\"" + " BLOB," +
            "\"" + "timestamp" + "\" DATETIME DEFAULT CURRENT_TIMESTAMP)";
    /**
     * CLASS_ID alone is the primary key, so a class has at most one cache row. An insert for a
     * class that already has a row fails, and SQLiteDatabase.insert reports that as -1 rather than
     * throwing. An empty UAI_CACHE_MAX_REV_ID means no incremental gradebook state; see
     * isDelataGradeBook.
     */
    private final String CACHE_STATUS_SCHEMA = "CREATE TABLE IF NOT EXISTS " + "\"" + CACHE_STATUS_TBL + "\"(" +
            "\"" + "CLASS_ID" + "\"" + " TEXT PRIMARY KEY NOT NULL, " +
            "\"" + "PRODUCT_GRADE_ID" + "\"" + " TEXT NOT NULL," +
            "\"" + "UAI_CACHE_MAX_REV_ID" + "\"" + "  TEXT," +
            "\"" + "UAI_CACHE_STATUS" + "\"" + " INTEGER NOT NULL DEFAULT 0," +
            "\"" + "GRADE_CACHE_REVNO" + "\"" + " TEXT," +
            "\"" + "NOTE_CACHE_MAX_REV_ID" + "\"" + " TEXT," +
            "\"" + "NOTE_CACHE_STATUS" + "\"" + " INTEGER NOT NULL DEFAULT 0," +
            "\"" + "CLASS_REVISION_NO" + "\"" + " TEXT," +
            " \"" + "CACHE_TIME_STAMP" + "\"" + " TEXT," +
            "\"" + "timestamp" + "\"" + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    /**
     * KEY_ID is the primary key, so insertCacheGen cannot replace an existing key; changing a row
     * goes through updateCacheGen. KEY_EXPIRY_DATE is stored as whatever string the caller passes.
     */
    private final String CACHE_GEN_SCHEMA = "CREATE TABLE IF NOT EXISTS " + "\"" + CACHE_GEN + "\"(" +
            "\"" + "KEY_ID" + "\"" + " TEXT PRIMARY KEY NOT NULL, " +
            "\"" + "KEY_DATA" + "\"" + " BLOB NOT NULL," +
            "\"" + "KEY_EXPIRY_DATE" + "\"" + " TEXT NOT NULL," +
            "\"" + "timestamp" + "\"" + " DATETIME DEFAULT CURRENT_TIMESTAMP)";


    /**
     * This schema names its table with a literal, which must stay equal to OFFLINE_DATA_TBL.
     * IS_SYNCED_WITH_CLOUD starts at -1; only rows set to 0 are returned by getContentOfflineData,
     * and updateGetAndSaveAttemptDataToEmpty puts it back to -1. ITEM_ATTEMPT_ID is the primary
     * key.
     */
    private final String OFFLINE_DATA_SCHEMA = "CREATE TABLE IF NOT EXISTS \"OFFLINE_DATA\"(" +
            "\"" + "ITEM_ATTEMPT_ID" + "\"" + " TEXT PRIMARY KEY NOT NULL, " +
            "\"" + "CLASS_ID" + "\"" + " TEXT NOT NULL," +
            "\"" + "USER_ID" + "\"" + " TEXT NOT NULL," +
            "\"" + "ITEM_ID" + "\"" + " TEXT NOT NULL," +
            "\"" + "ITEM_TYPE" + "\"" + " TEXT NOT NULL," +
            "\"" + "UAI_ATTEMPT_DETAILS" + "\"" + " BLOB," +
            "\"" + "UAI_SAVE_ATTEMPT_DETAILS" + "\"" + " BLOB," +
            "\"" + "IS_CONTENT_OFFLINE" + "\"" + " INTEGER DEFAULT 0," +
            "\"" + "IS_SYNCED_WITH_CLOUD" + "\"" + " INTEGER DEFAULT -1," +
            "\"" + "CONTENT_OFFLINE_DETAILS" + "\"" + " TEXT," +
            "\"" + "SUBMIT_BUTTON_PRESSED" + "\"" + " INTEGER DEFAULT 0," +
            "\"" + "PRODUCT_CODE" + "\"" + " TEXT NOT NULL," +
            "\"" + "GRADE_CODE" + "\"" + " TEXT NOT NULL," +
            "\"" + "LAST_UPDATED_ON" + "\"" + " TEXT," +
            "\"" + "timestamp" + "\"" + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    /**
     * This table has no primary key or unique constraint, so one row per (CLASS_ID, KEY_ID) pair
     * holds only because insertorupdateOfflineServiceData looks the pair up before it inserts.
     */
    private final String OFFLINE_SERVICE_DATA_SCHEMA = "CREATE TABLE IF NOT EXISTS \"OFFLINE_DATA_GEN_CACHE\"(" +
            "\"" + "KEY_ID" + "\"" + " TEXT NOT NULL," +
            "\"" + "KEY_DATA" + "\"" + " BLOB," +
            "\"" + "CLASS_ID" + "\"" + " TEXT," +
            "\"" + "LAST_UPDATED_ON" + "\"" + " TEXT," +
            "\"" + "timestamp" + "\"" + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    /**
     * KEY_DATA holds the bytes produced by ILITUtility.getBytesFromObject and is turned back into
     * an object by getObjectFromBytes in getUserPrefForKeyID, so both ends must use the same
     * encoding.
     */
    private final String USER_PREFERENCES_SCHEMA = "CREATE TABLE IF NOT EXISTS \"USER_PREFERENCES\"(" +
            "\"" + "KEY_ID" + "\"" + " TEXT PRIMARY KEY NOT NULL, " +
            "\"" + "KEY_DATA" + "\"" + " BLOB NOT NULL," +
            "\"" + "timestamp" + "\"" + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    public static String DB_PATH;
    private static final String DATABASE_NAME = "iSeries.db";
    /**
     * Raising this value makes the framework call onUpgrade on existing installs. onUpgrade only
     * acts when the old version is 9 or lower, so a move from 10 to 11 changes nothing unless a
     * new branch is added there.
     */
    public static final int DATABASE_VERSION = 10;
    private static final String TAG = "DBHelper";

    /**
     * Source of appConstants; location, selectedClass, gradeinfo and lmgperson are read through it
     * on every call, not copied at construction, so later changes to the selected class affect the
     * next query.
     */
    private ILITStudentApplication myApp;

    /**
     * Shared instance that getInstance fills lazily; it is public and static, so it can also be
     * read or replaced directly.
     */
    public static DBHelper instance;

    /**
     * Only the first call builds the helper; the app and context passed on later calls are
     * ignored, and the first ones stay in use for the process.
     */
    public static DBHelper getInstance(ILITStudentApplication app, Context context) {
        if (instance == null) {
            instance = new DBHelper(app, context);
        }
        return instance;
    }

    public DBHelper(ILITStudentApplication app, Context context) {
        // The name passed is an absolute path, location plus "/iSeries.db", so the file lives in
        // that directory rather than the app's default databases folder. Nothing is opened until
        // the first getWritableDatabase or getReadableDatabase call.
        super(context, app.appConstants.location + "/" + DATABASE_NAME, null, DATABASE_VERSION);
        myApp = app;
    }

    /**
     * When Database does not exists.
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The seven creates have no foreign keys between them, so their order does not matter.
        // Each is IF NOT EXISTS, so calling onCreate again only creates the tables that are
        // missing.
        db.execSQL(PRODUCT_GRADE_TABLE_SCHEMA);
        db.execSQL(USER_ATTEMPT_TBL_SCHEMA);
        db.execSQL(CACHE_STATUS_SCHEMA);
        db.execSQL(CACHE_GEN_SCHEMA);
        db.execSQL(OFFLINE_DATA_SCHEMA);
        db.execSQL(OFFLINE_SERVICE_DATA_SCHEMA);
        db.execSQL(USER_PREFERENCES_SCHEMA);
        ILITUtility.log(TAG, "TABLE Created : ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ILITUtility.log(TAG, "Version in OLd : " + oldVersion);
        ILITUtility.log(TAG, "Version in New : " + newVersion);
        // Upgrading from version 9 or lower drops the grade item, cache status, user attempt and
        // cache tables. The offline data, offline service cache and user preference tables are
        // kept with their rows. For example, going from 9 to 10 empties those four tables and the
        // content folder, then recreates the four tables empty.
        if (oldVersion <= 9) {
            db.execSQL("DROP TABLE IF EXISTS " + PRODUCT_GRADE_ITEM_TBL);
            db.execSQL("DROP TABLE IF EXISTS " + CACHE_STATUS_TBL);
            db.execSQL("DROP TABLE IF EXISTS " + USER_ATTEMPT_TBL);
            db.execSQL("DROP TABLE IF EXISTS " + CACHE_GEN);
            // The stored "APP_VERSION" preference is set to an empty string together with the
            // reset.
            ILITUtility.SavePrference(myApp, "APP_VERSION", "");
            // The folder rebuilt here is <external
            // storage>/Android/data/<package>/iLit_Student/content. It is deleted recursively and
            // made again empty, in step with dropping the grade item table whose download flags
            // describe its files.
            String locs = Environment.getExternalStorageDirectory().getAbsolutePath();
            locs = locs + "/Android/data/" + myApp.getPackageName() + "/iLit_Student/content";
            ILITUtility.DeleteRecursive(new File(locs));
            new File(locs).mkdirs();
            // Recreates the dropped tables; the kept tables already exist and are skipped by IF
            // NOT EXISTS.
            onCreate(db);
        }
    }

    /**
     * Maps one GradeItems object to column values for insertGradeItemValue. PRODUCT_GRADE_ID comes
     * from the selected class, not from the item. IS_BOOK_DOWNLOADED is not set, so inserts leave
     * it at its default of false. Booleans put into ContentValues are stored by SQLite as 1 or 0.
     */
    private ContentValues getGradeContentValues(GradeItems rowData) {
        ContentValues cv = new ContentValues();
        cv.put("ITEM_ID", rowData.getServiceitemid());
        cv.put("CMS_ITEM_ID", rowData.getItemID());
        cv.put("ITEM_TYPE", rowData.getItemType());
        cv.put("PRODUCT_CODE", rowData.getProductCode());
        cv.put("GRADE_CODE", rowData.getGradeCode());
        cv.put("PRODUCT_GRADE_ID", myApp.appConstants.selectedClass.getProductGradeID());
        cv.put("IS_SAME_GRADE", rowData.getIsSameGrade());
        cv.put("ITEM_SUBJECT", rowData.getSubject());
        cv.put("IS_EXTRAPRACTICE", rowData.getIsExtraPractice());
        cv.put("ITEM_SUB_TYPE", rowData.getItemSubType());
        cv.put("ITEM_GRADEABLE", rowData.isItemGradable());
        cv.put("ITEM_DISPLAY_NAME", rowData.getItemDisplayName());
        cv.put("ITEM_ORDER_NUMBER", rowData.getItemOrderNumber());
        cv.put("UNIT_NUMBER", rowData.getUnitNumber());
        cv.put("DAY_NUMBER", rowData.getDayNumber());
        cv.put("IS_IMAGE_DOWNLOADED", rowData.IS_IMAGE_DOWNLOADED());
        cv.put("IS_VIDEO_DOWNLOADED", rowData.IS_VIDEO_DOWNLOADED());
        cv.put("IS_AUDIO_DOWNLOADED", rowData.IS_AUDIO_DOWNLOADED());
        cv.put("IS_JSON_DOWNLOADED", rowData.IS_JSON_DOWNLOADED());
        cv.put("WEEK_NUMBER", rowData.getWeekNumber());
        cv.put("LESSON_RATA_BOOK_ITEM_ID", rowData.getLessonratabookitemID());
        cv.put("ITEM_LEVEL", rowData.getLevel());
        cv.put("MAX_SCORE", rowData.getMaxScore());
        cv.put("IS_DELETED", rowData.getIsDeleted());
        cv.put("TARGET_GRADE_CODE", rowData.getTargetGradeCode());
        cv.put("ITEM_CATEGORY", rowData.getCategory());
        cv.put("CONTENT_DOWNLOADED_DATE", rowData.getContentdownloadeddate());

        return cv;
    }

    /**
     * Writes the grade revision and cache timestamp for a class and product grade pair. It updates
     * when the pair already has a row, and returns 0 in that case. Otherwise it inserts and
     * returns the new row id, or -1 if the insert fails. For example, class C1 with a row under
     * product grade P1 and a call for (C1, P2) takes the insert path, which collides on the
     * CLASS_ID primary key and returns -1.
     */
    public long insertGradeCache(String CLASS_ID, String PRODUCT_GRADE_ID, String GRADE_CACHE_REVNO, String CACHE_TIME_STAMP) {
        long idx = 0;
        ContentValues cv = new ContentValues();
        cv.put("GRADE_CACHE_REVNO", GRADE_CACHE_REVNO);
        cv.put("CACHE_TIME_STAMP", CACHE_TIME_STAMP);
        // The timestamp is written as epoch milliseconds here, while insertCacheStatus writes a
        // date string into the same column.
        cv.put("timestamp", System.currentTimeMillis());
        SQLiteDatabase db = this.getWritableDatabase();
        if (iscahceExist(CLASS_ID, PRODUCT_GRADE_ID)) {
            db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=? AND PRODUCT_GRADE_ID=?",
                    new String[]{String.valueOf(CLASS_ID), String.valueOf(PRODUCT_GRADE_ID)});
        } else {
            cv.put("CLASS_ID", CLASS_ID);
            cv.put("PRODUCT_GRADE_ID", PRODUCT_GRADE_ID);
            idx = db.insert(CACHE_STATUS_TBL, null, cv);
        }
        return idx;
    }

    /**
     * A plain insert whose result is discarded. If the class already has a row, the primary key
     * makes it return -1 and the existing row keeps its old values.
     */
    public void insertIntoCacheStatusWithGradeVersion(String classID, String pgID, String gradeVersion, String classRevision) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CLASS_ID", classID);
        cv.put("PRODUCT_GRADE_ID", pgID);
        cv.put("GRADE_CACHE_REVNO", gradeVersion);
        cv.put("CLASS_REVISION_NO", classRevision);
        db.insert(CACHE_STATUS_TBL, null, cv);
    }

    /**
     * True when the class has a cache status row under any product grade; moveToFirst on an empty
     * result is false.
     */
    public boolean hasRecordInCacheStatus(String CLASS_ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * From " + CACHE_STATUS_TBL + " WHERE CLASS_ID=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(CLASS_ID)});
        return cursor.moveToFirst();
    }

    /**
     * Only whether a row exists matters; the two selected columns are not read.
     */
    public boolean iscahceExist(String CLASS_ID, String PRODUCT_GRADE_ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT CLASS_REVISION_NO,CACHE_TIME_STAMP From " + CACHE_STATUS_TBL + " WHERE CLASS_ID=? AND PRODUCT_GRADE_ID=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(CLASS_ID), String.valueOf(PRODUCT_GRADE_ID)});
        return cursor.moveToFirst();
    }

    /**
     * Sets the grade revision on the selected class's row; with no row the update matches nothing.
     * Exceptions are printed, not rethrown.
     */
    public void updateCacheStatusWithGradeRevision(String gradeRevision) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("GRADE_CACHE_REVNO", gradeRevision);
            db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=?",
                    new String[]{myApp.appConstants.selectedClass.getClassID()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh cache row with an empty max revision and an empty cache timestamp, so
     * isDelataGradeBook reports false for this class until a revision is stored. It returns the
     * new row id, or -1 when the class already has a row.
     */
    public long insertGradeRevisionInCacheStatus(String CLASS_ID, String PRODUCT_GRADE_ID, String GRADE_CACHE_REVNO, String CLASS_REVISION_NO) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CLASS_ID", CLASS_ID);
        cv.put("PRODUCT_GRADE_ID", PRODUCT_GRADE_ID);
        cv.put("GRADE_CACHE_REVNO", GRADE_CACHE_REVNO);
        cv.put("CLASS_REVISION_NO", CLASS_REVISION_NO);
        cv.put("CACHE_TIME_STAMP", "");
        cv.put("UAI_CACHE_MAX_REV_ID", "");
        cv.put("timestamp", System.currentTimeMillis());
        return db.insert(CACHE_STATUS_TBL, null, cv);
    }

    /**
     * Returns {"ClassRevisionNO", "FirstCacheTimeStamp"} from the class's row, or an empty object
     * when there is no row. org.json drops a key whose value is null, so a null column leaves its
     * key out rather than storing null.
     */
    public JSONObject getClassRevisonAndCacheTimeStamp(String CLASS_ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT CLASS_REVISION_NO,CACHE_TIME_STAMP From " + CACHE_STATUS_TBL + " WHERE CLASS_ID=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(CLASS_ID)});
        JSONObject responseObj = new JSONObject();
        if (cursor.moveToFirst()) {
            try {
                responseObj.put("ClassRevisionNO", cursor.getString(cursor.getColumnIndex("CLASS_REVISION_NO")));
                responseObj.put("FirstCacheTimeStamp", cursor.getString(cursor.getColumnIndex("CACHE_TIME_STAMP")));
            } catch (Exception e) {
            }
        }
        return responseObj;
    }

    /**
     * Looks up by product grade only and takes the first matching row, whatever its class. With no
     * row, moveToFirst fails and getString throws CursorIndexOutOfBoundsException; that is caught
     * and logged, and the method returns "".
     */
    public String getGradeRevision(String productGradeID) {
        String g_revision = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT GRADE_CACHE_REVNO from " + CACHE_STATUS_TBL + " where PRODUCT_GRADE_ID=?";
        String[] args = {String.valueOf(productGradeID)};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            g_revision = cursor.getString(cursor.getColumnIndex("GRADE_CACHE_REVNO"));
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return g_revision;
    }

    /**
     * insert Grade item row
     *
     * @param rowData
     * @return rowID
     */
    public long insertGradeItemValue(GradeItems rowData) {

        long tag_id = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = getGradeContentValues(rowData);
            // Returns the new row id, or -1 when a row with the same ITEM_ID already exists. If an
            // exception is thrown before the insert, it is printed and 0 is returned.
            tag_id = db.insert(PRODUCT_GRADE_ITEM_TBL, null, cv);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag_id;
    }

    /**
     * Insert grade item values
     *
     * @param gradeItems ArrayList<GradeItems>
     */
    public void insertGradeItemValues(ArrayList<GradeItems> gradeItems) {
        // Bulk insert through one compiled statement inside one transaction. This avoids a
        // separate commit for every row.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The 27 placeholders follow the column list in order, and the bind indexes below must
            // match that order one for one.
            String query = "INSERT INTO " + PRODUCT_GRADE_ITEM_TBL + "(ITEM_ID, CMS_ITEM_ID,ITEM_TYPE,PRODUCT_CODE,GRADE_CODE,PRODUCT_GRADE_ID,IS_SAME_GRADE,ITEM_SUBJECT,IS_EXTRAPRACTICE,ITEM_SUB_TYPE,ITEM_GRADEABLE,ITEM_DISPLAY_NAME," +
                    "ITEM_ORDER_NUMBER,UNIT_NUMBER,DAY_NUMBER,IS_IMAGE_DOWNLOADED,IS_VIDEO_DOWNLOADED,IS_AUDIO_DOWNLOADED,IS_JSON_DOWNLOADED,WEEK_NUMBER,LESSON_RATA_BOOK_ITEM_ID,ITEM_LEVEL,MAX_SCORE,IS_DELETED,TARGET_GRADE_CODE,ITEM_CATEGORY,CONTENT_DOWNLOADED_DATE) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement stmt = db.compileStatement(query);
            // Everything inside the transaction commits together. If any row throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
            // That happens on a duplicate ITEM_ID, where executeInsert throws a constraint
            // exception, and on a null string, since bindString rejects null with
            // IllegalArgumentException.
            db.beginTransaction();
            for (int i = 0; i < gradeItems.size(); i++) {
                stmt.bindString(1, gradeItems.get(i).getServiceitemid());
                stmt.bindString(2, gradeItems.get(i).getItemID());
                stmt.bindString(3, gradeItems.get(i).getItemType());
                stmt.bindString(4, gradeItems.get(i).getProductCode());
                stmt.bindString(5, gradeItems.get(i).getGradeCode());
                // PRODUCT_GRADE_ID comes from the selected class, as in getGradeContentValues, so
                // a batch is tagged with the class that is selected when it is written.
                stmt.bindString(6, myApp.appConstants.selectedClass.getProductGradeID());
                stmt.bindString(7, gradeItems.get(i).getIsSameGrade());
                stmt.bindString(8, gradeItems.get(i).getSubject());
                stmt.bindString(9, gradeItems.get(i).getIsExtraPractice());
                stmt.bindString(10, gradeItems.get(i).getItemSubType());
                stmt.bindLong(11, ILITUtility.getBooleanToInt(gradeItems.get(i).isItemGradable()));
                stmt.bindString(12, gradeItems.get(i).getItemDisplayName());
                stmt.bindLong(13, gradeItems.get(i).getItemOrderNumber());
                stmt.bindLong(14, gradeItems.get(i).getUnitNumber());
                stmt.bindLong(15, gradeItems.get(i).getDayNumber());
                stmt.bindLong(16, ILITUtility.getBooleanToInt(gradeItems.get(i).IS_IMAGE_DOWNLOADED()));
                stmt.bindLong(17, ILITUtility.getBooleanToInt(gradeItems.get(i).IS_VIDEO_DOWNLOADED()));
                stmt.bindLong(18, ILITUtility.getBooleanToInt(gradeItems.get(i).IS_AUDIO_DOWNLOADED()));
                stmt.bindLong(19, ILITUtility.getBooleanToInt(gradeItems.get(i).IS_JSON_DOWNLOADED()));
                stmt.bindLong(20, gradeItems.get(i).getWeekNumber());
                stmt.bindString(21, gradeItems.get(i).getLessonratabookitemID());
                stmt.bindString(22, gradeItems.get(i).getLevel());
                // MAX_SCORE is bound as text into an INTEGER column, and IS_DELETED into a BOOLEAN
                // one. SQLite's column affinity stores text that looks numeric as a number.
                stmt.bindString(23, gradeItems.get(i).getMaxScore());
                stmt.bindString(24, gradeItems.get(i).getIsDeleted());
                stmt.bindString(25, gradeItems.get(i).getTargetGradeCode());
                stmt.bindString(26, gradeItems.get(i).getCategory());
                stmt.bindString(27, gradeItems.get(i).getContentdownloadeddate());
                stmt.executeInsert();
            }
            // Reached only after every row is inserted; endTransaction in the finally block then
            // commits.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * delete UAI table
     *
     * @param classid
     * @return
     */
    public long deleteUAITable(String classid) {
        // Deletes every attempt row of one class and returns how many were removed; other classes
        // are untouched.
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = {classid};
        return db.delete(USER_ATTEMPT_TBL, "CLASS_ID=?", args);
    }

    /**
     * delete row from with gradecode
     *
     * @param gradeCode
     * @return number of deleted rows
     */
    public long deleteGradeInfo(String gradeCode) {
        // Matches GRADE_CODE only, so rows with that grade are removed under every product code
        // and product grade ID.
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = {gradeCode};
        return db.delete(PRODUCT_GRADE_ITEM_TBL, "GRADE_CODE=?", args);
    }

    public long insertBookValue(GradeItems gt) {
        return insertGradeItemValue(gt);
    }

    /**
     * update value of grade item
     *
     * @param itemID
     * @param productCode
     * @param key
     * @param value
     */
    public void updateValue(String itemID, String productCode, String key, boolean value) {
        // key is a column name put straight into the row, for example "IS_VIDEO_DOWNLOADED", and
        // the boolean is stored as 1 or 0. The row is matched by the grade code and product grade
        // ID in gradeinfo. CONTENT_DOWNLOADED_DATE is set to now in milliseconds, which moves the
        // item to the back of getOldestEntry's ordering.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(key, value);
            cv.put("CONTENT_DOWNLOADED_DATE", System.currentTimeMillis());
            db.update(PRODUCT_GRADE_ITEM_TBL, cv, "GRADE_CODE=? AND CMS_ITEM_ID=? AND PRODUCT_CODE=? AND PRODUCT_GRADE_ID=?", new String[]{myApp.appConstants.gradeinfo.GradeCode, itemID, productCode, myApp.appConstants.gradeinfo.ProductGradeID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the downloaded parameters of grade item
     *
     * @param bookID
     * @param productCode
     * @param key
     * @param value
     */
    public void updateBookValue(String bookID, String productCode, String key, boolean value) {
        updateValue(bookID, productCode, key, value);
    }

    /**
     * Drops only the grade item table and then runs onCreate, which recreates it empty. The other
     * six tables keep their rows because their creates are IF NOT EXISTS.
     */
    public void delete() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + PRODUCT_GRADE_ITEM_TBL);
        onCreate(db);
    }

    /**
     * returns the value downloaded parameters
     *
     * @param key
     * @param itemID
     * @param gradeCode
     * @param productCode
     * @return
     */
    public String getPGIValue(String key, String itemID, String gradeCode, String productCode) {
        // key is put into the SELECT as a column name and then used again to find that column.
        // Values come back through getString, so a flag column reads as "1" or "0". If no row
        // matches, getString throws CursorIndexOutOfBoundsException, which is caught, and the
        // method returns null.
        String value = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " + key + " FROM " + PRODUCT_GRADE_ITEM_TBL + " WHERE CMS_ITEM_ID=? And GRADE_CODE=? And PRODUCT_CODE=? AND PRODUCT_GRADE_ID=?";
        String[] args = {String.valueOf(itemID), String.valueOf(gradeCode), String.valueOf(productCode), String.valueOf(myApp.appConstants.gradeinfo.ProductGradeID)};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            value = cursor.getString(cursor.getColumnIndex(key));
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }

        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * update grade item values
     *
     * @param itemID
     * @param productCode
     * @param gradeCode
     * @param value
     * @param keys
     */
    public void updateValues(String itemID, String productCode, String gradeCode, boolean value, String... keys) {
        // All four keys are written only when exactly four are passed, and null entries are
        // skipped. With any other count only keys[0] is written: for example
        // ("IS_JSON_DOWNLOADED", "IS_IMAGE_DOWNLOADED") sets only the JSON flag. With no keys,
        // keys[0] throws, which is caught, and nothing is updated.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            if (keys.length == 4) {
                if (keys[0] != null) {
                    cv.put(keys[0], value);
                }
                if (keys[1] != null) {
                    cv.put(keys[1], value);
                }
                if (keys[2] != null) {
                    cv.put(keys[2], value);
                }
                if (keys[3] != null) {
                    cv.put(keys[3], value);
                }
            } else {
                if (keys[0] != null) {
                    cv.put(keys[0], value);
                }
            }
            cv.put("CONTENT_DOWNLOADED_DATE", System.currentTimeMillis());
            // Unlike updateValue, this filter has no PRODUCT_GRADE_ID, so it updates matching rows
            // under every product grade, and the grade code comes from the argument rather than
            // gradeinfo.
            db.update(PRODUCT_GRADE_ITEM_TBL, cv, "GRADE_CODE=? AND PRODUCT_CODE=? AND CMS_ITEM_ID=?", new String[]{gradeCode, productCode, itemID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTimeStamp(String itemID, String productCode, String gradeCode, String value) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            db.update(PRODUCT_GRADE_ITEM_TBL, cv, "GRADE_CODE=? AND CMS_ITEM_ID=? AND PRODUCT_CODE=?", new String[]{gradeCode, itemID, productCode});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param itemID
     * @param gradeCode
     * @param productCode
     * @return
     */
    public String getGradeValues(String itemID, String gradeCode, String productCode) {
        // Builds "unit,week,day" from the first matching row, for example "2,3,4". With no row the
        // first getString throws before anything is appended, so the result is "". A null column
        // is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT UNIT_NUMBER, WEEK_NUMBER, DAY_NUMBER from " + PRODUCT_GRADE_ITEM_TBL + " where CMS_ITEM_ID=? And GRADE_CODE=? And PRODUCT_CODE=? And PRODUCT_GRADE_ID=?";
        String[] args = {String.valueOf(itemID), String.valueOf(gradeCode), String.valueOf(productCode), String.valueOf(myApp.appConstants.gradeinfo.ProductGradeID)};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            sb.append(cursor.getString(cursor.getColumnIndex("UNIT_NUMBER")) + ",");
            sb.append(cursor.getString(cursor.getColumnIndex("WEEK_NUMBER")) + ",");
            sb.append(cursor.getString(cursor.getColumnIndex("DAY_NUMBER")));
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * update User attemts
     *
     * @param userRecords
     */
    public void updateUserAttempt(JSONArray userRecords) {
        // Rewrites ARID and JSON_DATA for each record's IAID, with no transaction. A record
        // missing IAID or ARID throws JSONException and ends the loop, and the rows already
        // updated stay updated. ARID is read with getLong, so it is stored as an integer.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            for (int i = 0; i < userRecords.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("ARID", ((JSONObject) userRecords.get(i)).getLong("ARID"));
                values.put("JSON_DATA", ((JSONObject) userRecords.get(i)).toString().getBytes());
                db.update(USER_ATTEMPT_TBL, values, "IAID = ?",
                        new String[]{((JSONObject) userRecords.get(i)).getString("IAID")});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update user attemets
     *
     * @param IAID
     * @param ARID
     * @param key
     * @param value
     */
    public void updateUserAttempts(String IAID, String ARID, String key, boolean value) {
        // Sets the named column to 1 or 0 on the row matching both IAID and ARID; if ARID differs,
        // nothing is updated.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(key, value);
            db.update(USER_ATTEMPT_TBL, cv, "IAID=? AND ARID=?", new String[]{IAID, ARID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * return user attempt records of ID's(IAID)s
     *
     * @param key
     * @param IAIDs
     * @return
     */
    public ArrayList<String> getUserAttemptsByIAID(String key, String IAIDs) {
        // Creates one placeholder for each comma-separated id, so the values are bound rather than
        // pasted into SQL. For example "a,b,c" gives " WHERE IAID in (?,?,?)" with three
        // arguments. Ids are not trimmed, so "a, b" binds " b" with its space.
        String[] ids = IAIDs.split(",");
        String whereClause = " WHERE IAID in (?";
        for (int i = 1; i < ids.length; i++) {
            whereClause += ",?";
        }
        whereClause += ")";
        String query = "SELECT " + key + " FROM " + USER_ATTEMPT_TBL + whereClause;
        return executeQuery(query, key, true, ids);
    }

    /**
     * Returns the named column for every attempt row, read as bytes and decoded to a string; with
     * no rows the list is empty.
     */
    public ArrayList<String> getAllAttemptedID(String key) {
        String query = "SELECT " + key + " FROM " + USER_ATTEMPT_TBL;
        return executeQuery(query, key, true);
    }

    /**
     * key sets the SELECT list, but executeQueryRes always reads IAID and ARID, so key must select
     * both, for example "IAID,ARID" or "*".
     */
    public JSONArray getAllAttemptedIDWithARID(String key) {
        String query = "SELECT " + key + " FROM " + USER_ATTEMPT_TBL;
        return executeQueryRes(query, "IAID", "ARID");
    }

    /**
     * return the number on records in perticular itemattempt
     *
     * @param IAID
     * @return number of records
     */
    public int hasRecords(String IAID) {
        // Counts the rows for one IAID. Because IAID is the primary key, the count is 0 or 1.
        String query = "SELECT ARID FROM " + USER_ATTEMPT_TBL + " WHERE IAID =?";
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(IAID)});
            if (cursor != null) {
                cursor.moveToFirst();
            }
            count = cursor.getCount();
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * creates the user attempt table if it does not exist
     */
    public void createUserAttemptsTable() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Creates the attempt table if it is missing and leaves an existing one alone.
            db.execSQL(USER_ATTEMPT_TBL_SCHEMA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * drops and recreates the user attempt table
     */
    public void deleteAllUserAttempts() {
        ILITUtility.log(TAG, "deleteAllUserAttempts:");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Dropping and recreating removes the attempts of every class, not just the selected
            // one. Closing the database afterwards is allowed because the next getWritableDatabase
            // call reopens it.
            db.execSQL("DROP TABLE IF EXISTS " + USER_ATTEMPT_TBL);
            db.execSQL(USER_ATTEMPT_TBL_SCHEMA);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * return all grade times
     *
     * @param gradeCode
     * @param unit
     * @param week
     * @param day
     * @param productCode
     * @return cmsItemIDS
     */
    public ArrayList<String> getGradeItems(String gradeCode, int unit, int week, int day, String productCode) {
        // DAY_NUMBER > day and DAY_NUMBER <= day + 1 select exactly the next day for whole
        // numbers: day 2 returns the lesson items of day 3 in that unit and week. Only rows with
        // ITEM_TYPE 'lesson' are included. An empty result gives an empty list through
        // executeQuery.
        String query = "SELECT CMS_ITEM_ID from PRODUCT_GRADE_ITEM where GRADE_CODE=? And PRODUCT_CODE=? And ITEM_TYPE='lesson' and UNIT_NUMBER=? and WEEK_NUMBER=? and DAY_NUMBER > ? and DAY_NUMBER <= ? order by WEEK_NUMBER, DAY_NUMBER";
        return executeQuery(query, "CMS_ITEM_ID", false, String.valueOf(gradeCode), String.valueOf(productCode),
                String.valueOf(unit), String.valueOf(week), String.valueOf(day), String.valueOf(day + 1));
    }

    /**
     * get eldes item info json in order to delete strategy
     *
     * @return
     */
    public ArrayList<JSONObject> getOldestEntry() {
        ArrayList<JSONObject> res = new ArrayList<JSONObject>();
        SQLiteDatabase db = this.getReadableDatabase();
        // A row is fully downloaded when one of two rules holds. Assignments and assessments need
        // all four flags at 1. Ebooks need only the JSON and image flags. Of those rows, the ten
        // with the earliest CONTENT_DOWNLOADED_DATE are returned first.
        String query = "SELECT CMS_ITEM_ID, GRADE_CODE, ITEM_TYPE, PRODUCT_CODE from PRODUCT_GRADE_ITEM where ((IS_JSON_DOWNLOADED=1 and IS_IMAGE_DOWNLOADED=1 and IS_AUDIO_DOWNLOADED=1 and IS_VIDEO_DOWNLOADED=1 and ITEM_TYPE in ('assignment', 'assessment'))" +
                " OR (IS_JSON_DOWNLOADED=1 and IS_IMAGE_DOWNLOADED=1 and ITEM_TYPE ='ebook'))" +
                " order by CONTENT_DOWNLOADED_DATE ASC limit 10";
        ILITUtility.log("Dbhelper", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                do {
                    try {
                        JSONObject element = new JSONObject();
                        // If any of the four columns is null, new String throws
                        // NullPointerException. The inner catch skips just that row and carries on
                        // with the next.
                        element.put("CMS_ITEM_ID", new String(cursor.getString(cursor.getColumnIndex("CMS_ITEM_ID"))));
                        element.put("GRADE_CODE", new String(cursor.getString(cursor.getColumnIndex("GRADE_CODE"))));
                        element.put("ITEM_TYPE", new String(cursor.getString(cursor.getColumnIndex("ITEM_TYPE"))));
                        element.put("PRODUCT_CODE", new String(cursor.getString(cursor.getColumnIndex("PRODUCT_CODE"))));
                        res.add(element);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                // The database is closed after the read; the next getReadableDatabase call reopens
                // it.
                db.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Execute query and returns the values based on ColumnNames
     *
     * @param query
     * @param column
     * @param isblob
     * @param selectionArgs values bound to the query's placeholders
     * @return
     */
    private ArrayList<String> executeQuery(String query, String column, boolean isblob, String... selectionArgs) {
        // Returns the column from every row of the query, in cursor order. With no rows,
        // moveToFirst fails and the first read throws CursorIndexOutOfBoundsException, which is
        // caught, so the caller gets an empty list. When isblob is set, the column is read as
        // bytes and decoded with the platform charset; this also works for TEXT columns.
        ArrayList<String> res = new ArrayList<String>();
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(query, selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            do {
                if (isblob) {
                    res.add(new String(cursor.getBlob(cursor.getColumnIndex(column))));
                } else {
                    res.add(cursor.getString(cursor.getColumnIndex(column)));
                }
            } while (cursor.moveToNext());
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns one object per row, with keys IAID and ARID taken from columns[0] and columns[1],
     * whatever those columns are called. The query is run without arguments, and an empty result
     * gives an empty array.
     */
    private JSONArray executeQueryRes(String query, String... columns) {
        JSONArray res = new JSONArray();
        JSONObject innerObj;
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }

            do {
                innerObj = new JSONObject();
                innerObj.put("IAID", cursor.getString(cursor.getColumnIndex(columns[0])));
                innerObj.put("ARID", cursor.getString(cursor.getColumnIndex(columns[1])));
                res.put(innerObj);
            } while (cursor.moveToNext());

            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Return grade code
     *
     * @param gradeCode
     * @return
     */
    public boolean isGradeExists(String gradeCode) {
        // True only when a row exists for the selected class's product code and product grade with
        // a non-blank GRADE_CODE. A missing row leaves gradeVal null through the caught exception,
        // so the answer is false.
        boolean isExists = false;
        String gradeVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT GRADE_CODE from  PRODUCT_GRADE_ITEM where PRODUCT_CODE = ? and GRADE_CODE = ?" +
                " and PRODUCT_GRADE_ID = ?";
        String[] args = {String.valueOf(myApp.appConstants.selectedClass.getProductCode()), String.valueOf(gradeCode),
                String.valueOf(myApp.appConstants.selectedClass.getProductGradeID())};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            gradeVal = cursor.getString(cursor.getColumnIndex("GRADE_CODE"));
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        isExists = gradeVal != null && gradeVal.trim().length() != 0;
        return isExists;
    }

    /**
     * fname is a column name placed in the SQL and aliased as IDN, so the cursor can always be
     * read by that fixed name. Rows are matched by the service ITEM_ID, and "" is returned when
     * none matches.
     */
    public String getName(String fname, String aiid) {
        String value = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "Select " + fname + " as IDN FROM  PRODUCT_GRADE_ITEM  where ITEM_ID=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(aiid)});
            if (cursor != null) {
                cursor.moveToFirst();
            }
            value = cursor.getString(cursor.getColumnIndex("IDN"));
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Converts a service ITEM_ID to its CMS_ITEM_ID. The grade code comes from gradeinfo and the
     * product code and product grade from the selected class; "" is returned when no row matches.
     */
    public String ServtoCMSItemID(String itemID) {
        String value = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " +
                " CMS_ITEM_ID " +
                " FROM " + PRODUCT_GRADE_ITEM_TBL + " WHERE ITEM_ID=? " +
                "And GRADE_CODE=? " +
                "And PRODUCT_CODE=?" +
                " and PRODUCT_GRADE_ID= ?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.gradeinfo.GradeCode),
                String.valueOf(myApp.appConstants.selectedClass.getProductCode()),
                String.valueOf(myApp.appConstants.selectedClass.getProductGradeID())};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            value = cursor.getString(cursor.getColumnIndex("CMS_ITEM_ID"));
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reverse of ServtoCMSItemID, mapping a CMS_ITEM_ID to its service ITEM_ID under the same
     * scope; "" when no row matches.
     */
    public String CMStoServItemID(String itemID) {
        String value = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " + "ITEM_ID " + " FROM " + PRODUCT_GRADE_ITEM_TBL + " WHERE CMS_ITEM_ID=? And GRADE_CODE=? And PRODUCT_CODE=? and PRODUCT_GRADE_ID= ?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.gradeinfo.GradeCode),
                String.valueOf(myApp.appConstants.selectedClass.getProductCode()),
                String.valueOf(myApp.appConstants.selectedClass.getProductGradeID())};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            value = cursor.getString(cursor.getColumnIndex("ITEM_ID"));
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public boolean isDelataGradeBook() {
        // Runs maxRevisionID up to twice, two queries. The answer is true only when the selected
        // class has a non-blank max revision.
        return maxRevisionID() != null && maxRevisionID().trim().length() > 0;
    }

    /**
     * Reads the max revision for the selected class and product grade. Both a NULL column and a
     * missing row give "": the missing row through the caught CursorIndexOutOfBoundsException.
     */
    public String maxRevisionID() {
        String value = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select UAI_CACHE_MAX_REV_ID from " + CACHE_STATUS_TBL + " where CLASS_ID=? And PRODUCT_GRADE_ID=?";
        String[] args = {String.valueOf(myApp.appConstants.selectedClass.getClassID()),
                String.valueOf(myApp.appConstants.selectedClass.getProductGradeID())};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            if (cursor.getString(cursor.getColumnIndex("UAI_CACHE_MAX_REV_ID")) != null) {
                value = cursor.getString(cursor.getColumnIndex("UAI_CACHE_MAX_REV_ID"));
            } else {
                value = "";
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void insertCacheStatus(String classid, String productgradeid, String gradeCache) {
        // The branch is chosen by isDelataGradeBook, which looks at the selected class in
        // appConstants, while the writes use the classid argument. Callers should pass the
        // selected class for the check to apply to the right row.
        SQLiteDatabase db = this.getWritableDatabase();
        // If no max revision is stored yet for the selected class, the class's CACHE_STATUS row is
        // written, or inserted when the class has none. Otherwise the existing row is updated, but
        // only where its current max revision matches the one just read.
        if (!isDelataGradeBook()) {
            ContentValues cv = new ContentValues();
            cv.put("CLASS_ID", classid);
            cv.put("PRODUCT_GRADE_ID", productgradeid);
            cv.put("UAI_CACHE_MAX_REV_ID", gradeCache);
            // java.sql.Date.toString gives only the date as yyyy-mm-dd, for example "2020-01-31",
            // with no time part.
            cv.put("timestamp", new java.sql.Date(System.currentTimeMillis()).toString());
            // update returns the number of rows changed, so 0 means the class has no row yet and
            // an insert follows.
            if (db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=?", new String[]{classid}) == 0) {
                db.insert(CACHE_STATUS_TBL, null, cv);
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("UAI_CACHE_MAX_REV_ID", gradeCache);
            cv.put("timestamp", new java.sql.Date(System.currentTimeMillis()).toString());
            String clause[] = {classid, productgradeid, maxRevisionID()};
            db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=? AND  PRODUCT_GRADE_ID=? AND UAI_CACHE_MAX_REV_ID=?", clause);
        }
    }

    /**
     * Overwrites the max revision on the given class's row under any product grade; with no row it
     * matches nothing.
     */
    public void updateMaxCacheStatus(String classID, String maxCacheRevision) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("UAI_CACHE_MAX_REV_ID", maxCacheRevision);
            db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=?", new String[]{classID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each record, IAID, SID, ICS, ARID and AIID are mapped to IAID, USER_ID, STATUS, ARID and
     * IID, and the whole record is kept as JSON_DATA bytes. CLASS_ID comes from the selected
     * class. There is no transaction: a record missing one of those keys throws JSONException and
     * stops the loop, and the earlier records stay written.
     */
    public void insertUserAttempt(JSONArray dbRecords, String MaxRevisionID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            for (int i = 0; i < dbRecords.length(); i++) {
                // A row found by its IAID is rewritten in place.
                if (!isRecordExist(((JSONObject) dbRecords.get(i)).getString("IAID"))) {
                    ContentValues cv = new ContentValues();
                    cv.put("IAID", ((JSONObject) dbRecords.get(i)).getString("IAID"));
                    cv.put("CLASS_ID", myApp.appConstants.selectedClass.getClassID());
                    cv.put("USER_ID", ((JSONObject) dbRecords.get(i)).getString("SID"));
                    cv.put("STATUS", ((JSONObject) dbRecords.get(i)).getString("ICS"));
                    cv.put("ARID", ((JSONObject) dbRecords.get(i)).getString("ARID"));
                    cv.put("IID", ((JSONObject) dbRecords.get(i)).getString("AIID"));
                    cv.put("JSON_DATA", ((JSONObject) dbRecords.get(i)).toString().getBytes());
                    // The date string overrides the column's CURRENT_TIMESTAMP default.
                    cv.put("timestamp", new java.sql.Date(System.currentTimeMillis()).toString());
                    db.insert(USER_ATTEMPT_TBL, null, cv);
                    cv.clear();
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("IAID", ((JSONObject) dbRecords.get(i)).getString("IAID"));
                    cv.put("CLASS_ID", myApp.appConstants.selectedClass.getClassID());
                    cv.put("USER_ID", ((JSONObject) dbRecords.get(i)).getString("SID"));
                    cv.put("STATUS", ((JSONObject) dbRecords.get(i)).getString("ICS"));
                    cv.put("ARID", ((JSONObject) dbRecords.get(i)).getString("ARID"));
                    cv.put("IID", ((JSONObject) dbRecords.get(i)).getString("AIID"));
                    cv.put("JSON_DATA", ((JSONObject) dbRecords.get(i)).toString().getBytes());
                    cv.put("timestamp", new java.sql.Date(System.currentTimeMillis()).toString());
                    String clause[] = {((JSONObject) dbRecords.get(i)).getString("IAID")};
                    db.update(USER_ATTEMPT_TBL, cv, "IAID=?", clause);
                    cv.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isRecordExist(String IAID) {
        boolean exists = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // count(1) always returns one row, so the read below cannot go out of bounds. A value
        // above 0 means the IAID exists.
        String query = "select count(1) as IC from " + USER_ATTEMPT_TBL + " where IAID=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(IAID)});
            if (cursor != null) {
                cursor.moveToFirst();
            }
            int value = cursor.getInt(cursor.getColumnIndex("IC"));
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (value > 0) {
                exists = true;
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Returns an open cursor placed on its first row, so the caller must read it and close it. It
     * joins grade items to attempts on PGI.ITEM_ID = UAI.IID and keeps only attempts of the
     * selected class with STATUS 'assigned' or 'in progress'. An empty result still returns a
     * cursor with count 0; null is returned only after an exception.
     */
    public Cursor getGradeItem() {

        SQLiteDatabase db = this.getReadableDatabase();
        // The aliases ItemID, ItemType, ItemSubType, ItemName, TargetGradeCode, ItemCategory and
        // ItemAttemptID are the column names callers read, so renaming one breaks them.
        String query = "Select CMS_ITEM_ID as ItemID, ITEM_TYPE as ItemType, ITEM_SUB_TYPE as ItemSubType, ITEM_DISPLAY_NAME as ItemName, TARGET_GRADE_CODE as TargetGradeCode, ITEM_CATEGORY as ItemCategory, IAID as ItemAttemptID,JSON_DATA from " + PRODUCT_GRADE_ITEM_TBL + " as  PGI"
                + " inner join " + USER_ATTEMPT_TBL + " as UAI on  PGI.ITEM_ID=UAI.IID "
                + " where UAI.STATUS in ('assigned','in progress') and UAI.CLASS_ID=?";
        String[] args = {String.valueOf(myApp.appConstants.selectedClass.getClassID())};
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeAllUserAttemptDataForClassID(String classID) {
        ILITUtility.log(TAG, "deleteAllUserAttempts:");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes one class's attempt rows by binding the class id as an argument, then closes
            // the database.
            db.execSQL("DELETE from " + USER_ATTEMPT_TBL + " where CLASS_ID =?", new Object[]{String.valueOf(classID)});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no WHERE clause, every class's max revision and cache timestamp are blanked, so
     * isDelataGradeBook turns false for all of them.
     */
    public void removeAllMaxCacheRevisionFromCacheStatus() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("UAI_CACHE_MAX_REV_ID", "");
            cv.put("CACHE_TIME_STAMP", "");
            db.update(CACHE_STATUS_TBL, cv, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new class revision for the selected class and resets its max revision and cache
     * timestamp to "".
     */
    public void updateCacheStatusWithClassRevision(String classRevision, String maxCacheRevision, String cacheTimeStamp) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CLASS_REVISION_NO", classRevision);
            cv.put("UAI_CACHE_MAX_REV_ID", "");
            cv.put("CACHE_TIME_STAMP", "");
            db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=?",
                    new String[]{myApp.appConstants.selectedClass.getClassID()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the cache timestamp on the selected class's row; getClassRevisonAndCacheTimeStamp
     * returns it as FirstCacheTimeStamp.
     */
    public void updateCacheTimeStampInCacheStatus(String cacheTimestamp) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CACHE_TIME_STAMP", cacheTimestamp);
            db.update(CACHE_STATUS_TBL, cv, "CLASS_ID=?",
                    new String[]{myApp.appConstants.selectedClass.getClassID()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {"key_data": text} decoded from the stored bytes, or null when no row has that key.
     * After removeCaceheDataforKeyId has run, the row holds "", so the result is {"key_data": ""}
     * rather than null.
     */
    public JSONObject getCacheGenDataForKeyID(String KEY_ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT KEY_DATA From " + CACHE_GEN + " WHERE KEY_ID=?";
        JSONObject responseObj = null;
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(KEY_ID)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    try {
                        responseObj = new JSONObject();
                        responseObj.put("key_data", new String(cursor.getBlob(cursor.getColumnIndex("KEY_DATA"))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Returns key_id and key_expiry_date for the key, or null when no row exists. The data itself
     * is not included; getCacheGenDataForKeyID reads it.
     */
    public JSONObject getCacheRecordsForKeyID(String KEY_ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * From " + CACHE_GEN + " WHERE KEY_ID=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(KEY_ID)});
        JSONObject responseObj = null;
        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    try {
                        responseObj = new JSONObject();
                        responseObj.put("key_expiry_date", cursor.getString(cursor.getColumnIndex("KEY_EXPIRY_DATE")));
                        responseObj.put("key_id", cursor.getString(cursor.getColumnIndex("KEY_ID")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * The expiry string and the UTF-8 bytes of the JSON are stored under KEY_ID. If the key
     * already exists, the primary key makes the insert return -1 and the old row stays.
     */
    public void insertCacheGen(String key_id, String timeStamp, String jsonData) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("KEY_ID", key_id);
            cv.put("KEY_EXPIRY_DATE", timeStamp);
            cv.put("KEY_DATA", jsonData.getBytes());
            db.insert(CACHE_GEN, null, cv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of rows changed: 1 for an existing key, 0 when the key is absent, and -1
     * when an exception is thrown. On 0 the caller can fall back to insertCacheGen.
     */
    public long updateCacheGen(String key_id, String timeStamp, String jsonData) {
        long status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("KEY_EXPIRY_DATE", timeStamp);
            cv.put("KEY_DATA", jsonData.getBytes());
            status = db.update(CACHE_GEN, cv, "KEY_ID=?", new String[]{key_id});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The row is blanked, not deleted. It still holds KEY_ID, so insertCacheGen for the same key
     * keeps failing, and updateCacheGen should be used to refill it.
     */
    public void removeCaceheDataforKeyId(String KEY_ID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("KEY_EXPIRY_DATE", "");
            cv.put("KEY_DATA", "");
            db.update(CACHE_GEN, cv, "KEY_ID=?", new String[]{KEY_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upsert keyed by (CLASS_ID, KEY_ID). An existing pair gets a new response body and
     * LAST_UPDATED_ON; otherwise a row is inserted with both timestamps set to now in
     * milliseconds. The database is closed after the cursor is closed.
     */
    public void insertorupdateOfflineServiceData(String class_id, String user_id, String service_name, String service_resp) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            String query = "SELECT KEY_DATA From " + OFFLINE_DATA_GEN_TBL + " WHERE CLASS_ID=? AND KEY_ID=?";
            ILITUtility.log("insertorupdateOfflineServiceData", query);
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(class_id), String.valueOf(service_name)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    cv.put("KEY_DATA", service_resp.getBytes());
                    cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
                    db.update(OFFLINE_DATA_GEN_TBL, cv, "CLASS_ID=? AND KEY_ID=?", new String[]{class_id, service_name});
                }
            } else {
                cv.put("KEY_ID", service_name);
                cv.put("KEY_DATA", service_resp.getBytes());
                cv.put("CLASS_ID", class_id);
                cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
                cv.put("timestamp", System.currentTimeMillis());
                db.insert(OFFLINE_DATA_GEN_TBL, null, cv);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments come in the order service then class, but the query binds class first to match
     * its WHERE clause. The stored bytes are returned as a string, or null when no row matches.
     */
    public String getServiceResponseForService(String service_name, String class_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT KEY_DATA From " + OFFLINE_DATA_GEN_TBL + " WHERE CLASS_ID=? AND KEY_ID=?";
        String response = null;
        ILITUtility.log("getServiceResponseForService", query);
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(class_id), String.valueOf(service_name)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    try {
                        response = new String(cursor.getBlob(cursor.getColumnIndex("KEY_DATA")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * keyID is used only as the SELECT column and must name a column of OFFLINE_DATA; the check
     * only asks whether a row exists. Rows are matched on ITEM_ATTEMPT_ID and ITEM_ID together.
     * The update path refreshes only UAI_ATTEMPT_DETAILS and LAST_UPDATED_ON, and the other
     * columns keep their first values.
     */
    public void insertOrUpdateOfflineData(String itemAttemptID, String classID, String userID, String itemID, String itemType, String keyID, String attemptDetails, String productCode, String gradeCode) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            String query = "SELECT " + keyID + " From " + OFFLINE_DATA_TBL + " WHERE ITEM_ATTEMPT_ID=? AND ITEM_ID=?";
            ILITUtility.log("DBHELPER", query);
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(itemAttemptID), String.valueOf(itemID)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    cv.put("UAI_ATTEMPT_DETAILS", attemptDetails.getBytes());
                    cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
                    db.update(OFFLINE_DATA_TBL, cv, "ITEM_ATTEMPT_ID=? and ITEM_ID=?", new String[]{itemAttemptID, itemID});
                }
            } else {
                cv.put("ITEM_ATTEMPT_ID", itemAttemptID);
                cv.put("CLASS_ID", classID);
                cv.put("USER_ID", userID);
                cv.put("ITEM_ID", itemID);
                cv.put("ITEM_TYPE", itemType);
                cv.put("UAI_ATTEMPT_DETAILS", attemptDetails.getBytes());
                // An empty string, not NULL, so getContentOfflineDetails can wrap it in new String
                // without throwing.
                cv.put("CONTENT_OFFLINE_DETAILS", "");
                cv.put("PRODUCT_CODE", productCode);
                cv.put("GRADE_CODE", gradeCode);
                cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
                cv.put("timestamp", System.currentTimeMillis());
                // ITEM_ATTEMPT_ID is the primary key, so an attempt id that already exists under
                // another item id makes this insert return -1.
                db.insert(OFFLINE_DATA_TBL, null, cv);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the named column as bytes and decodes it to text, matching rows by attempt id only; ""
     * is returned when no row exists.
     */
    public String getAttemptDetailsResponse(String key, String iai) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT " + key + " FROM " + OFFLINE_DATA_TBL + " WHERE ITEM_ATTEMPT_ID=?";
        ILITUtility.log("DBHELPER", query);
        String responseObj = "";
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(iai)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    try {
                        responseObj = new String(cursor.getBlob(cursor.getColumnIndex(key)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Writes UAI_SAVE_ATTEMPT_DETAILS, the column getContentOfflineData requires to be non-null.
     * It returns the rows changed, or -1 after an exception.
     */
    public int updateAttemptDetails(String attemptItemID, String itemID, String attemptDetails) {
        int status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("UAI_SAVE_ATTEMPT_DETAILS", attemptDetails.getBytes());
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ATTEMPT_ID=? and ITEM_ID=?",
                    new String[]{attemptItemID, itemID});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Writes UAI_ATTEMPT_DETAILS, the same column the update path of insertOrUpdateOfflineData
     * refreshes. It returns the rows changed, or -1 after an exception.
     */
    public int updateSaveAttemptDetails(String attemptItemID, String itemID, String attemptDetails) {
        int status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("UAI_ATTEMPT_DETAILS", attemptDetails.getBytes());
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ATTEMPT_ID=? AND ITEM_ID=?",
                    new String[]{attemptItemID, itemID});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns the four download flags of the first matching row as strings such as "1" or "0", or
     * an empty object when no row matches. The filter uses the grade code from gradeinfo and the
     * product code from the selected class, with no product grade ID.
     */
    public JSONObject getContentDownloadedDetailsFromPGI(String itemID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + PRODUCT_GRADE_ITEM_TBL + " WHERE CMS_ITEM_ID=? " +
                "And PRODUCT_CODE=? " +
                "And GRADE_CODE=?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.selectedClass.getProductCode()),
                String.valueOf(myApp.appConstants.gradeinfo.GradeCode)};
        ILITUtility.log("Dbhelper", query);
        Cursor cursor = null;
        JSONObject responseObj = new JSONObject();
        try {
            cursor = db.rawQuery(query, args);

            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                String video = cursor.getString(cursor.getColumnIndex("IS_VIDEO_DOWNLOADED"));
                String audio = cursor.getString(cursor.getColumnIndex("IS_AUDIO_DOWNLOADED"));
                String image = cursor.getString(cursor.getColumnIndex("IS_IMAGE_DOWNLOADED"));
                String json = cursor.getString(cursor.getColumnIndex("IS_JSON_DOWNLOADED"));

                responseObj.put("IS_VIDEO_DOWNLOADED", video);
                responseObj.put("IS_AUDIO_DOWNLOADED", audio);
                responseObj.put("IS_IMAGE_DOWNLOADED", image);
                responseObj.put("IS_JSON_DOWNLOADED", json);
            }
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Returns 1 only when the video, audio, image and JSON flags of the first matching row all
     * read "1"; any other mix, or no row, gives 0. For example, flags 1, 1, 0, 1 give 0.
     * IS_BOOK_DOWNLOADED is not checked.
     */
    public int getContentOffline(String itemID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + PRODUCT_GRADE_ITEM_TBL + " WHERE CMS_ITEM_ID=? " + "And PRODUCT_CODE=? " + "And GRADE_CODE=?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.selectedClass.getProductCode()),
                String.valueOf(myApp.appConstants.gradeinfo.GradeCode)};
        Cursor cursor = null;
        int value = 0;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                String video = cursor.getString(cursor.getColumnIndex("IS_VIDEO_DOWNLOADED"));
                String audio = cursor.getString(cursor.getColumnIndex("IS_AUDIO_DOWNLOADED"));
                String image = cursor.getString(cursor.getColumnIndex("IS_IMAGE_DOWNLOADED"));
                String json = cursor.getString(cursor.getColumnIndex("IS_JSON_DOWNLOADED"));
                if (video.equalsIgnoreCase("1") && audio.equalsIgnoreCase("1") && image.equalsIgnoreCase("1") && json.equalsIgnoreCase("1")) {
                    value = 1;
                }
            }
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads CONTENT_OFFLINE_DETAILS for the item under the current user and class. A missing row
     * gives "", and so does a NULL column, since new String throws NullPointerException, which is
     * caught.
     */
    public String getContentOfflineDetails(String itemID) {
        String responseObj = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + OFFLINE_DATA_TBL + " WHERE ITEM_ID=? " +
                "And USER_ID=? " +
                "And CLASS_ID=?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.lmgperson.getUserID()),
                String.valueOf(myApp.appConstants.selectedClass.getClassID())};
        ILITUtility.log("Dbhelper", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                responseObj = new String(cursor.getString(cursor.getColumnIndex("CONTENT_OFFLINE_DETAILS")));
            }
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Updates the item's row for the current user and class and returns the rows changed, or -1
     * after an exception.
     */
    public int updateContentOfflineDetails(String details, String itemId) {
        int status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CONTENT_OFFLINE_DETAILS", details);
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ID=? AND USER_ID=? AND CLASS_ID=?",
                    new String[]{itemId, myApp.appConstants.lmgperson.getUserID(), myApp.appConstants.selectedClass.getClassID()});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The string is stored in an INTEGER column, and SQLite affinity turns numeric text such as
     * "1" into the number 1.
     */
    public int updateContentOffline(String itemId, String value) {
        int status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("IS_CONTENT_OFFLINE", value);
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ID=? AND USER_ID=? AND CLASS_ID=?",
                    new String[]{itemId, myApp.appConstants.lmgperson.getUserID(), myApp.appConstants.selectedClass.getClassID()});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Reads the flag through getString, so an integer column comes back as text such as "0" or
     * "1"; "" when no row matches.
     */
    public String getIsContentOffline(String itemID) {
        String responseObj = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + OFFLINE_DATA_TBL + " WHERE ITEM_ID=? " +
                "And USER_ID=? " + "And CLASS_ID=?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.lmgperson.getUserID()),
                String.valueOf(myApp.appConstants.selectedClass.getClassID())};
        ILITUtility.log("Dbhelper", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                responseObj = new String(cursor.getString(cursor.getColumnIndex("IS_CONTENT_OFFLINE")));
            }
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Collects the current user's rows in the selected class that are marked 0 for sync and have
     * save details present. The text '0' in the SQL still matches the integer column because of
     * SQLite's comparison affinity. A row with NULL attempt details or a NULL text column throws
     * inside the loop and is skipped, while the remaining rows are still read.
     */
    public ArrayList<OfflineData> getContentOfflineData() {
        ArrayList<OfflineData> res = new ArrayList<OfflineData>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + OFFLINE_DATA_TBL + " WHERE "
                + "USER_ID=? "
                + "And CLASS_ID=? "
                + "And IS_SYNCED_WITH_CLOUD ='" + 0 + "'"
                + " And UAI_SAVE_ATTEMPT_DETAILS IS NOT NULL";
        String[] args = {String.valueOf(myApp.appConstants.lmgperson.getUserID()),
                String.valueOf(myApp.appConstants.selectedClass.getClassID())};
        ILITUtility.log("Dbhelper", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                do {
                    try {
                        OfflineData offlineData = new OfflineData();
                        offlineData.ITEM_ATTEMPT_ID = new String(cursor.getString(cursor.getColumnIndex("ITEM_ATTEMPT_ID")));
                        offlineData.ITEM_ID = new String(cursor.getString(cursor.getColumnIndex("ITEM_ID")));
                        offlineData.ITEM_TYPE = new String(cursor.getString(cursor.getColumnIndex("ITEM_TYPE")));
                        offlineData.UAI_ATTEMPT_DETAILS = new String(cursor.getBlob(cursor.getColumnIndex("UAI_ATTEMPT_DETAILS")));
                        offlineData.UAI_SAVE_ATTEMPT_DETAILS = new String(cursor.getBlob(cursor.getColumnIndex("UAI_SAVE_ATTEMPT_DETAILS")));
                        offlineData.IS_CONTENT_OFFLINE = cursor.getInt(cursor.getColumnIndex("IS_CONTENT_OFFLINE"));
                        offlineData.IS_SYNCED_WITH_CLOUD = cursor.getInt(cursor.getColumnIndex("IS_SYNCED_WITH_CLOUD"));
                        offlineData.CONTENT_OFFLINE_DETAILS = new String(cursor.getString(cursor.getColumnIndex("CONTENT_OFFLINE_DETAILS")));
                        offlineData.SUBMIT_BUTTON_PRESSED = cursor.getInt(cursor.getColumnIndex("SUBMIT_BUTTON_PRESSED"));
                        offlineData.LAST_UPDATED_ON = new String(cursor.getString(cursor.getColumnIndex("LAST_UPDATED_ON")));
                        offlineData.timestamp = new String(cursor.getString(cursor.getColumnIndex("timestamp")));
                        res.add(offlineData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                db.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the ARID stored for an attempt as text, or "" when the IAID has no row.
     */
    public String getARIDforIAID(String IAID) {
        String query = "SELECT ARID FROM " + USER_ATTEMPT_TBL + " WHERE IAID =?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        String ARID = "";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(IAID)});
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                ARID = new String(cursor.getString(cursor.getColumnIndex("ARID")));
            }
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ARID;
    }

    /**
     * Setting 0 makes the row eligible for getContentOfflineData, provided its save details are
     * non-null. Any other value keeps it out.
     */
    public int updateIsSyncWithCloudinOfflineTable(String itemId, int value) {
        int status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("IS_SYNCED_WITH_CLOUD", value);
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ID=? AND USER_ID=? AND CLASS_ID=?",
                    new String[]{itemId, myApp.appConstants.lmgperson.getUserID(), myApp.appConstants.selectedClass.getClassID()});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns the stored flag for the item under the current user and class. -1 comes back both
     * when no row exists and when the row still has its default.
     */
    public int getIsSyncWithCloudinOfflineTable(String itemID) {
        int value = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + OFFLINE_DATA_TBL + " WHERE ITEM_ID=? And USER_ID=? " + "And CLASS_ID=?";
        String[] args = {String.valueOf(itemID), String.valueOf(myApp.appConstants.lmgperson.getUserID()),
                String.valueOf(myApp.appConstants.selectedClass.getClassID())};
        ILITUtility.log("Dbhelper", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
                value = cursor.getInt(cursor.getColumnIndex("IS_SYNCED_WITH_CLOUD"));
            }
            if (cursor != null && cursor.isClosed()) {
                cursor.close();
            }
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            ILITUtility.log(TAG, "CursorIndexOutOfBoundsException : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Both details columns get empty byte arrays rather than NULL, so IS NOT NULL still holds for
     * them. Resetting the sync flag to -1 is what keeps the row out of getContentOfflineData.
     */
    public int updateGetAndSaveAttemptDataToEmpty(String itemId) {
        int status = -1;
        String empty = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("UAI_SAVE_ATTEMPT_DETAILS", empty.getBytes());
            cv.put("UAI_ATTEMPT_DETAILS", empty.getBytes());
            cv.put("IS_SYNCED_WITH_CLOUD", -1);
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ID=? AND USER_ID=? AND CLASS_ID=?",
                    new String[]{itemId, myApp.appConstants.lmgperson.getUserID(), myApp.appConstants.selectedClass.getClassID()});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Unlike the other offline updates, this matches on item, product code and grade code. It
     * therefore changes the row for every user and class that has it.
     */
    public int updateAndClearContentOfflineDetails(String details, String value, String itemId, String productCode, String gradeCode) {
        int status = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CONTENT_OFFLINE_DETAILS", details);
            cv.put("IS_CONTENT_OFFLINE", value);
            cv.put("LAST_UPDATED_ON", System.currentTimeMillis());
            status = db.update(OFFLINE_DATA_TBL, cv, "ITEM_ID=? AND PRODUCT_CODE=? AND GRADE_CODE=?",
                    new String[]{itemId, productCode, gradeCode});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The ILITClassInfo is serialized with ILITUtility.getBytesFromObject and written as a blob
     * through a compiled statement. An existing KEY_ID is updated, and a new one is inserted.
     * clearBindings resets each statement before binding.
     */
    public void insertOrUpdateUserPref(String key_id, ILITClassInfo selectedClassInfoObject) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT KEY_DATA From " + USER_PREFERENCES + " WHERE KEY_ID=?";
            ILITUtility.log("selectUserPref", query);
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(key_id)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    query = "UPDATE " + USER_PREFERENCES + " SET KEY_DATA=? WHERE KEY_ID=? ";
                    ILITUtility.log("updateorUpdateUserPref", query);
                    SQLiteStatement stmt = db.compileStatement(query);
                    stmt.clearBindings();
                    stmt.bindBlob(1, ILITUtility.getBytesFromObject(selectedClassInfoObject));
                    stmt.bindString(2, key_id);
                    stmt.executeUpdateDelete();
                }
            } else {
                String insertQuery = "INSERT INTO " + USER_PREFERENCES + "(KEY_ID, KEY_DATA) " + "VALUES (?,?)";
                ILITUtility.log("insertUserPref", insertQuery);
                SQLiteStatement stmt = null;
                stmt = db.compileStatement(insertQuery);
                stmt.clearBindings();
                stmt.bindString(1, key_id);
                stmt.bindBlob(2, ILITUtility.getBytesFromObject(selectedClassInfoObject));
                stmt.executeInsert();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserializes the stored bytes back into an ILITClassInfo. null is returned when the key has
     * no row or reading fails. The cast happens outside the try, so a stored object of another
     * type reaches the caller as a ClassCastException.
     */
    public ILITClassInfo getUserPrefForKeyID(String KEY_ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * From " + USER_PREFERENCES + " WHERE KEY_ID=?";
        ILITUtility.log("updateorUpdateUserPref", query);
        Cursor cursor = null;
        Object o = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(KEY_ID)});
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                byte[] responseBytes = cursor.getBlob(cursor.getColumnIndex("KEY_DATA"));
                o = ILITUtility.getObjectFromBytes(responseBytes);
            }
            if (cursor != null && !cursor.isClosed()) {
                db.close();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ILITClassInfo) o;
    }
}
