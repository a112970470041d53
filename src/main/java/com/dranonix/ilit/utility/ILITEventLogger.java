/*
 * Buffers system and LRS event records as JSON objects and sends them in bulk to the server
 * through CallWebAPI.SetBulkLog. A single logger is kept in LRSinstance; its constructor starts a
 * Handler timer that tries a send every 60 seconds while no send is in flight. A send snapshots
 * the buffer into sendinglog and empties it; if the server answers with a status other than 200,
 * or the reply cannot be parsed, the snapshot is appended back so it is retried on the next tick.
 * stopLoggingEvent cancels the timer and clears the shared instance.
 */
package com.dranonix.ilit.utility;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITEventLogger {
    private static final String TAG = "ILITEventLogger";
    /**
     * Public and static, so stopLoggingEvent can null it and the next getInstance then builds a
     * fresh logger with a new timer.
     */
    public static ILITEventLogger LRSinstance = null;
    private JSONArray logsArray = new JSONArray();
    private String sendinglog = "";
    /**
     * Set while a bulk send awaits its reply; the timer skips a send while it is true.
     */
    private boolean isrunning = false;
    private ILITStudentApplication myApp;
    private Handler mHandler;
    private Runnable mRunnable;
    
    public enum LOGType {
        /**
         * The boolean picks the packet builder: true builds an "SYS" record and false an "LRS"
         * one.
         */
        SYSTEM(true),
        LRS(false);
        public boolean type;
        private LOGType(boolean val) {
            type = val;
        }
        
    }
    
    private ILITEventLogger(ILITStudentApplication myApp) {
        this.myApp = myApp;
        // A no-argument Handler binds to the Looper of the constructing thread, so the first
        // getInstance call must come from a Looper thread such as the main thread.
        mHandler = new Handler();
        
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isrunning) {
                    sendBulkLog();
                }
                // The runnable reschedules itself on every tick, busy or not, so the cycle
                // continues until stopLoggingEvent removes it.
                mHandler.postDelayed(this, 60000);// 1 min
            }
        };
        
        mHandler.postDelayed(mRunnable, 60000);// 1 min
    }
    
    /**
     * Unsynchronized lazy creation; after the first call the argument is ignored.
     */
    public static ILITEventLogger getInstance(ILITStudentApplication myApp) {
        if (LRSinstance == null) {
            LRSinstance = new ILITEventLogger(myApp);
        }
        return LRSinstance;
    }
    
    private synchronized void setSysLogPacket(String verbID, String activityID,
            String OtherKeysAndValues, long timeTaken) {
        JSONObject sysLog = new JSONObject();
        
        // A failing put, such as a missing person, is only logged, and the partly filled object is
        // still appended below.
        try {
            sysLog.put("CallerUserID",
                    myApp.appConstants.lmgperson.getUserID());
            
            if (myApp.appConstants.selectedClass != null
                    && myApp.appConstants.selectedClass.getClassID() != null) {
                sysLog.put("CallerClassID",
                        myApp.appConstants.selectedClass.getClassID());
            } else {
                sysLog.put("CallerClassID", "");
            }
            sysLog.put("EventType", "SYS");
            sysLog.put("EventTimeStamp", getCurrentDateTime());
            sysLog.put("VerbID", verbID);
            sysLog.put("ActivityID", activityID);
            sysLog.put("VerbValue", timeTaken);
            sysLog.put("OtherKeysAndValues", OtherKeysAndValues);
            
        } catch (JSONException e) {
            ILITUtility.log(TAG, e.getMessage());
        } catch (Exception e) {
            ILITUtility.log(TAG, e.getMessage());
        }
        
        logsArray.put(sysLog);
        ILITUtility.log(TAG, "setSysLogPacket : " + logsArray.toString());
    }
    
    /**
     * Same as the system builder except EventType is "LRS".
     */
    private synchronized void setLRSLogPacket(String verbID, String activityID,
            String OtherKeysAndValues, long timeTaken) {
        
        ILITUtility.log(TAG, "setLRSLogPacket");
        
        JSONObject lrsLog = new JSONObject();
        
        try {
            lrsLog.put("CallerUserID",
                    myApp.appConstants.lmgperson.getUserID());
            
            if (myApp.appConstants.selectedClass != null
                    && myApp.appConstants.selectedClass.getClassID() != null) {
                lrsLog.put("CallerClassID",
                        myApp.appConstants.selectedClass.getClassID());
            } else {
                lrsLog.put("CallerClassID", "");
            }
            lrsLog.put("EventType", "LRS");
            lrsLog.put("EventTimeStamp", getCurrentDateTime());
            lrsLog.put("VerbID", verbID);
            lrsLog.put("ActivityID", activityID);
            lrsLog.put("VerbValue", timeTaken);
            lrsLog.put("OtherKeysAndValues", OtherKeysAndValues);
            
        } catch (JSONException e) {
            ILITUtility.log(TAG, e.getMessage());
        } catch (Exception e) {
            ILITUtility.log(TAG, e.getMessage());
        }
        logsArray.put(lrsLog);
        ILITUtility.log(TAG, "setLRSLogPacket : " + logsArray.toString());
    }
    
    public synchronized void setSYSLRSLogPacket(final VerbIDs verbID,
            final String itemID, final String OtherKeysAndValues,
            final long startDateTime, final long endDateTime,
            final LOGType isSystem) {
        ILITUtility.log(TAG, "setLogPacket");
        
        // Records are dropped when the span is negative, the start is below zero or the verb is
        // null; otherwise VerbValue is the duration, for example start 1000 and end 4500 give
        // 3500.
        if (startDateTime > endDateTime || startDateTime < 0 || verbID == null) {
            // data not valid..so just return
            return;
        }
        if (isSystem.type) {
            setSysLogPacket(verbID.toString(), itemID, OtherKeysAndValues, (endDateTime - startDateTime));
        } else {
            setLRSLogPacket(verbID.toString(), itemID, OtherKeysAndValues, (endDateTime - startDateTime));
        }
        
    }
    
    /**
     * String-verb twin of the overload above, with the same validation and routing.
     */
    public synchronized void setSYSLRSLogPacket(final String verbID,
            final String itemID, final String OtherKeysAndValues,
            final long startDateTime, final long endDateTime,
            final LOGType isSystem) {
        ILITUtility.log(TAG, "setLogPacket");
        
        if (startDateTime > endDateTime || startDateTime < 0 || verbID == null) {
            // data not valid..so just return
            return;
        }
        if (isSystem.type) {
            setSysLogPacket(verbID, itemID, OtherKeysAndValues, (endDateTime - startDateTime));
        } else {
            setLRSLogPacket(verbID, itemID, OtherKeysAndValues, (endDateTime - startDateTime));
        }
        
    }
    
    private void clearLogs() {
        // Replaces the array rather than emptying it, so code holding the old array keeps the old
        // contents.
        logsArray = new JSONArray();
        ILITUtility.log(TAG, "clearLogs:");
    }
    
    public synchronized void sendBulkLog() {
        ILITUtility.log(TAG, "sendBulkLog : ");
        JSONObject bulkLog = new JSONObject();
        try {
            // The buffer is snapshotted and cleared before the envelope is built, so events logged
            // during the send go into the new array.
            sendinglog = logsArray.toString();
            clearLogs();
            bulkLog.put("TokenID", myApp.token.TokenID);
            bulkLog.put("DeviceTimeStamp", System.currentTimeMillis());
            bulkLog.put("CallerAppType", "andrd");
            bulkLog.put("LogDetails", sendinglog);
            
            // An empty buffer serialises to "[]", which becomes an empty string here, so nothing
            // is sent when there are no events.
            if (sendinglog.replace("[]", "").length() > 0) {
                isrunning = true;
                CallWebAPI callWebAPI = new CallWebAPI(myApp);
                callWebAPI.SetBulkLog(bulkLog, new DoWork() {
                    @Override
                    public void PostdoWork(Object obj) {
                        ILITUtility.log(TAG, "SetBulkLog Response : " + obj.toString());
                        boolean fail = false;
                        try {
                            JSONObject jsObj = new JSONObject(
                                    obj.toString());
                            
                            // Any status other than 200, or a reply that is not JSON with an
                            // integer Status, counts as a failure.
                            if (jsObj.getInt("Status") != 200) {
                                fail = true;
                            } else {
                                fail = false;
                            }
                        } catch (Exception e) {
                            fail = true;
                        }
                        synchronized (logsArray) {
                            if (fail) {
                                // append failed logs
                                try {
                                    // On failure the snapshot is parsed back and each record is
                                    // appended after any newer events, so its place in the order
                                    // changes.
                                    JSONArray sentLogs = new JSONArray(
                                            sendinglog);
                                    sendinglog = "";
                                    for (int i = 0 ; i < sentLogs.length() ; i++) {
                                        logsArray.put(sentLogs
                                                .getJSONObject(i));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        isrunning = false;
                    }
                });
            } else {
                ILITUtility.log(TAG, "No LOGS FOUND!");
            }
            
        } catch (Exception e2) {
            // If building or sending the envelope throws, for example with no token, the
            // already-cleared snapshot is restored here so the records are not lost.
            isrunning = false;
            try {
                JSONArray sentLogs = new JSONArray(sendinglog);
                sendinglog = "";
                for (int i = 0 ; i < sentLogs.length() ; i++) {
                    logsArray.put(sentLogs.getJSONObject(i));
                }
            } catch (JSONException e) {
                e2.printStackTrace();
            }
            isrunning = false;
        }
        
    }
    
    @SuppressLint("SimpleDateFormat")
    public String getCurrentDateTime() {
        // Formats the device's current local time as day-month-year with 24-hour time, separated
        // by dashes and colons.
        SimpleDateFormat s = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return s.format(new Date());
    }
    
    public void stopLoggingEvent() {
        if (mRunnable != null && mRunnable != null) {
            // A null token removes every pending post of this runnable; events still buffered here
            // are not sent.
            mHandler.removeCallbacks(mRunnable, null);
            LRSinstance = null;
        }
    }
    
}
