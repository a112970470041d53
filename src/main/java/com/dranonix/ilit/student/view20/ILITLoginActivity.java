/*
 * Runs the student login screen and prepares a class's content before opening the student
 * activity. Online logins go through the web API and reply to a handler, which checks the result
 * in onLoginSuccess; offline logins check the typed details against the last saved login reply and
 * a salted password hash in preferences. After login, a newer app zip is fetched and unpacked if
 * needed, then a class is chosen (a chooser appears when there are several) and its grade info is
 * loaded. prepairPostGradeTask then launches the student activity at once or queues content zips,
 * which DownloadTask and UnzipTask work through one at a time, with TaskHandler passing control
 * between them. State is shared through fields on myApp (token, appConstants, urlQueue,
 * isOfflineMode), and the network receiver's callback switches the screen between online and
 * offline behaviour.
 */
package com.dranonix.ilit.student.view20;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranonix.ilit.core.DistrictItem;
import com.dranonix.ilit.core.DistrictList;
import com.dranonix.ilit.core.GradeInfoDetails;
import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.ilit.core.ILITPerson;
import com.dranonix.ilit.core.StateObject;
import com.dranonix.ilit.core.TokenClass;
import com.dranonix.ilit.network.ILITHttpConnection;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.NetworkReceiver.NetworkInfoListener;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.sqllite.GradeItems;
import com.dranonix.ilit.student.view20.ILITLoginView.OnLoginViewResizeListener;
import com.dranonix.ilit.student.view20.WebViewFragment.EBInterface;
import com.dranonix.ilit.subview.CustomAutoCompleteView;
import com.dranonix.ilit.subview.CustomClassListAdapter;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.subview.ILITCustomDialogError.ILITCustomDialogErrorListener;
import com.dranonix.ilit.subview.ILITPopupView;
import com.dranonix.ilit.utility.CommonResponseCode;
import com.dranonix.ilit.utility.ContentCacheManager;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.ILITAppZipManager;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITEventLogger.LOGType;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.PostTOCCall;
import com.dranonix.ilit.utility.QueueDS;
import com.dranonix.ilit.utility.UnzipUtil;
import com.dranonix.ilit.utility.VerbIDs;
import com.dranonix.myeld.student.viewbts2017.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own connectivity listener, click listener, login-view resize listener and EasyBridge
 * web-fragment callback, so each of those events ends up in a method of this class.
 */
