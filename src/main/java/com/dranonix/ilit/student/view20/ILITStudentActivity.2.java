package com.dranonix.ilit.student.view20;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.ilit.network.ContentTypeHTTP;
import com.dranonix.ilit.network.ILITHttpConnection;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.CustomClassListAdapter;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener, ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener, ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener
{
	  public RelativeLayout baseContainerLayout;

    CustomClassListAdapter adapter;
    private PopupWindow appInfoPopup;
    View popupView;
	
	
	private ILITStudentQuizView2 studentQuizView;
    private ILITBroadcastView epubBroadcastView;
    private ILITMediaBroadcastView mediaBroadCastView;
    private ILITAssignmentBroadcastView assignmentBroadcastView;
    private ILITPDFView pdfView;
    private ILITBroadcastedPDFView broadcastedPdfView;


    //popup ui
    private TextView classTxt;
    private TextView versionTxt;
    private TextView nametxt;
    private TextView configTxt;


    
    public FrameLayout prg_lay;
    private FrameLayout clschooser;
    private ListView classListView;

    
    int selectedRowPosition;
    private ArrayList<ILITClassInfo> initialList;
    private String currentDeploymentOption;
    private TextView notificationView;
	 
    private Runnable mRunnable;
    private long loginstartDateTime;
    
    private GetClassStatusHandler getClassStatusHandler;

	 private  int SCREEN_HEIGHT = 480	, SCREEN_WIDTH= 480;
	 
   
   protected boolean logout;



    /**
     * Request body with the shared caller fields: token, device time, selected class and user. It
     * needs a selected class and a logged-in person, or construction fails.
     */
    class PreLodedJSon extends JSONObject {
        public PreLodedJSon() throws JSONException {
            put("TokenID", myApp.token.TokenID);
            put("DeviceTimeStamp", System.currentTimeMillis());
            put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
            put("CallerUserID", myApp.appConstants.lmgperson.getUserID());

        }
    }

    /**
     * Fetches the ids of completed library books and passes them, with their count, to
     * GetBookReviewFeedback to update the notification badge.
     */
    private void getLibraryProgressSummary(){
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetLibraryProgressSummary(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {
                        StringBuilder itemsId = new StringBuilder();
                        JSONArray contentList = responseObj.getJSONObject("Content").getJSONArray("BookCompletedItemIDs");
                        // An empty completed list makes no feedback call, so the badge keeps
                        // whatever state it already had.
                        if(contentList.length()>0) {
                            for (int i = 0; i < contentList.length(); i++) {
                                // The first id is added bare and each later one gets a leading
                                // comma, so three ids give "a,b,c" with no trailing separator.
                                itemsId.append(i > 0 && i < contentList.length() ? "," + contentList.getString(i) : contentList.getString(i));
                            }
                            int count = contentList.length();
                            GetBookReviewFeedback(itemsId.toString(),count);
                        }
                    } else if (responseObj.getInt("Status") != 200) {
                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * itemIDs is the comma-joined id list and count is the number of ids in it; the callback
     * compares count with the size of the returned feedback array.
     */
    private void GetBookReviewFeedback(String itemIDs,final int count){
        CallWebAPI callWebAPI = new CallWebAPI(myApp);
        callWebAPI.GetBookReviewFeedback(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    if (responseObj.has("Status")&&responseObj.getInt("Status")==200){
                        JSONArray array = responseObj.getJSONArray("Content");
                        // The count of completed books minus the number of feedback entries
                        // returned is shown as a badge; a zero or negative result hides the badge.
                        int difference = count - array.length();
                        if(difference>0){
                            notificationView.setText(String.valueOf(difference));
                            notificationView.setVisibility(View.VISIBLE);
                        }else{
                            notificationView.setVisibility(View.GONE);
                        }
                    } else if (responseObj.getInt("Status")!=200){
                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },itemIDs.toString());
    }




    /**
     * Builds the app info popup with user, class, server and version details, plus logout and
     * switch-class actions. Its size is a quarter of SCREEN_WIDTH by a third of SCREEN_HEIGHT;
     * with 480 x 480 that is 120 x 160.
     */
    private void createAppInfoPopup() {

        final RelativeLayout viewGroup = (RelativeLayout) this.findViewById(R.id.popup);
        popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.appinfo_layout, viewGroup);

        appInfoPopup = null;
        appInfoPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        appInfoPopup.setOutsideTouchable(true);
        appInfoPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_menu_dropdown_panel_holo_light));
        appInfoPopup.setWidth(SCREEN_WIDTH / 4);
        appInfoPopup.setHeight(SCREEN_HEIGHT / 3);
        appInfoPopup.setAnimationStyle(R.style.popup);

        versionTxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.versionTextID);
        classTxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.classTextID);
        configTxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.serverTextID);
        nametxt = (TextView) appInfoPopup.getContentView().findViewById(R.id.nametxt);
        nametxt.setText(myApp.appConstants.lmgperson.getUserFullName());


        configTxt.setText(myApp.appConstants.selectedClass.getDeploymentOptionNumber() + " - " + currentDeploymentOption);
        versionTxt.setText(ILITUtility.getDisplayAppVersion(myApp) + "[" + myApp.appConstants.lmgperson.getAppZipRevisionNo() + "]");

        classTxt.setText(myApp.appConstants.selectedClass.getClassName());


        popupView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                appInfoPopup.dismiss();
                // Logout goes through a confirm alert and does not happen at once.
                showAlert(getString(R.string.alert_msg_leavesession), 2);
            }
        });

        
        // Switching class needs the class list from the network, so the switch button is turned
        // off in offline mode.
        if(!myApp.isOfflineMode)
        {

      
        	// With a single class the switch button is disabled and greyed out.
        	if (myApp.appConstants.lmgperson.getClassInfo().size() > 1) {
                popupView.findViewById(R.id.btnswitch).setEnabled(true);
                popupView.findViewById(R.id.btnswitch).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.btnswitch).setOnClickListener(new View.OnClickListener() {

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
        else
        {
            popupView.findViewById(R.id.btnswitch).setEnabled(false);
        ((Button) popupView.findViewById(R.id.btnswitch)).setTextColor(Color.LTGRAY);
        	
        }

    }

    /**
     * Loads the class list for the current user and shows the class chooser. The view argument is
     * not read.
     */
    private void createSwitchClassPopup(View v) {
        prg_lay.setVisibility(View.VISIBLE);
        CallWebAPI webAPI = new CallWebAPI(myApp);
        webAPI.GetClassList(this, new DoWork() {
            @Override
            public void PostdoWork(Object obj) {
                Log.d("ILITStudentActivity", "GetClassList=>" + obj.toString());
                ArrayList<ILITClassInfo> classList = new ArrayList<ILITClassInfo>();
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());
                    if (responseObj.has("Status") && responseObj.getInt("Status") == 200) {
                        JSONArray classInfoList = responseObj.getJSONArray("Content");

                        int MAX_NUMBER=0;

                        // highest display order given by the server; classes without one are numbered after it
                        for (int i = 0; i < classInfoList.length() ; i++) {
                            if (!(((JSONObject) classInfoList.get(i)).getString("DisplayOrder")).equalsIgnoreCase("")) {
                                int selectionOrderNum = ((JSONObject) classInfoList.get(i)).getInt("DisplayOrder");
                                if (MAX_NUMBER < selectionOrderNum) {
                                    MAX_NUMBER = selectionOrderNum;
                                }
                            }
                        }




                        for (int i = 0; i < classInfoList.length(); i++) {
                            ILITClassInfo ci = new ILITClassInfo();
                            // Each optional field is read inside its own try, so one missing key
                            // leaves only that field unset on the class.
                            try{ci.setClassID(((JSONObject) classInfoList.get(i)).getString("ClassID"));}catch(Exception e){}
                            try{ci.setProductGradeID(((JSONObject) classInfoList.get(i)).getString("ProductGradeID"));}catch(Exception e){}
                            try{ci.setClassName(((JSONObject) classInfoList.get(i)).getString("ClassName"));}catch(Exception e){}
                            try{ci.setLocalServerAddress(((JSONObject) classInfoList.get(i)).getString("LocalServerAddress"));}catch(Exception e){}
                            try{ci.setDeploymentOptionNumber(((JSONObject) classInfoList.get(i)).getString("DeploymentOptionNumber"));}catch(Exception e){}
                            try{ci.setProductCode(((JSONObject) classInfoList.get(i)).getString("ProductCode"));}catch(Exception e){}
                            try{ci.setCachedurationindays(((JSONObject) classInfoList.get(i)).getString("CacheDurationInDays"));}catch(Exception e){}
                            try{ci.setClassrevisionnumber(((JSONObject) classInfoList.get(i)).getString("ClassRevisionNumber"));}catch(Exception e){}
                            try{ci.setTargetGradeCode(((JSONObject) classInfoList.get(i)).getString("TargetGradeCode"));}catch(Exception e){}
                            try{ci.setClassStartDate(((JSONObject) classInfoList.get(i)).getString("ClassStartDate"));}catch(Exception e){}


                            // A blank SectionName is shown as "N/A". This read is not inside its
                            // own try, so a missing key ends the whole parse.
                            ci.sectionName = (!((JSONObject) classInfoList.get(i)).getString("SectionName").equalsIgnoreCase("")) ? ((JSONObject) classInfoList.get(i)).getString("SectionName") : "N/A";

                            try{ci.classDisplayCode = ((JSONObject) classInfoList.get(i)).getString("ClassDisplayCode");}catch(Exception e){}

                            // A blank DisplayOrder takes the next number above the largest
                            // server-given one, in list order; e.g. with orders 3 and 5 and two
                            // blanks, the blanks become "6" and "7". The pre-increment keeps each
                            // blank distinct.
                            ci.displayOrder = (!((JSONObject) classInfoList.get(i)).getString("DisplayOrder").equalsIgnoreCase("")) ? ((JSONObject) classInfoList.get(i)).getString("DisplayOrder") :  ""  +  ++MAX_NUMBER;

                            try{ci.hideClassForDisplay = ((JSONObject) classInfoList.get(i)).getString("HideClassForDisplay");}catch(Exception e){}


                         // The class that is selected now is marked "H" in visiblity, and it is
                         // still added to the list.
                         if(myApp.appConstants.selectedClass.getClassID().equals(ci.getClassID()))
                            ci.visiblity="H";
                            classList.add(ci);
                        }




                        // The person's class list is replaced only after a 200 response has been
                        // parsed in full; on failure the old list stays.
                        myApp.appConstants.lmgperson.ClassInfo = null;
                        myApp.appConstants.lmgperson.ClassInfo = classList;

                       



                    } else if (responseObj.getInt("Status") != 200) {
                        throw new Exception(responseObj.getJSONObject("Error").getString("ErrorUserDescription"));
                    }
                } catch (Exception e) {
                    // The progress overlay is hidden on failure here; on success it is hidden only
                    // when more than one class remains.
                    prg_lay.setVisibility(View.INVISIBLE);
                    e.printStackTrace();
                }
                // The info popup is dismissed whether the call succeeded or failed.
                appInfoPopup.dismiss();

                // The chooser opens only when more than one class is available, because there is
                // nothing to switch to otherwise.
                if (myApp.appConstants.lmgperson.hasClass() && myApp.appConstants.lmgperson.getClassInfo().size() > 1) {
                    prg_lay.setVisibility(View.INVISIBLE);


                  showClassListPopUp(myApp.appConstants.lmgperson.getClassInfo());
                }

            }
        }, myApp.appConstants.lmgperson.getUserID());
    }

    private void showClassListPopUp(ArrayList<ILITClassInfo> list) {


        // The chooser keeps its own copy of the list, so the selected position indexes a list that
        // later changes to the person's class list cannot shift.
        initialList = null;
        initialList = new ArrayList<ILITClassInfo>();
        for (int i = 0; i < list.size(); i++) {
            ILITClassInfo model = list.get(i);
            initialList.add(model);
        }

        classListView = (ListView) this.findViewById(R.id.listview);
        classListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // -1 means no row is picked; each time the chooser opens the user must pick a row again.
        selectedRowPosition = -1;
 
        
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedRowPosition = position;
                adapter.setSelectedIndex(selectedRowPosition);
            }
        });

        findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A row must be picked before the switch goes on. The null check is on the class
                // selected before the switch, not on the row.
                if (selectedRowPosition == -1 || myApp.appConstants.selectedClass == null) {
                    showAlert(getString(R.string.alert_msg_noclass_selected), 3);
                } else {

                    // The login timer restarts when a new class is picked.
                    loginstartDateTime = System.currentTimeMillis();

                    myApp.appConstants.selectedClass = null;
                    myApp.appConstants.selectedClass = initialList.get(selectedRowPosition);
                    // PRODUCT_CODE follows the new class, so it is set before AfterSelectClass
                    // runs.
                    myApp.appConstants.PRODUCT_CODE = myApp.appConstants.selectedClass.getProductCode();
                    AfterSelectClass();
                }

            }
        });


        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel drops the copied list, and the row listener stays in place until the
                // chooser opens again.
                initialList = null;

                clschooser.setVisibility(View.GONE);
            }
        });


        clschooser.setVisibility(View.VISIBLE);
        
        adapter = new CustomClassListAdapter(this, initialList);
        classListView.setAdapter(adapter);
        
    }



    /**
     * Each Create*View method builds its view only once and adds it hidden. The height is
     * SCREEN_HEIGHT - 50; with 480 that is 430.
     */
    private void CreateQustionView() {

        if (null == studentQuizView) {
            studentQuizView = new ILITStudentQuizView2(this);

             android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The quiz view is placed under the top bar; the broadcast views align to the parent
            // top.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.stu_flip_top_barRLId);

            studentQuizView.setLayoutParams(layoutParams);
            baseContainerLayout.addView(studentQuizView, layoutParams);
            studentQuizView.setVisibility(View.INVISIBLE);
        }

    }

    private void CreateAssignmentBroadCastView() {

        if (null == assignmentBroadcastView) {
            assignmentBroadcastView = new ILITAssignmentBroadcastView(this);
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(assignmentBroadcastView, layoutParams);
            assignmentBroadcastView.setVisibility(View.GONE);

        }

    }

    private void CreateMediaBroadCastView() {

        if (null == mediaBroadCastView) {
            mediaBroadCastView = new ILITMediaBroadcastView(this);
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(mediaBroadCastView, layoutParams);
            mediaBroadCastView.setVisibility(View.GONE);

        }

    }

    private void CreateEpubBroadCastView() {

        if (null == epubBroadcastView) {
            epubBroadcastView = new ILITBroadcastView(this);
            android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(epubBroadcastView, layoutParams);
            epubBroadcastView.setVisibility(View.GONE);

        }

    }

    /**
     * Both the plain and the broadcasted PDF views are created here, each only once.
     */
    private void CreatePDFView() {
        if (null == pdfView) {
            pdfView = new ILITPDFView(this, this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(pdfView, layoutParams);
            pdfView.setVisibility(View.GONE);
        }

        if (null == broadcastedPdfView) {
            broadcastedPdfView = new ILITBroadcastedPDFView(this, this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, SCREEN_HEIGHT - 50);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseContainerLayout.addView(broadcastedPdfView, layoutParams);
            broadcastedPdfView.setVisibility(View.GONE);
        }

    }

    /**
     * Wraps GetClassStatus in a Runnable. Building it again replaces the old instance, so a caller
     * that holds the old one no longer holds mRunnable.
     */
    private void CreateGetClassStatus() {
        ILITUtility.log("ILITStudentActivity", "CreateGetClassStatus");
        mRunnable = null;

        mRunnable = new Runnable()
        {
            public void run()
            {
                GetClassStatus();
            }
        };

    }

    /*  Service Call and Response Handling Methods  */
    public void GetClassStatus() {

    	ILITUtility.log("ILITStudentActivity","Making service call => ");
        ILITHttpConnection http = new ILITHttpConnection(getClassStatusHandler);
        // Offline mode still posts the request. Only an online session without a network gets an
        // immediate 400 through the handler.
        if(myApp.isOfflineMode || ILITUtility.checkNetwork(this)) {
            JSONObject sendJobj = null;
            String urlwithcredential="";
            try {
	

                boolean mFlag =false;
                if (!mFlag) {
                    sendJobj = new PreLodedJSon();
                }

                urlwithcredential = myApp.appConstants.BASE_URL  + "GetClassStatus";
                // The response reaches getClassStatusHandler and not this method. Exceptions here
                // are swallowed, so a failed send sends no message at all.
                http.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

            } catch (Exception e) {

            }
        }
        else
        {
            getClassStatusHandler.sendMessage(Message.obtain(getClassStatusHandler, 400, null));
        }

    }

}