public class ILITLoginActivity extends StateSafeClass implements NetworkInfoListener, OnClickListener, OnLoginViewResizeListener,
		EBInterface {
	private static final String TAG = "ILITLoginActivity";
	private ILITLoginView loginView;
	private TextView downloadprogress, versiontxt;
	private Dialog progressDialog;
	/**
	 * Time the content queue was built; it becomes the start time of the download log packet
	 * written once the foreground queue is empty.
	 */
	protected long download_st;
	/**
	 * Suffix of the chosen district, added to a typed username that does not already end in it.
	 */
	String districtSuffix;
	/**
	 * qpath is the file name the deferred background queue is saved under; locs is the content
	 * root on external storage, copied into appConstants.location.
	 */
	private String qpath,locs;
	private CustomAutoCompleteView autoCompleteText;
	/**
	 * Set by showClassListPopUp; the row click listener uses it to highlight the picked row.
	 */
	CustomClassListAdapter adapter;
	/**
	 * Copy of the signed-in person's classes shown in the chooser; the chooser's row index selects
	 * from this list.
	 */
	private ArrayList<ILITClassInfo> initialList;
	private ListView classListView;
	private Button loginButton,easyBridgeButton;
	/**
	 * Two progress overlays: prg_lay covers login, app-zip and extraction work, and prg_lay1
	 * covers the district fetch and is restored when a download was under way.
	 */
	private FrameLayout prg_lay, prg_lay1;
	/**
	 * clschooser is the class-chooser overlay, and its visibility decides both back-button
	 * handling and whether the alert's OK button re-enables the form.
	 */
	private FrameLayout clschooser,easyBridgeContainer;
	private ImageView infoButtonView;
	private ILITPopupView infoPopupView;
	/**
	 * Each handler holds the activity only through a WeakReference and drops messages once the
	 * activity has been collected.
	 */
	private LoginHandler loginHandler;
	private LoginHandlerSAML loginHandlerSAML;
	private TaskHandler taskHandler;
	private DownloadAppHandler downloadAppHandler;
	private ILITCustomDialogError alertDialog;
	private EditText userNameEditText, passwordEditText;
	/**
	 * Start timestamps for the app-zip download log packet and the login log packet.
	 */
	private long appZipStartTime,loginstartDateTime;

	/**
	 * Grade items parsed from grade_items.js; gradeListItems holds the same items after
	 * createDatabase sets their service IDs.
	 */
	private ArrayList<GradeItems> gradeItemList;
	ArrayList<GradeItems> gradeListItems;
	private ArrayList<DistrictItem> districtList;
	WebViewFragment ebFragment;
	/**
	 * Maps each TOC CMSItemID to its ItemID; built in getTOCInfo and read by createDatabase.
	 */
	protected HashMap<String, String> TOCMap;
	private BroadcastReceiver networkReceiver;
	private IntentFilter intentFilter;

	/**
	 * isOnline changes only in onNetworkStateChanges and stays false until the first callback; the
	 * other two flags are copied into stateObject so progress overlays can be restored.
	 */
	private boolean isOnline,isDownloading = false, isExtracting = false;
	private ILITWebview easyBridgewebView;
	/**
	 * Index of the picked chooser row; -1 means nothing is picked yet.
	 */
	int selectedRowPosition;

	/**
	 * Holds the downloading and extracting flags. onRetainCustomNonConfigurationInstance returns
	 * it, and onCreate reads it when it is already set.
	 */
	StateObject stateObject;

	/**
	 * Label shown in progress text. DownloadTask sets it to the target file name and UnzipTask
	 * sets it to the zip path.
	 */
	private String whichZip = "appZip";
	/**
	 * Queue item currently being fetched or unpacked; UnzipTask reads its track, and TaskHandler
	 * reads its filename.
	 */
	private DownloadItem downloaditem;
	/**
	 * Background items (audio, video) taken out of urlQueue during the foreground pass; they are
	 * pushed back and saved to disk once the foreground items are done.
	 */
	QueueDS<DownloadItem> qback=new QueueDS<DownloadItem>();

	private int track=-1;
	int image = 0;
	/**
	 * Lets the Go key on either text field start a login and lock the form, as the login button
	 * does.
	 */
	private OnEditorActionListener editorListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (EditorInfo.IME_ACTION_GO == actionId) {
				login_pearson();
				enableLoginInterface(false);
			}
			// Returning false leaves the event to the default editor handling as well.
			return false;
		}

	};
	@Override
	public void onLowMemory() {
		// Requests garbage collection before passing the low-memory signal to the superclass.
		System.gc();
		Runtime.getRuntime().gc();
		super.onLowMemory();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this activity is not the root of its task it finishes at once, so a second launch
		// does not put another login screen over a running task.
		if (!isTaskRoot()) {
			finish();
		} else {
			// Drops any download queue left on myApp from an earlier pass so a new login starts
			// with no pending items.
			if(myApp.urlQueue != null){
				myApp.urlQueue.clear();
			}
			loginView = new ILITLoginView(this);
			setContentView(loginView);
			// Handlers are created only if missing, so each keeps one WeakReference to this
			// instance.
			if (downloadAppHandler == null) {
				downloadAppHandler = new DownloadAppHandler(this);
			}
			if (taskHandler == null) {
				taskHandler = new TaskHandler(this);
			}
			if (loginHandler == null) {
				loginHandler = new LoginHandler(this);
			}
			if(loginHandlerSAML == null){
				loginHandlerSAML = new LoginHandlerSAML(this);
			}
			
			overridePendingTransition(R.anim.fadein_anim, R.anim.fadeout_anim);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Screen size is stored globally in appConstants for later screens.
			myApp.appConstants.SCREEN_HEIGHT = displaymetrics.heightPixels;
			myApp.appConstants.SCREEN_WIDTH = displaymetrics.widthPixels;
			versiontxt = (TextView) loginView.findViewById(R.id.versiontxt);
			userNameEditText = (EditText) loginView
					.findViewById(R.id.userNameEditTextId);
			passwordEditText = (EditText) loginView
					.findViewById(R.id.passwordEditTextId);
			versiontxt.setText("Ver. " + myApp.version);
			downloadprogress = (TextView) loginView
					.findViewById(R.id.downloadprogress);
			downloadprogress.setText("");
			prg_lay = (FrameLayout) loginView.findViewById(R.id.prg_lay);
			prg_lay.setVisibility(View.GONE);
			prg_lay1 = (FrameLayout) loginView.findViewById(R.id.prg_lay1);
			prg_lay1.setVisibility(View.GONE);
			infoButtonView = (ImageView) loginView.findViewById(R.id.infoId);
			easyBridgeButton = (Button) loginView.findViewById(R.id.easyBridgeButtonId);
			easyBridgeContainer = (FrameLayout) loginView.findViewById(R.id.easyBridgeContainer);
			easyBridgeButton.setOnClickListener(this);

			// Restores the progress overlays that match the retained flags; with no retained
			// object a fresh one starts with both flags cleared.
			if (stateObject != null) {
				if (stateObject.isDownloading()) {
					prg_lay1.setVisibility(View.VISIBLE);
				}
				if (stateObject.isExtracting()) {
					prg_lay.setVisibility(View.VISIBLE);
				}
			} else {
				stateObject = new StateObject();
			}

			passwordEditText.setOnEditorActionListener(editorListener);
			userNameEditText.setOnEditorActionListener(editorListener);
			loginButton = (Button) loginView.findViewById(R.id.loginButtonId);
			loginButton.setOnClickListener(this);
			loginButton.setText(R.string.login_text);
			userNameEditText.setText("");
			passwordEditText.setText("");

			// Content root is <external storage>/Android/data/<package>/iLit_Student. Every
			// downloaded zip, extracted folder and temporary app folder is resolved against this
			// path, so it is created here if absent.
			locs = Environment.getExternalStorageDirectory().getAbsolutePath();
			locs = locs + "/Android/data/" + getPackageName() + "/iLit_Student";
			myApp.appConstants.location = locs;
			File f = new File(myApp.appConstants.location);
			if (!f.exists() && !f.isDirectory()) {
				f.mkdirs();
			}
			/* CREATE AUTOCOMPLETEE VIEW TO ENTER DISTRICT */
			autoCompleteText = new CustomAutoCompleteView(this);
			FrameLayout container = (FrameLayout) loginView
					.findViewById(R.id.autoLayoutContainerId);
			container.addView(autoCompleteText);
			infoButtonView.setOnClickListener(this);
			createInfoPopupView();

			clschooser = (FrameLayout) findViewById(R.id.clschooser);
			clschooser.setVisibility(View.GONE);
			// The empty listener makes the chooser overlay clickable, so taps on it are consumed
			// and do not reach the login form underneath.
			clschooser.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			// Each layout pass with the chooser visible hides the soft keyboard of the focused
			// view, so the class list is not covered by the keyboard.
			final ViewTreeObserver vto = clschooser.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (clschooser.getVisibility() == View.VISIBLE) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						View v = getCurrentFocus();
						if (v != null) {
							inputManager.hideSoftInputFromWindow(
									v.getWindowToken(),
									InputMethodManager.HIDE_IMPLICIT_ONLY);
						}

					}
				}
			});
			// Used by clearContentFromDevice just before the student activity is launched.
			cacheManager = ContentCacheManager.getInstance(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back exits the whole process unless the class chooser is showing; in that case back does
		// nothing, because the superclass is never called.
		if (clschooser.getVisibility() != View.VISIBLE) {
			System.exit(0);
		}

	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed only when it is showing, and the network receiver is
		// unregistered; exceptions from unregistering are printed and destruction carries on.
		if (infoPopupView != null && infoPopupView.getPopUpStatus()) {
			infoPopupView.dismisWindow();
		}

		try {
			if (networkReceiver != null)
				unregisterReceiver(networkReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Inflates the popover layout once; onClick shows it beside the info button and
	 * onLoginViewResize dismisses it.
	 */
	private void createInfoPopupView() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View infoContentView = inflater.inflate(
				R.layout.custom_popover_layout, null);

		infoPopupView = new ILITPopupView(this, infoContentView,
				520,
				330, -1);

	}

	/**
	 * Selects the district whose ID matches the saved DISTRICT_ID preference, ignoring case; if
	 * several entries match, the last one stays selected.
	 */
	private void setPreviousSelectedDistrict() {
		for (int i = 0; i < districtList.size(); i++) {
			if (districtList.get(i).getDistrictID()
					.equalsIgnoreCase(ILITUtility.ReadPrference(myApp,"DISTRICT_ID")))
				autoCompleteText.setSelectedEntry(districtList.get(i));
		}
	}

	/**
	 * Needs a network connection, and without one it shows a retry alert whose Yes button calls
	 * this method again. On a valid reply the token and expiry are saved to preferences, and the
	 * district entries are then filled from the list in memory or fetched with GetDistrictList.
	 */
	private void getServiceToken() {
		if (!ILITUtility.checkNetwork(this)) {
			showAlert(
					getResources().getString(R.string.alert_msg_district_not_found),
					ILITCustomDialogError.ALERT_RETRY);
		} else {

			CallWebAPI callwp = new CallWebAPI(myApp);
			callwp.GetServiceTokenID(this, myApp.appType, myApp.version, "1234",
					myApp.token.TokenID, new DoWork() {

						@Override
						public void PostdoWork(Object obj) {
							Object ginfo = GetTokenIDParse((String) obj);
							if (ginfo != null) {
								myApp.token.setMe((TokenClass) ginfo);
								ILITUtility.SavePrference(ILITLoginActivity.this,
										"TokenID", myApp.token.TokenID);
								ILITUtility.SavePrference(ILITLoginActivity.this,
										"ExpiryDate", myApp.token.ExpiryDate);
								if (districtList != null && districtList.size()  > 0) {
									populateDistrictAutoTextEntries();
								} else {
									GetDistrictList();
								}
							} else {
								// The token is cleared, not dropped, so a retry can still read it.
								myApp.token = new TokenClass(myApp);
							}
						}
					});

		}
	}
	/**
	 * Returns a parsed TokenClass only for Status 200; for any other status or malformed JSON it
	 * prints the error and returns null, which the caller treats as failure.
	 */
	private Object GetTokenIDParse(String response) {
		TokenClass token = null;

		try {
			JSONObject jsonObj = new JSONObject(response);

			if (jsonObj.getInt("Status") == 200) {
				token = new TokenClass(myApp);
				token.parseJson(jsonObj.getJSONObject("Content"));
			} else {
				throw new Exception(jsonObj.getJSONObject("Error").getString(
						"ErrorUserDescription"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Shows prg_lay1 while loading. On Status 200 the raw reply is stored in the database under
	 * key "1" for GetDistrictListForOfflineMode before being parsed; other statuses and parse
	 * errors leave districtList unchanged.
	 */
	private void GetDistrictList() {
		if (!ILITUtility.checkNetwork(this)) {
			showAlert(
					getResources().getString(R.string.alert_msg_district_not_found),
					ILITCustomDialogError.ALERT_RETRY);
		} else {
			prg_lay1.setVisibility(View.VISIBLE);
			CallWebAPI callWebAPI = new CallWebAPI(myApp);
			callWebAPI.GetDistrictList(this, new DoWork() {

				@Override
				public void PostdoWork(Object obj) {
					prg_lay1.setVisibility(View.GONE);
					try {
						String response = (String) obj;
						ILITUtility.log(TAG, "GetDistrictList Response : "+response);

						JSONObject responseObj = new JSONObject(obj.toString());
						if (responseObj.getInt("Status") == 200) {
							DBHelper.getInstance(myApp,getApplicationContext()).insertorupdateOfflineServiceData("1","","GetDistrictList", response);
							
							districtList = new ArrayList<DistrictItem>();
							DistrictList dList = new DistrictList();
							dList.parseJson(responseObj);
							districtList = dList.Content;
							populateDistrictAutoTextEntries();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Reads the district reply cached by GetDistrictList; a missing or empty cache leaves
	 * districtList and the entries unchanged.
	 */
	private void GetDistrictListForOfflineMode(){
		
		String response = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("GetDistrictList", "1");
			ILITUtility.log(TAG, "GetDistrictList For Offline Response : "+response);
		if(response != null && !response.equalsIgnoreCase("")){
			try {

				JSONObject responseObj = new JSONObject(response);
					districtList = new ArrayList<DistrictItem>();
					DistrictList dList = new DistrictList();
					dList.parseJson(responseObj);
					districtList = dList.Content;
					populateDistrictAutoTextEntries();
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Called after every district load, online or offline, so the previously used district is
	 * selected again.
	 */
	private void populateDistrictAutoTextEntries() {
		autoCompleteText.setEntries(districtList);
		setPreviousSelectedDistrict();
	}

	// GRADE TOC INFO....
	private void getTOCInfo(final PostTOCCall ptc) {
		CallWebAPI callWebAPI = new CallWebAPI(myApp);
		callWebAPI.GetTOCItems(this, new DoWork() {

			@Override
			public void PostdoWork(Object obj) {
				boolean status = true;
				ILITUtility.log(TAG, "GetServiceToken Response : "+obj.toString());
				JSONObject jsonObj;

				try {
					jsonObj = new JSONObject(obj.toString());
					if (jsonObj.getInt("Status") == 200) {
						JSONArray arrayOfTOC = jsonObj.getJSONArray("Content");
						if (arrayOfTOC != null && arrayOfTOC.length() != 0) {
							TOCMap = new HashMap<String, String>(
									arrayOfTOC.length());
							for (int i = 0; i < arrayOfTOC.length(); i++) {
								try {
									JSONObject item = arrayOfTOC
											.getJSONObject(i);
									// A malformed TOC entry is skipped and the remaining entries
									// are still mapped.
									TOCMap.put(item.getString("CMSItemID"),
											item.getString("ItemID"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							createDatabase();

						} else
							throw new Exception("List Empty");
					} else {
						status = false;
						throw new Exception(jsonObj.getJSONObject("Error")
								.getString("ErrorUserDescription"));
					}
				} catch (Exception e) {
					status = false;
					showAlert(
							getResources().getString(
									R.string.alert_msg_appzip_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				} finally {
					ptc.onPostToc(status);
				}

			}
		}, myApp.appConstants.selectedClass.getClassID(),
				myApp.appConstants.lmgperson.getUserID(),
				myApp.appConstants.selectedClass
						.getProductGradeID());

	}

	/*DIALOG TO SHOW ALERTS*/
	public void showAlert(String msg, final int type) {

		// One dialog is created and then reused, so the listener is built only once. The listener
		// reads the type passed to each callback rather than the type of the first call.
		if (alertDialog == null) {
			alertDialog = new ILITCustomDialogError(this,
					R.style.CustomDialogWhiteError,
					new ILITCustomDialogErrorListener() {

						@Override
						public void OnAlertYesButtonClicked(int type) {
							if (alertDialog != null) {
								alertDialog.dismiss();
							}
							// Yes on a retry alert requests the service token again, which then
							// reloads the districts.
							if (type == ILITCustomDialogError.ALERT_RETRY) {
								getServiceToken();
							}
						}

						@Override
						public void OnAlertOkButtonClicked(int type) {
							alertDialog.dismiss();
							// OK re-enables the login form unless the class chooser is open, and
							// it hides both overlays in every case.
							if(clschooser != null && clschooser.getVisibility() == View.VISIBLE){
								enableLoginInterface(false);
							}else{
								enableLoginInterface(true);
							}
							prg_lay.setVisibility(View.GONE);
							prg_lay1.setVisibility(View.GONE);

						}

						@Override
						public void OnAlertCancelButtonClicked(int type) {
							if (alertDialog != null) {
								alertDialog.dismiss();
							}

						}
					});
		}
		alertDialog.setDialogText(getString(R.string.alert_msg_title), msg,
				type);
		alertDialog.show();

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * Copies the current flags into stateObject and hands it over the configuration change, so the
	 * next instance can show the same overlays.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		stateObject.setDownloading(isDownloading);
		stateObject.setExtracting(isExtracting);
		return stateObject;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infoId:
			int[] cordinate = { 0, 0 };
			infoButtonView.getLocationInWindow(cordinate);
			// The popup is placed at fixed offsets from the info button's position in the window.
			infoPopupView.showPopup(infoButtonView, cordinate[0] + 68,
					cordinate[1] + 10);
			break;

		case R.id.loginButtonId:
			// The form is locked before the login starts; each failure path shows an alert whose
			// OK button unlocks it again.
			enableLoginInterface(false);
			login_pearson();
			break;
		case R.id.easyBridgeButtonId:
			
			// When the last successful login was an EasyBridge one and the device is offline,
			// login uses the cached ValidateLoginForStudent reply with no credential check.
			// Otherwise the EasyBridge web fragment is opened.
			if(ILITUtility.ReadPrference(myApp, "ISEASYBRIDGE").equalsIgnoreCase("true") && !isOnline){
				String validateLoginServiceData = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("ValidateLoginForStudent", "2");
				
				myApp.isOfflineMode = true;
				myApp.token = TokenClass.GetDbVale(myApp);
				myApp.appConstants.lmgperson = new ILITPerson();
				
				ILITUtility.log("LOGIN", validateLoginServiceData);
				myApp.appConstants.lmgperson.parseME(validateLoginServiceData);
				
				selectClass();
				
			}else{
				myApp.isOfflineMode = false;
				
				easyBridgeContainer.setVisibility(View.VISIBLE);
				// The fragment instance is reused between openings; closeEasyBridgeFragment
				// removes it again.
				if (ebFragment == null) {
					ebFragment = new WebViewFragment();
				}
				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(R.id.easyBridgeContainer, ebFragment);
				ft.commit();
			}			
			break;

		default:
			break;
		}

	}

	/**
	 * Requires a selected district, then builds the name sent to the server. Examples with suffix
	 * "abc": "jdoe" becomes "jdoe@abc", "jdoe@ABC" stays as it is because the comparison ignores
	 * case, and "jdoe@xyz" becomes "jdoe@xyz@abc". A suffix that is null, blank or the text "null"
	 * leaves the name unchanged.
	 */
	private void login_pearson() {

		/*Initializing variables*/
		userName = userNameEditText.getText().toString().trim();
		password = passwordEditText.getText().toString().trim();
		DistrictItem selectedDistrict = autoCompleteText.getSelectEntry();
		if (selectedDistrict == null) {
			showAlert(
					getString(R.string.alert_msg_no_district_selected),
					ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
		} else {
			
			Log.i(TAG, "suffix : " + selectedDistrict.getDistSuffix()
					+ "id: " + selectedDistrict.getDistrictID());
			
			districtSuffix = selectedDistrict.getDistSuffix();
			myApp.appConstants.districtID = selectedDistrict.getDistrictID();
			myApp.appConstants.districtSuffix = selectedDistrict.getDistSuffix();
			ArrayList<String> userNameSplitList = new ArrayList<String>(
					Arrays.asList(userName.split("@", -1)));
			String userNameWithSuffix = "";
			if (userNameSplitList.size() > 1 ){
				if(districtSuffix != null && districtSuffix.trim().length() > 0 && !districtSuffix.equalsIgnoreCase("null")){
					if(districtSuffix.equalsIgnoreCase(userNameSplitList.get(userNameSplitList.size()-1))){
						userNameWithSuffix =  userName;	
					}else{
						userNameWithSuffix = userName + "@" + districtSuffix;
					}
				}else{
					userNameWithSuffix =  userName;	
				}
				
			} else {
				if(districtSuffix != null && districtSuffix.trim().length() > 0 && !districtSuffix.equalsIgnoreCase("null")){
					userNameWithSuffix = userName + "@" + districtSuffix;					
				}else{
					userNameWithSuffix =  userName;	
				}
			}
			
			// The cached login reply is read first because the offline branch needs it both for
			// the check and to rebuild the person.
			String validateLoginServiceData = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("ValidateLoginForStudent", "2");
			
			// Online login sends the suffixed name, and the reply reaches loginHandler. The saved
			// USERNAME and the offline check use the name as typed, without the suffix.
			if(isOnline){
				myApp.isOfflineMode = false;
				
				if (checkUserNamePassword(userName, password)) {
					loginstartDateTime = System.currentTimeMillis();
					CallWebAPI mlogin = new CallWebAPI(myApp, loginHandler);
					String appZipVersion = ILITUtility.ReadPrference(myApp, "APP_VERSION");
					mlogin.ValidateLogin(this, myApp.token.TokenID,userNameWithSuffix, password, myApp.version,appZipVersion);
				}
			}else{
				// Offline login needs a cached reply and matching saved username, password hash
				// and district; a missing cache shows the invalid-details alert.
				if(!isOnline && !(validateLoginServiceData == null || validateLoginServiceData.equalsIgnoreCase(""))){
					myApp.isOfflineMode = true;
					
					if(checkUserNamePasswordForOffline(userName, password, selectedDistrict.getDistrictID())){
						myApp.token = TokenClass.GetDbVale(myApp);
						myApp.appConstants.lmgperson = new ILITPerson();
						ILITUtility.log("LOGIN", validateLoginServiceData);
						myApp.appConstants.lmgperson.parseME(validateLoginServiceData);
						selectClass();
					} 
				}else{
					showAlert(
							getString(R.string.alert_msg_enter_valid_details),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				}
			}
		}
	}
	/**
	 * Used for AWS deployments in place of the direct prepairPostGradeTask call. It stores the
	 * ProductGradeItems array, then checks cache availability and prepares the grade content even
	 * when parsing failed; in that case the form is re-enabled first.
	 */
	public void getListOfAvailableCache(){ 
		CallWebAPI callWebAPI = new CallWebAPI(myApp);
		callWebAPI.ListOfAvailableCacheForProductGrades(this, new DoWork() {

			@Override
			public void PostdoWork(Object obj) {
				ILITUtility.log(TAG, "ListOfAvailableCache : " + obj.toString());
				try {
					JSONObject contentObj = new JSONObject(obj.toString()).getJSONObject("Content");
					productGrades = contentObj.getJSONArray("ProductGradeItems");
				} catch (JSONException e) {
					enableLoginInterface(true);
					e.printStackTrace();
				}
				checkContentCacheAvailability();
				prepairPostGradeTask();
			}
		});
	}
	
	/**
	 * A reply without Status repeats the login. A Status 200 reply must belong to a student who
	 * has a class; its raw text is then cached under key "2" for offline login, and the login
	 * type, username and password hash are saved before checkAppZipVersion. Other statuses throw,
	 * so the server's error description appears in the alert.
	 */
	private void onLoginSuccess(Message message, String service) {
		String response = (String) message.obj;
		try {
			JSONObject jobj = new JSONObject(response);
			if (!jobj.has("Status")) {
				login_pearson();
			} else {
				if (jobj.getInt("Status") == 200) {
					
					myApp.appConstants.lmgperson = new ILITPerson();
					myApp.appConstants.lmgperson.parseME(jobj.toString());
					if (myApp.appConstants.lmgperson.isStudnet()) {
						if (myApp.appConstants.lmgperson.hasClass()) {
							/*SAVE SUCCESSFUL ValidateLoginForStudent RESPONSE TO DB*/
							DBHelper.getInstance(myApp,myApp.getApplicationContext()).insertorupdateOfflineServiceData("2","","ValidateLoginForStudent", response);
							
							// For an EasyBridge login the saved username and password are blanked,
							// so a later offline form login with typed details does not match.
							if(service.equalsIgnoreCase("ValidateLoginForStudentSAML")){
								ILITUtility.SavePrference(getApplication(), "ISEASYBRIDGE", "true");
								userName = "";
								password = "";
							}else{
								ILITUtility.SavePrference(getApplication(), "ISEASYBRIDGE", "false");
							}
							
							ILITUtility.SavePrference(getApplication(), "USERNAME", userName);
							// Only a salted hash of the password is kept, for the offline login check.
							String salt = Long.toHexString(new java.security.SecureRandom().nextLong());
							// A new salt is made on each successful login and saved with its hash;
							// Long.toHexString gives at most 16 hex digits.
							ILITUtility.SavePrference(getApplication(), "PASSWORD_SALT", salt);
							ILITUtility.SavePrference(getApplication(), "PASSWORD", ILITUtility.hashPassword(password, salt));
							ILITUtility.log("ILITLoginActivity", "myApp.appConstants.lmgperson.hasClass() : "+myApp.appConstants.lmgperson.hasClass());
							checkAppZipVersion();
						} else {
							showAlert(getString(R.string.alert_msg_noclass_assigned),
									ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
						}
					} else {
						showAlert(getString(R.string.alert_msg_enter_valid_student_id),
								ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					}
				} else {
					throw new Exception(jobj.getJSONObject("Error").getString(
							"ErrorUserDescription"));
				}
			}
		} catch (Exception ex) {
			showAlert(ex.getMessage(), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
		}
		// prg_lay is hidden after every path, including the alert paths.
		prg_lay.setVisibility(View.GONE);
		
	}

	/**
	 * Both fields must be non-empty; otherwise the alert is shown and false is returned.
	 */
	private boolean checkUserNamePassword(String userName, String password) {
		boolean flag = false;
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			flag = true;
		} else {
			flag = false;
			showAlert(getString(R.string.alert_msg_enter_username),
					ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
		}
		return flag;
	}
	
	/**
	 * All three checks must pass: the username ignoring case, the hash of the typed password with
	 * the saved salt against the saved hash, and the district ID. Any mismatch shows the
	 * invalid-details alert.
	 */
	private boolean checkUserNamePasswordForOffline(String userName, String password, String districtId) {
		boolean flag = false;
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			if(userName.equalsIgnoreCase(ILITUtility.ReadPrference(myApp, "USERNAME")) && ILITUtility.hashPassword(password, ILITUtility.ReadPrference(myApp, "PASSWORD_SALT")).equalsIgnoreCase(ILITUtility.ReadPrference(myApp, "PASSWORD")) && districtId.equalsIgnoreCase(ILITUtility.ReadPrference(myApp, "DISTRICT_ID"))){
				flag = true;
			}else{
				flag = false;
				showAlert(getString(R.string.alert_msg_enter_valid_details),
						ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
			}
			
		} else {
			flag = false;
			showAlert(getString(R.string.alert_msg_enter_username),
					ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
		}
		return flag;
	}
	
	/**
	 * On a parsed reply the raw text is cached under the class ID, which AfterSelectClass reads
	 * offline, and the content paths are derived from the product code. For product code "P" these
	 * are "content/P/curriculum", "content/P/library" and "content/P/library/media/". Non-AWS
	 * setups take their content base URL from the grade info and go straight to
	 * prepairPostGradeTask.
	 */
	public void getGradeInfoInDetail() {
		CallWebAPI callWebAPI = new CallWebAPI(myApp);
		callWebAPI.GetGradeInfoInDetail(this, myApp.token.TokenID,
				myApp.appConstants.lmgperson.getUserID(),
				myApp.appConstants.selectedClass.getClassID(),
				myApp.appConstants.selectedClass
						.getProductGradeID(), new DoWork() {

					@Override
					public void PostdoWork(Object obj) {
						GradeInfoDetails ginfo = GetGradeInfoInDetailParser((String) obj);
						if (ginfo != null) {
							DBHelper.getInstance(myApp,getApplicationContext()).insertorupdateOfflineServiceData(myApp.appConstants.selectedClass.getClassID(),"","GetGradeInfoInDetail", obj.toString());
							myApp.appConstants.gradeinfo = ginfo;
							myApp.appConstants.productAssignmentFolderPath = "content/"
									+ myApp.appConstants.selectedClass
											.getProductCode() + "/curriculum";
							myApp.appConstants.productLibraryFolderPath = "content/"
									+ myApp.appConstants.selectedClass
											.getProductCode() + "/library";
							myApp.appConstants.ContentLibDirMedia = myApp.appConstants.productLibraryFolderPath
									+ "/media/";
							if(!myApp.appConstants.isAws()) {
								myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
								currentDeploymentOption = "A";
								prepairPostGradeTask();
							} else {
								getListOfAvailableCache();
							}

						} else {
							showAlert(
									getResources().getString(
											R.string.alert_msg_no_gradeinfo),
									ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);

						}
					}
				});

	}
	/**
	 * Shared by the online and offline paths. Any non-200 status or JSON error gives null, and
	 * ProductGradeID is taken from the selected class rather than from the reply.
	 */
	private GradeInfoDetails GetGradeInfoInDetailParser(String response) {
		GradeInfoDetails data = null;

		try {
			JSONObject jsonObj = new JSONObject(response);
			if (jsonObj.getInt("Status") == 200) {
				if (jsonObj != null) {
					data = new GradeInfoDetails();
					JSONObject SingleObj = jsonObj.getJSONObject("Content");
					data.parseJson(SingleObj);
					data.ProductGradeID = myApp.appConstants.selectedClass
							.getProductGradeID();
				}

			} else {
				throw new Exception(jsonObj.getJSONObject("Error").getString(
						"ErrorUserDescription"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Content that is present at the current revision launches the student activity, after adding
	 * a cache-status row if the class has none. Content present at an older revision is deleted on
	 * a worker thread before a new download list is built. Missing content is downloaded.
	 */
	protected void prepairPostGradeTask() {
		track = 1;
		if (isContentExists()) {
			if (isRevisionExists()) {
				// start student activity... content is up-to-date
				DBHelper dbHelper = DBHelper.getInstance(myApp,myApp.getApplicationContext());
				JSONObject classCacheStatus = dbHelper.getClassRevisonAndCacheTimeStamp(myApp.appConstants.selectedClass.getClassID());
				if(classCacheStatus == null || !classCacheStatus.has("ClassRevisionNO")){
					dbHelper.insertIntoCacheStatusWithGradeVersion(myApp.appConstants.selectedClass.getClassID(),
							myApp.appConstants.gradeinfo.ProductGradeID,
							myApp.appConstants.gradeinfo.RevisionNumber,
							myApp.appConstants.selectedClass.getClassrevisionnumber());
				}
				StartStudentAcivity();
			} else {
				// Delete and downlaod the data
				new Thread(new Runnable() {

					@Override
					public void run() {
						deleteGradeInfo();
						createDownlaodList();
					}
				}).start();
			}
		} else {
			// downlaod it
			createDownlaodList();
		}
		// prg_lay1 is hidden at once, even while the deletion thread is still running.
		prg_lay1.setVisibility(View.GONE);
	}

	/**
	 * Removes the grade's database rows and its folder <location>/<curriculum path>/<GradeCode>,
	 * so isContentExists reports false afterwards; errors are printed and ignored.
	 */
	private void deleteGradeInfo() {
		DBHelper dbHelper = DBHelper.getInstance(myApp,getApplicationContext());
		try {
			dbHelper.deleteGradeInfo(myApp.appConstants.gradeinfo.GradeCode);
			File f = new File(myApp.appConstants.location
					+ "/"
					+ myApp.appConstants.productAssignmentFolderPath
					+ "/"
					+ myApp.appConstants.gradeinfo.GradeCode);
			if (f.exists() && f.isDirectory()) {
				ILITUtility.DeleteRecursive(f.getAbsoluteFile());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * grade_items.js is a script assignment, so the "var objGradeItemsData =" prefix is stripped
	 * to leave a JSON object whose "item" array is parsed. On a JSON error the list keeps the
	 * items added so far, and it can be empty. getTOCInfo runs after this and its createDatabase
	 * step reads the list.
	 */
	private void parseGradeItemJSON() {
		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode
				+ "/grade_items.js";
		String jsonContent = ILITUtility.getFileContent(filePath);
		jsonContent = jsonContent.replace("var objGradeItemsData =", "");
		gradeItemList = new ArrayList<GradeItems>();
		JSONObject jsonobject = null;
		JSONArray items = null;
		try {
			jsonobject = new JSONObject(jsonContent);
			items = jsonobject.getJSONArray("item");
			int len = items.length();
			for (int i = 0; i < len; i++) {
				if (items.getJSONObject(i) != null) {
					gradeItemList.add(ILITMessagePackets.getGradeItemObject(
							myApp, items.getJSONObject(i)));
				}
			}
			ILITUtility.log(TAG, "parseGradeItemJSON : "+gradeItemList.size());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Gives each grade item its service item ID from TOCMap, using the item's ID as the key; IDs
	 * missing from the map set null. All items are then inserted in one call.
	 */
	private void createDatabase() {
		DBHelper dbHelper = DBHelper.getInstance(myApp,getApplicationContext());
		gradeListItems = null;
		gradeListItems = new ArrayList<GradeItems>();
		try {
			for (int i = 0; i < gradeItemList.size(); i++) {
				gradeItemList.get(i).setServiceitemid(
						TOCMap.get(gradeItemList.get(i).getItemID()));
				gradeListItems.add(gradeItemList.get(i));
			}
			dbHelper.insertGradeItemValues(gradeListItems);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Content counts as present only when the database knows the grade code and its folder exists;
	 * any exception counts as absent.
	 */
	private boolean isContentExists() {
		boolean isExists = false;
		try {
			DBHelper dbHelper = DBHelper.getInstance(myApp,getApplicationContext());
			String contentPath = myApp.appConstants.location + "/"
					+ myApp.appConstants.productAssignmentFolderPath + "/"
					+ myApp.appConstants.gradeinfo.GradeCode;
			File f = new File(contentPath);
			if (dbHelper.isGradeExists(myApp.appConstants.gradeinfo.GradeCode)
					&& f.isDirectory() && f.exists())
				isExists = true;

		} catch (Exception ex) {
			isExists = false;
		}
		return isExists;
	}

	/**
	 * Compares the grade info revision with the revision stored for the product grade, ignoring
	 * case; a different or missing stored value means the content is stale.
	 */
	private boolean isRevisionExists() {
		ILITUtility.log(TAG, "RevisionNumber : " + "" + myApp.appConstants.gradeinfo.RevisionNumber);
		
		DBHelper dbHelper = DBHelper.getInstance(myApp, myApp.getApplicationContext());
		String gradeRevision = dbHelper.getGradeRevision(myApp.appConstants.gradeinfo.ProductGradeID);
		if(myApp.appConstants.gradeinfo.RevisionNumber.equalsIgnoreCase(gradeRevision) ){
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * Enables or disables every login control together; while disabled, the button shows the
	 * logging-in text and prg_lay stays visible.
	 */
	private void enableLoginInterface(boolean enable) {
		prg_lay.setVisibility(View.VISIBLE);
		loginButton.setEnabled(enable);
		userNameEditText.setEnabled(enable);
		passwordEditText.setEnabled(enable);
		autoCompleteText.setStatus(enable);
		infoButtonView.setEnabled(enable);
		easyBridgeButton.setEnabled(enable);
		
		if (enable) {
			loginButton.setText(R.string.login_text);
			prg_lay.setVisibility(View.GONE);
		} else {
			loginButton.setText(R.string.user_login_msg);
			prg_lay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds urlQueue on the UI thread. JSON, image, library JSON and each comma-separated
	 * library image URL are queued as foreground items, and audio and video as background items.
	 * Blank URLs are skipped, so "a.zip,,b.zip" adds two library image items. An exception while
	 * splitting skips only the library images.
	 */
	private void createDownlaodList() {
		runOnUiThread(new Runnable() {

			public void run() {
				myApp.urlQueue = new QueueDS<DownloadItem>();
				boolean isBackground=false;
				if (myApp.appConstants.gradeinfo.JsonZipURL.trim().length() > 0) {
					myApp.urlQueue
							.push(new DownloadItem(myApp.appConstants.gradeinfo.JsonZipURL,
									CommonResponseCode.JSONZipURL, "json.zip",isBackground));
				}
				if (myApp.appConstants.gradeinfo.ImageZipURL.trim().length() > 0) {
					myApp.urlQueue
							.push(new DownloadItem(myApp.appConstants.gradeinfo.ImageZipURL,
									CommonResponseCode.ImageZipURL, "image.zip",isBackground));
				}
				if (myApp.appConstants.gradeinfo.LibraryJsonZipURL.trim().length() > 0) {
					myApp.urlQueue
							.push(new DownloadItem(myApp.appConstants.gradeinfo.LibraryJsonZipURL,
									CommonResponseCode.LibraryJSONZipURL, "json.zip",isBackground));
				}
				try{
					String[] libImages = myApp.appConstants.gradeinfo.LibraryImageZipURL.split(",");
					for(String str: libImages){
						if (str.trim().length() > 0) {
							myApp.urlQueue.push(new DownloadItem(str,
											CommonResponseCode.LibraryImageZipURL, "image.zip",isBackground));
						}
					}
					
				}catch(Exception ex){
				
				}
				isBackground=true;
				if (myApp.appConstants.gradeinfo.AudioZipURL.trim().length() > 0) {
					myApp.urlQueue
							.push(new DownloadItem(myApp.appConstants.gradeinfo.AudioZipURL,
									CommonResponseCode.AudioZipURL, "audio.zip",isBackground));
				}
				if (myApp.appConstants.gradeinfo.VideoZipURL.trim().length() > 0) {
					myApp.urlQueue
							.push(new DownloadItem(myApp.appConstants.gradeinfo.VideoZipURL,
									CommonResponseCode.VideoZipURL, "video.zip",isBackground));
				}
				download_st = System.currentTimeMillis();
				startDownloadContent();
			}
		});

	}

	/**
	 * Called once after the queue is built and again after each unzip. With the queue empty, the
	 * parked background items go back into urlQueue, are saved to disk, the download is logged,
	 * the cache-status revision is written and the student activity starts. Otherwise the next
	 * item is taken: background items are parked in qback and the method calls itself, and
	 * foreground items start a DownloadTask.
	 */
	public void startDownloadContent() {
		downloaditem = null;
		if(stateObject==null){
			stateObject=new StateObject();
		}

		if (myApp.urlQueue.size() == 0) {
			// For class "C1" and product "P" the queue file is "BKGDownlaodQC1_P.png".
			qpath="BKGDownlaodQ"+myApp.appConstants.selectedClass.getClassID()+"_"+myApp.appConstants.selectedClass.getProductCode()+".png";
			while(qback.size()>0){
				myApp.urlQueue.push(qback.pop());
			}
			try {
				myApp.urlQueue.SaveToDisk(this,qpath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.FGDownload, "",  myApp.appConstants.downURLFirstTime, download_st, System.currentTimeMillis(),LOGType.SYSTEM);
			ILITUtility.log("Download First Time URL", myApp.appConstants.downURLFirstTime);
			// Cleared after logging so the next pass collects only its own URLs.
			myApp.appConstants.downURLFirstTime="";
			// Updates the existing cache-status row, or inserts one with the class and grade
			// revisions.
			if(DBHelper.getInstance(myApp,getApplicationContext()).hasRecordInCacheStatus(myApp.appConstants.selectedClass.getClassID())){
				DBHelper.getInstance(myApp,getApplicationContext()).updateCacheStatusWithGradeRevision(myApp.appConstants.gradeinfo.RevisionNumber);
			}else{
				DBHelper.getInstance(myApp,getApplicationContext()).insertGradeRevisionInCacheStatus(myApp.appConstants.selectedClass.getClassID(),
						myApp.appConstants.gradeinfo.ProductGradeID,
						myApp.appConstants.gradeinfo.RevisionNumber,
						myApp.appConstants.selectedClass.getClassrevisionnumber());
			}
			StartStudentAcivity();
			qback.clear();
		} else {
			downloaditem = myApp.urlQueue.pop();
			if(downloaditem.isBackground){
				qback.push(downloaditem);
				startDownloadContent();
			}else{
				new DownloadTask().execute(downloaditem.url, downloaditem.filename,
						downloaditem.displayName);
			}
		}
	}

	/**
	 * Cache cleanup and launch run in an AsyncTask, so the cleanup stays off the UI thread.
	 */
	private void StartStudentAcivity() {
		new ClearCacheAndLaunchActivity().execute();
	}

	

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	/**
	 * Sends an app-view hit whose four custom dimensions are the district, class name, user's full
	 * name and role.
	 */
	private void setCustomGA(){
		ILITStudentApplication.getGATracker().send(MapBuilder.createAppView()
				.set("&cd", "DEFAULT")
				.set(Fields.customDimension(1), myApp.appConstants.lmgperson.getDistrictID())
				.set(Fields.customDimension(2), myApp.appConstants.selectedClass.getClassName())
				.set(Fields.customDimension(3), myApp.appConstants.lmgperson.getUserFullName())
				.set(Fields.customDimension(4), myApp.appConstants.lmgperson
						.getUserRole())
				.build());	
	}	
	@Override
	protected void onStop() {
		// Dialogs are dismissed and the progress flags saved whenever the screen stops.
		if (progressDialog != null)
			progressDialog.dismiss();

		if (stateObject != null) {
			stateObject.setDownloading(isDownloading);
			stateObject.setExtracting(isExtracting);
		}
		super.onStop();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}

	}

	@Override
	protected void onResume() {
		// With the form enabled, the password is always cleared, but the username only when
		// online, so the saved name stays filled in offline.
		if (loginButton.isEnabled()) {
			if (isOnline) userNameEditText.setText("");
			passwordEditText.setText("");
			userNameEditText.requestFocus();
		}
		if (initialList == null) {
			initialList = new ArrayList<ILITClassInfo>();
		}
		
		try {
			// The receiver is registered once and reports connectivity through
			// onNetworkStateChanges, which is what first sets isOnline and loads the token or
			// cached districts.
			if (networkReceiver == null) {
				intentFilter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				networkReceiver = new NetworkReceiver(this, this);
				registerReceiver(networkReceiver, intentFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	public void updateDownloadProgress(String value) {
		downloadprogress.setText("Downloading App.zip " + value);
	}

	/**
	 * Downloads the app zip to <location>/tmp/ when the server revision is higher. For example, a
	 * saved "5" against server 7 downloads, and an empty saved value downloads whenever the server
	 * revision is above 0. Otherwise, as with saved "7" against 7, class selection starts at once.
	 * After a download, selection waits until extraction and the folder move finish.
	 */
	private void checkAppZipVersion() {
		String appRevision = ILITUtility.ReadPrference(myApp, "APP_VERSION");
		if(!appRevision.equalsIgnoreCase("") && Integer.parseInt(appRevision) < myApp.appConstants.lmgperson.getAppZipRevisionNo()){
			appZipStartTime=System.currentTimeMillis();
			ILITAppZipManager.getInstance(downloadAppHandler,this).downloadAppZip( myApp.appConstants.lmgperson.getAppZipUrl(), myApp.appConstants.location + "/tmp/");	
		}else if(appRevision.equalsIgnoreCase("")  && (myApp.appConstants.lmgperson.getAppZipRevisionNo() > 0)){
			appZipStartTime=System.currentTimeMillis();
			ILITAppZipManager.getInstance(downloadAppHandler,this).downloadAppZip( myApp.appConstants.lmgperson.getAppZipUrl(), myApp.appConstants.location + "/tmp/");	
		}else {
			selectClass();
		}
	
	}

	private void selectClass(){
		ILITUtility.log(TAG, "selectClass: ");
		initialList = null;
		
		prg_lay.setVisibility(View.VISIBLE);
		// More than one class opens the chooser with no class selected; otherwise the first class
		// is taken without asking.
		if (myApp.appConstants.lmgperson.getClassInfo().size() > 1 ) {
			myApp.appConstants.selectedClass = null;
			showClassListPopUp(myApp.appConstants.lmgperson.getClassInfo());
		} else {
			myApp.appConstants.selectedClass = myApp.appConstants.lmgperson
					.getClassInfo().get(0);
			myApp.appConstants.PRODUCT_CODE = myApp.appConstants.selectedClass.getProductCode();
			AfterSelectClass();
		}
	}
	
	/**
	 * Offline, the grade info must come from the reply cached under the class ID, and the content
	 * must already be on disk, because nothing can be downloaded. Online, it sends analytics,
	 * resets data when the user has changed, checks the class cache period, logs the login and
	 * then fetches grade info.
	 */
	private void AfterSelectClass() {
		
		if(myApp.isOfflineMode){
			String response = DBHelper.getInstance(myApp, getApplicationContext()).getServiceResponseForService("GetGradeInfoInDetail", myApp.appConstants.selectedClass.getClassID());
			
			if(response == null || response.equalsIgnoreCase("")){
				showAlert(
						getResources().getString(
								R.string.alert_msg_enter_valid_class),
						ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);				
			}else{
				ILITUtility.log("GetGradeInfoInDetail", response);
				GradeInfoDetails ginfo = GetGradeInfoInDetailParser(response);
				if (ginfo != null) {
					myApp.appConstants.gradeinfo = ginfo;
					myApp.appConstants.productAssignmentFolderPath = "content/"
							+ myApp.appConstants.selectedClass
									.getProductCode() + "/curriculum";
					myApp.appConstants.productLibraryFolderPath = "content/"
							+ myApp.appConstants.selectedClass
									.getProductCode() + "/library";
					myApp.appConstants.ContentLibDirMedia = myApp.appConstants.productLibraryFolderPath
							+ "/media/";
					if (!myApp.appConstants.isAws()) {
						myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
						currentDeploymentOption = "A";
					}
					
					if(!isContentExists()){
						showAlert(
								getString(R.string.alert_msg_enter_valid_class),
								ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);		
					}else{
						clschooser.setVisibility(View.GONE);
						StartStudentAcivity();
					}
				}
			}
		}else{
			clschooser.setVisibility(View.GONE);
			
			/*GA CUSTOM DIMENSION CHECK PART*/
			setCustomGA();			
			/*GA EVENT TRACKING PART*/
			String eventLabel = "";
			
			eventLabel = "NativeAppVersion:"+myApp.version+","+"NativeAppType:Android"+","+
							"AppZipVersion:"+myApp.appConstants.lmgperson.getAppZipRevisionNo()+","+
							"ProductType:"+"LearniLit"+","+
							"UserID:"+myApp.appConstants.lmgperson.getUserID()+","+
							"RumbaUserID:"+myApp.appConstants.lmgperson.getRumbaUserID();
	
			ILITStudentApplication.getGATracker().send(MapBuilder.createEvent(
					"Login",     // Event category
					"Login",   // Event action
					eventLabel, // Event label
					null)            // Event value
					.build()
			);
			DBHelper dbHelper = DBHelper.getInstance(myApp,getApplicationContext());
			
			/*CLEAR PREVIOUS USER'S USERATTEMPS*/
			if(!myApp.appConstants.lmgperson.getUserID().equalsIgnoreCase(ILITUtility.ReadPrference(myApp, "USERID"))){
				dbHelper.deleteAllUserAttempts();
				dbHelper.removeAllMaxCacheRevisionFromCacheStatus();
				ILITUtility.SavePrference(myApp, "USERID", myApp.appConstants.lmgperson.getUserID());
			}else{
				dbHelper.createUserAttemptsTable();
			}
			
			/*CALCULATE THE NUMBER OF DAYS FOR WITCH SELECTED CLASS CAN BE CACHED.*/
			compareClassCacheRevision();
			
			/*SET LRS EVENT*/
			long endDateTime = System.currentTimeMillis();
			String otherKeys = "AppVersion:"+myApp.version+","+"AppZipVersion:"+myApp.appConstants.lmgperson.getAppZipRevisionNo();
			ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.LOGIN, "", otherKeys, loginstartDateTime, endDateTime, LOGType.LRS);
			
			getGradeInfoInDetail();
		}
		
		
	}
	
	/**
	 * Resets a class's attempts when its stored revision differs or its cache period has expired.
	 * For a 30-day period the duration is 30*24*60*60*1000 = 2,592,000,000 ms, which is more than
	 * an int can hold; the 24L keeps the product in long arithmetic. Parse failures are printed
	 * and leave the data unchanged.
	 */
	private void compareClassCacheRevision(){
		/*CALCULATE THE NUMBER OF DAYS FOR WHICH SELECTED CLASS CAN BE CACHED.*/
		DBHelper dbHelper = DBHelper.getInstance(myApp, myApp.getApplicationContext());
		JSONObject classCacheStatus = dbHelper.getClassRevisonAndCacheTimeStamp(myApp.appConstants.selectedClass.getClassID());
		if(classCacheStatus != null ){
			if(classCacheStatus.has("ClassRevisionNO") && classCacheStatus.has("FirstCacheTimeStamp")){
				
				try {
					
					/*COMPARE STORED CLASS REVISON WITH CURRENTLY SELECTED CLASS REVISION.*/
					if( Integer.parseInt(classCacheStatus.getString("ClassRevisionNO")) != Integer.parseInt(myApp.appConstants.selectedClass.getClassrevisionnumber())){
							
						dbHelper.removeAllUserAttemptDataForClassID(myApp.appConstants.selectedClass.getClassID());
						dbHelper.updateCacheStatusWithClassRevision(myApp.appConstants.selectedClass.getClassrevisionnumber(),"","");//MAKE ALL FIELD EMPTY
					}else{
						/*IF CLASS REVISION ARE SAME THEN FIND OUT THE CLASS CACHE PERIOD.*/
						String firstCacheTimeStamp = classCacheStatus.getString("FirstCacheTimeStamp");
						if(!firstCacheTimeStamp.equalsIgnoreCase("")){
							/*FIND OUT THE CACHE DURATION TIME STAMP*/
							int interval = Integer.valueOf(myApp.appConstants.selectedClass.getCachedurationindays());
							long cacheDurationInMillis = Long.valueOf(firstCacheTimeStamp) + ( interval * 24L * 60 * 60 *1000);
							
							/*COMPARE CURRENT SYSTEM TIME STAMP WITH STORED CLASS CACHE CREATION TIME STAMP*/
							if(cacheDurationInMillis < System.currentTimeMillis()){
								dbHelper.removeAllUserAttemptDataForClassID(myApp.appConstants.selectedClass.getClassID());
								dbHelper.updateCacheStatusWithClassRevision(myApp.appConstants.selectedClass.getClassrevisionnumber(),"","");//MAKE ALL FIELD EMPTY
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Log.i(TAG, "No records found in cache status for this class!");
			}
		}else{
			Log.i(TAG, "No records found in cache status for this class!");
		}
	}
	
	/**
	 * Receives app-zip progress from ILITAppZipManager: start and progress update the label,
	 * completion starts extraction, failures show the content alert and hide the overlays.
	 */
	static class DownloadAppHandler extends Handler {
		private final WeakReference<ILITLoginActivity> activityWeakReference;

		public DownloadAppHandler(ILITLoginActivity activity) {
			activityWeakReference = new WeakReference<ILITLoginActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			String download_url;
			final ILITLoginActivity loginActivity = activityWeakReference.get();
			if (loginActivity != null) {
				switch (msg.what) {

				case ILITAppZipManager.DOWNLOAD_STARTED: {
					loginActivity.downloadprogress.setVisibility(View.VISIBLE);
					loginActivity.prg_lay.setVisibility(View.VISIBLE);
					loginActivity.prg_lay1.setVisibility(View.GONE);
					loginActivity.enableLoginInterface(false);
					loginActivity.downloadprogress.setText("Updating App");
					break;
				}
				case ILITAppZipManager.DOWNLOAD_PROGRESS: {
					loginActivity.downloadprogress.setText("Updating App");
					break;
				}
				case ILITAppZipManager.DOWNLOAD_COMPLETED: {
					download_url=msg.obj.toString();
					// isCOPYCOMPLETE stays "false" until the extracted app has been moved into
					// place.
					ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "false");
					ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.FGDownload, "",  download_url, loginActivity.appZipStartTime, System.currentTimeMillis(),LOGType.SYSTEM);
					ILITAppZipManager.getInstance(loginActivity.downloadAppHandler,loginActivity).extractAppZip(ILITUtility.getFileName(myApp.appConstants.lmgperson.getAppZipUrl()));
					break;
				}
				case ILITAppZipManager.DOWNLOAD_FAILED: {						
					loginActivity.showAlert(loginActivity.getResources().getString(R.string.alert_msg_appzip_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					download_url=msg.obj.toString();
					loginActivity.downloadprogress.setText("");
					loginActivity.prg_lay.setVisibility(View.GONE);
					loginActivity.prg_lay1.setVisibility(View.GONE);
					ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "false");
					ILITEventLogger.getInstance(myApp).setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "",  download_url, 0,0,LOGType.SYSTEM);
					break;
				}
				case ILITAppZipManager.UNZIP_FAILED: {
					loginActivity.showAlert(loginActivity.getResources().getString(R.string.alert_msg_appzip_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					loginActivity.downloadprogress.setText("");
					loginActivity.prg_lay.setVisibility(View.GONE);
					loginActivity.prg_lay1.setVisibility(View.GONE);
					ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "false");
					break;
				}
				case ILITAppZipManager.UNZIP_COMPLETED: {			
					// Replaces the app folder on a worker thread: removes the old folder, moves
					// the extracted one out of tmp, then deletes tmp.
					Thread t = new Thread(new Runnable() {

						public void run() {
							ILITUtility.rmDir(myApp.appConstants.location + "/"
									+ myApp.appConstants.app);
							ILITUtility.mvDir(myApp.appConstants.location
									+ "/tmp/" + myApp.appConstants.app,
									myApp.appConstants.location + "/"
											+ myApp.appConstants.app);
							ILITUtility.rmDir(myApp.appConstants.location
									+ "/tmp");
							// The copy is complete only now, so class selection starts here.
							loginActivity.runOnUiThread(new Runnable() {
								public void run() {
									loginActivity.downloadprogress.setText("");
									loginActivity.prg_lay.setVisibility(View.GONE);
									loginActivity.prg_lay1.setVisibility(View.GONE);
									ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "true");
									ILITUtility.SavePrference(myApp, "APP_VERSION", myApp.appConstants.lmgperson.getAppZipRevisionNo()+"");
									loginActivity.selectClass();
								}
							});
						}
					});
					t.start();
					break;
				}
				default:
					break;
				}
			}

		}
	}

	/**
	 * Moves the content pipeline forward. A finished download starts an UnzipTask for the current
	 * item, a finished unzip requests the next download, and a finished app unzip saves the
	 * version and starts class selection. The app-zip message passes "-1" as the track so
	 * UnzipTask reports through the app route.
	 */
	private static class TaskHandler extends Handler {
		private final WeakReference<ILITLoginActivity> activityWeakReference;

		public TaskHandler(ILITLoginActivity activity) {
			activityWeakReference = new WeakReference<ILITLoginActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ILITLoginActivity loginActivity = activityWeakReference.get();
			if (loginActivity != null) {
				switch (msg.what) {
				case CommonResponseCode.APP_COMPLETED: {

					ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "false");
					loginActivity.new UnzipTask().execute(ILITUtility.getFileName(myApp.appConstants.lmgperson.getAppZipUrl()),"-1");
					break;
				}
				case CommonResponseCode.CONTENT_COMPLETED: {
					
					loginActivity.new UnzipTask()
							.execute(loginActivity.downloaditem.filename);

					break;
				}
				case CommonResponseCode.UNZIP_COMPLETED:{
					loginActivity.startDownloadContent();
					break;
				}
				case CommonResponseCode.UNZIP_APP_COMPLETED: {
						ILITUtility.SavePrference(myApp, "isCOPYCOMPLETE", "true");		
						ILITUtility.SavePrference(myApp, "APP_VERSION", myApp.appConstants.lmgperson.getAppZipRevisionNo()+"");
						loginActivity.selectClass();
					break;
				}
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Turns the form-login reply into either an alert or onLoginSuccess; the service name passed
	 * in marks the login as non-EasyBridge.
	 */
	private static class LoginHandler extends Handler {
		private final WeakReference<ILITLoginActivity> activityWeakReference;

		public LoginHandler(ILITLoginActivity activity) {
			activityWeakReference = new WeakReference<ILITLoginActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ILITLoginActivity loginActivity = activityWeakReference.get();
			if (loginActivity != null) {
				switch (msg.what) {
				case ILITHttpConnection.HTTP_HOST_CONNECTION_EXCEPTION: {
					ILITUtility.log(TAG, "HTTP_HOST_CONNECTION_EXCEPTION "
							+ msg.obj.toString());
					loginActivity.showAlert(loginActivity.getString(R.string.error_info_internet),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					break;
				}
				
				case ILITHttpConnection.DID_ERROR: {
					ILITUtility.log(TAG, "DID_ERROR "
							+ msg.obj.toString());
					loginActivity.showAlert(loginActivity.getString(R.string.alert_msg_server_timeout_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					break;
				}
				case ILITHttpConnection.SOCKET_TIME_OUT: {
					ILITUtility.log(TAG, "SOCKET_TIME_OUT "
							+ msg.obj.toString());
					loginActivity.showAlert(loginActivity.getString(R.string.alert_msg_server_timeout_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					break;
				}
				case ILITHttpConnection.DID_SUCCEED: {
					loginActivity.onLoginSuccess(msg,
							"ValidateLoginForStudent");
					break;
				}
				case ILITHttpConnection.INTERNET_OFFLINE: {
					loginActivity.showAlert(
							loginActivity.getString(R.string.error_info_internet),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					// Only the offline case hides the overlay here; the other alerts leave that to
					// the OK button.
					loginActivity.prg_lay.setVisibility(View.GONE);
					break;
				}

				default:
					break;
				}

				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Same handling as LoginHandler, but success is passed on with the SAML service name, so
	 * onLoginSuccess records an EasyBridge login.
	 */
	private static class LoginHandlerSAML extends Handler {
		private final WeakReference<ILITLoginActivity> activityWeakReference;

		public LoginHandlerSAML(ILITLoginActivity activity) {
			activityWeakReference = new WeakReference<ILITLoginActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ILITLoginActivity loginActivity = activityWeakReference.get();
			if (loginActivity != null) {
				switch (msg.what) {
				case ILITHttpConnection.HTTP_HOST_CONNECTION_EXCEPTION: {
					ILITUtility.log(TAG, "HTTP_HOST_CONNECTION_EXCEPTION "
							+ msg.obj.toString());
					loginActivity.showAlert(loginActivity.getString(R.string.error_info_internet),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					break;
				}
				
				case ILITHttpConnection.DID_ERROR: {
					ILITUtility.log(TAG, "DID_ERROR "
							+ msg.obj.toString());
					loginActivity.showAlert(loginActivity.getString(R.string.alert_msg_server_timeout_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					break;
				}
				case ILITHttpConnection.SOCKET_TIME_OUT: {
					ILITUtility.log(TAG, "SOCKET_TIME_OUT "
							+ msg.obj.toString());
					loginActivity.showAlert(loginActivity.getString(R.string.alert_msg_server_timeout_error),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					break;
				}
				case ILITHttpConnection.DID_SUCCEED: {
					loginActivity.onLoginSuccess(msg,"ValidateLoginForStudentSAML");
					break;
				}
				case ILITHttpConnection.INTERNET_OFFLINE: {
					loginActivity.showAlert(
							loginActivity.getString(R.string.error_info_internet),
							ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
					loginActivity.prg_lay.setVisibility(View.GONE);
					break;
				}

				default:
					break;
				}

				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Fetches one queued zip on a worker thread and then hands over to TaskHandler. params[0] is
	 * the URL path added to a base URL and params[1] is the local file name.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		
		/**
		 * Writes the file to <location>/<param1> while publishing progress in a unit chosen from
		 * the reported length. For example, a length of 5,242,880 uses MB, so after 2,097,152
		 * bytes the text is "2 MB/ 5 MB"; a length of 50,000 uses KB. An unknown length, -1, falls
		 * to the byte branch. A finished URL is added to downURLFirstTime, with commas between
		 * entries.
		 */
		public void getContent(String baseurl, String urlstr, String param1)
				throws Exception {
			int lenghtOfFile;
			URL url;
			URLConnection con;

			String finalurl = baseurl + urlstr;

			url = new URL(finalurl);
			con = url.openConnection();
			con.connect();

			lenghtOfFile = con.getContentLength();

			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
			// Both streams are closed however the copy ends.
			try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(myApp.appConstants.location+"/"+param1)) {
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				long byext = 1024 * 1024;
				String ext = " MB";
				if (lenghtOfFile >= byext)
					ext = " MB";
				else if (lenghtOfFile >= 1024) {
					byext = byext / 1024;
					ext = " KB";
				} else {
					byext = 1;
					ext = " B";
				}
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress((total / byext) + ext + "/ "
							+ (lenghtOfFile / byext) + ext);
					output.write(data, 0, count);
				}
				output.flush();
			}
			if (myApp.appConstants.downURLFirstTime
					.length() > 0) {
				myApp.appConstants.downURLFirstTime += ",";
			}
			myApp.appConstants.downURLFirstTime += finalurl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading = true;
			downloadprogress.setVisibility(View.VISIBLE);
			prg_lay.setVisibility(View.VISIBLE);
			prg_lay1.setVisibility(View.GONE);
			enableLoginInterface(false);

		}

		/**
		 * Tries the content base URL first. If that fails and BASE_URL is different, it logs the
		 * failure and retries from BASE_URL, returning null when the retry succeeds.
		 */
		@Override
		protected String doInBackground(String... params) {
			ILITUtility.log(TAG,"doInBackground : params[0]"+params[0]+" params[1] : "+params[1]);
			whichZip = params[1];
			isDownloading = true;
			try {
				getContent(myApp.appConstants.CONTENT_BASE_URL, params[0],params[1]);
			} catch (Exception e) {
				if (!myApp.appConstants.BASE_URL.equals(myApp.appConstants.CONTENT_BASE_URL)) {
					ILITEventLogger iev = ILITEventLogger
							.getInstance(myApp);
					iev.setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "",
							myApp.appConstants.CONTENT_BASE_URL + params[0],
							0, 0, LOGType.SYSTEM);
					try {
						getContent(myApp.appConstants.BASE_URL, params[0],
								params[1]);
						return null;
					} catch (Exception e1) {
						iev.setSYSLRSLogPacket(VerbIDs.DOWNLOAD_ERROR, "",
								myApp.appConstants.BASE_URL + params[0], 0,
								0, LOGType.SYSTEM);
						e.printStackTrace();
					}
				}
				// The download failed: the result tells onPostExecute not to unzip it.
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isDownloading = false;
			// A failed download stops the pipeline with an alert and does not send the message
			// that would unzip the file.
			if (result != null) {
				showAlert(getString(R.string.alert_msg_appzip_error), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				return;
			}
			taskHandler
					.sendEmptyMessage(CommonResponseCode.CONTENT_COMPLETED);

		}

		@Override
		protected void onProgressUpdate(String... values) {
			downloadprogress.setText("Downloading " + whichZip + " "
					+ values[0]);
		}
	}

	/**
	 * Extracts a zip from the content root into the root. An optional second parameter sets the
	 * track, where "-1" marks the app zip; otherwise the track of the current queue item is used.
	 * The zip is deleted after a successful extraction, and a missing zip counts as success.
	 */
	class UnzipTask extends AsyncTask<String, String, String> {
		private int tracks;
		@Override
		protected void onPreExecute() {
			prg_lay.setVisibility(View.VISIBLE);
			isExtracting = true;
			downloadprogress.setText("Extracting...");

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			isExtracting = true;

			try {
				whichZip = params[0];
				if(params.length>1)
				tracks=Integer.parseInt(params[1]);
				else
				tracks=downloaditem.track;
				
				File unzipFile = new File(myApp.appConstants.location + "/"
						+ params[0]);
				if (unzipFile.exists()) {
					UnzipUtil unzipUtil = new UnzipUtil(myApp,
							myApp.appConstants.location + "/" + params[0],
							myApp.appConstants.location + "/", tracks);
					try {
						unzipUtil.unzip();
						File f = new File(myApp.appConstants.location
								+ "/" + whichZip);
						if (f.exists()) {
							f.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
						return e.toString();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			ILITUtility.log(TAG,"Extract onPostExecute");
			// An extraction that failed ends here with the content alert.
			if (result != null) {
				isExtracting = false;
				showAlert(getString(R.string.alert_msg_appzip_error), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				return;
			}
			// A JSON zip is followed by parsing its grade items and fetching the TOC, and the
			// next-step message is sent only from the TOC callback. A failed TOC step sends ERROR,
			// which TaskHandler ignores, so the queue stops there.
			if(downloaditem.track == CommonResponseCode.JSONZipURL){
				parseGradeItemJSON();
				getTOCInfo(new PostTOCCall() {
					
					@Override
					public void onPostToc(boolean status) {
						isExtracting = false;
						downloadprogress.setText("");
						prg_lay.setVisibility(View.GONE);
						prg_lay1.setVisibility(View.GONE);	
						if(status){
							
							// A negative track means the app zip, so completion goes to class
							// selection rather than to the next download.
							if(tracks<0){
								taskHandler.sendEmptyMessage(CommonResponseCode.UNZIP_APP_COMPLETED);
							}else{
								taskHandler.sendEmptyMessage(CommonResponseCode.UNZIP_COMPLETED);
							}
						}else{
							taskHandler.sendEmptyMessage(CommonResponseCode.ERROR);
						}
						
					}
				});
			}else{
				isExtracting = false;
				downloadprogress.setText("");
				prg_lay.setVisibility(View.GONE);
				prg_lay1.setVisibility(View.GONE);	
				if(tracks<0){
					taskHandler.sendEmptyMessage(CommonResponseCode.UNZIP_APP_COMPLETED);
				}else{
					taskHandler.sendEmptyMessage(CommonResponseCode.UNZIP_COMPLETED);
				}
			}
			
			
		
		}
	}

	@Override
	public void onLoginViewResize() {
		// Closes the info popup whenever the login view reports a resize.
		infoPopupView.dismisWindow();
	}

	/**
	 * Builds the chooser from a copy of the class list. A row click selects the class and its
	 * product code at once, Select proceeds only after a row has been picked, and Cancel clears
	 * the selection and re-enables the form.
	 */
	private void showClassListPopUp(ArrayList<ILITClassInfo> list) {

		initialList = null;
		initialList = new ArrayList<ILITClassInfo>();

		for (int i = 0; i < list.size(); i++) {
			ILITClassInfo model = list.get(i);
			initialList.add(model);
		}

		classListView = (ListView) findViewById(R.id.listview);
		classListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		selectedRowPosition = -1;	
		classListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedRowPosition = position;
				adapter.setSelectedIndex(selectedRowPosition);
				myApp.appConstants.selectedClass = initialList.get(selectedRowPosition);
				myApp.appConstants.PRODUCT_CODE = myApp.appConstants.selectedClass.getProductCode();
		
			}
		});
		
		findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selectedRowPosition != -1 && myApp.appConstants.selectedClass != null) {
							AfterSelectClass();
						} else {
							showAlert(getString(R.string.alert_msg_noclass_selected),ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
						}
					}
				});

		findViewById(R.id.cancelButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myApp.appConstants.selectedClass = null;
						initialList = null;
						enableLoginInterface(true);
						clschooser.setVisibility(View.GONE);
						myApp.appConstants.selectedClass = null;
						myApp.appConstants.PRODUCT_CODE = null;
						
					}
				});

		clschooser.setVisibility(View.VISIBLE);
		adapter = new CustomClassListAdapter(this, initialList);
		classListView.setAdapter(adapter);
	}


	
	/**
	 * Connectivity callbacks post their UI work with runOnUiThread. Going online requests a token,
	 * which then loads the districts, clears both fields and enables EasyBridge. Going offline
	 * loads the cached districts, fills in the saved username and enables EasyBridge only when the
	 * last login used it and a cached login reply exists.
	 */
	@Override
	public void onNetworkStateChanges(boolean connected) {
		isOnline = connected;
		if (connected) {
			ILITUtility.log(TAG,"Connected");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getServiceToken();
					userNameEditText.setText("");
					passwordEditText.setText("");
					easyBridgeButton.setClickable(true);
				}
			});
		} else {
			ILITUtility.log(TAG,"In Offline mode");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					GetDistrictListForOfflineMode();
					userNameEditText.setText(ILITUtility.ReadPrference(myApp, "USERNAME"));
					userNameEditText.requestFocus();		
					
					String loginType = ILITUtility.ReadPrference(myApp, "ISEASYBRIDGE");
					String validateLoginServiceData = DBHelper.getInstance(myApp,getApplicationContext()).getServiceResponseForService("ValidateLoginForStudent", "2");
					
					if(loginType.equalsIgnoreCase("true") && !(validateLoginServiceData == null || validateLoginServiceData.equalsIgnoreCase(""))){
						easyBridgeButton.setClickable(true);
					}else{
						easyBridgeButton.setClickable(false);
					}
				}
			});
		}

	}

	
	/**
	 * Expects JSON with "url" and "token" fields. Any backslashes left in the url are removed
	 * before the SAML login is sent, and its reply goes to loginHandlerSAML. Malformed JSON is
	 * printed and the fragment stays open.
	 */
	@Override
	public void onSuccesEB(String tokenData) {
		// Upon successful login event is sent
		ILITUtility.log(TAG,"Success--> " + tokenData);
		JSONObject tokenDataObject;
		String serviceURL, rumbaTicketID;
		try {
			tokenDataObject = new JSONObject(tokenData);
			serviceURL = tokenDataObject.getString("url").replace("\\", ""); 
			rumbaTicketID = tokenDataObject.getString("token");
			
			CallWebAPI mlogin = new CallWebAPI(myApp, loginHandlerSAML);
			mlogin.ValidateLoginForStudentSAML(this, myApp.token.TokenID, rumbaTicketID, serviceURL);
			closeEasyBridgeFragment();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onEBClose() {
		closeEasyBridgeFragment();
	}
	 
	/**
	 * Removes the EasyBridge fragment and hides its container; used after a SAML token arrives and
	 * when the fragment is closed.
	 */
	private void closeEasyBridgeFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.remove(ebFragment);
		ft.commit();
		easyBridgeContainer.setVisibility(View.GONE);
	}
		
	private ContentCacheManager cacheManager;
	/**
	 * Clears the oldest cache once the cache size plus a 10% margin reaches the maximum. With a
	 * 1000 MB maximum the margin is 100, so 900 MB triggers a clear (900 + 100 >= 1000) but 899 MB
	 * does not. Only one clearOldestCache call is made per check.
	 */
	private void clearContentFromDevice() {
		int threshold = 0;
		long cacheSize = cacheManager.checkCacheSize();
		ILITUtility.log(TAG,"CacheSize : "+cacheSize+" mb");
		threshold = (int)( 0.1 * myApp.appConstants.lmgperson.getMaxCacheSizeInMB());
		if((cacheSize+threshold) >= myApp.appConstants.lmgperson.getMaxCacheSizeInMB()) {
			cacheManager.clearOldestCache();
		}
	}
	
	/**
	 * Clears device cache in the background, only while online, then on the UI thread re-enables
	 * the form and starts the student activity with the deployment option and username as extras.
	 */
	private class ClearCacheAndLaunchActivity extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prg_lay.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... params) {
			if(isOnline) {
				clearContentFromDevice();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			enableLoginInterface(true);
			Intent intent = new Intent(ILITLoginActivity.this, ILITStudentActivity.class);
			intent.putExtra("currentDeploymentOption", currentDeploymentOption);
			intent.putExtra("userName", userName);
			// Static constants are set just before the activity starts, after the intent extras
			// are filled in.
			setStaticConstants();
			startActivity(intent);
		}
	}
}
