/*
 * Builds JSON request bodies for a set of named web service endpoints, sends them through
 * ILITHttpConnection, and delivers each result to a DoWork callback through a Handler. Most
 * request methods follow the same steps: store the caller's activity and DoWork in fields, check
 * connectivity, build a body, then post it to BASE_URL plus the endpoint name. Many bodies start
 * from PreLodedJSon, which pre-fills the session token, timestamp, class and user from application
 * state. ResponseHandler reads the stored DoWork and activity when a result arrives, not when the
 * request is made, so each reply goes to whatever those fields hold at that moment.
 * GetClassStatusParser and GetRosterParser turn reply strings into ClassStatus and RosterForClass
 * objects.
 */
package com.dranonix.ilit.network.callservice;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.dranonix.ilit.core.ActionTypes;
import com.dranonix.ilit.core.SurveyTypes;
import com.dranonix.ilit.network.ContentTypeHTTP;
import com.dranonix.ilit.network.ILITHttpConnection;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.student.view20.ILITLoginActivity;
import com.dranonix.ilit.student.view20.ILITStudentActivity;
import com.dranonix.ilit.student.view20.ILITStudentApplication;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.subview.ILITTextView;
import com.dranonix.ilit.utility.DataRange;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallWebAPI {

	/**
	 * Static, so every instance shares one value. Many request methods overwrite it with their own
	 * name, and GetClassStatus and ShowPopupMessages log with it. A log line therefore shows the
	 * last name assigned by any instance, which may belong to a method that ran earlier.
	 */
	private static String TAG = "CallWebAPI";
	/**
	 * Set at the top of most request methods. PreLodedJSon reads the token through it, the
	 * DID_SUCCEED branch offers the reply to it when it is the student screen, and
	 * ShowPopupMessages and the offline branch draw alerts on it.
	 */
	FragmentActivity activity;
	/**
	 * Static and replaced by each constructor call, so all instances use the application passed
	 * most recently. It supplies BASE_URL, the token, the selected class, the person record and
	 * the offline-mode flag.
	 */
	private static ILITStudentApplication myApp;
	/**
	 * The callback that receives the next reply. Each request method overwrites it, so two
	 * requests in flight on one instance both report to the DoWork of the later call.
	 */
	private DoWork doing;
	ILITTextView titleTextView;
	/**
	 * The target of every connection created here and of every locally posted INTERNET_OFFLINE or
	 * DID_ERROR message. Replacing it changes where all replies go.
	 */
	private Handler responseHandler;

	/**
	 * Turns ILITHttpConnection results into DoWork callbacks on the handler's thread. DID_ERROR,
	 * SOCKET_TIME_OUT, HTTP_HOST_CONNECTION_EXCEPTION and any unlisted code forward the response
	 * string. A null or non-string payload becomes "Error found". DID_START is ignored, and
	 * INTERNET_OFFLINE only shows the no-internet popup.
	 */
	private static class ResponseHandler extends Handler {

		/**
		 * The owning instance. Its doing and activity fields are read when each message is
		 * handled, so they reflect the latest request method called.
		 */
		private CallWebAPI callWebAPI;

		public ResponseHandler(CallWebAPI webAPI) {
			callWebAPI = webAPI;
		}

		@Override
		public void handleMessage(Message message) {

			// A handler built with a null instance drops every message instead of throwing.
			if (callWebAPI == null)
				return;

			// what carries the ILITHttpConnection result code. obj carries the payload, which the
			// branches below expect to be a String.
			switch (message.what) {

				// A start notice produces no callback. Only the later result message reaches
				// DoWork.
				case ILITHttpConnection.DID_START:

					break;
				case ILITHttpConnection.DID_ERROR:

					if(message.obj!=null) {
						// The try covers PostdoWork itself as well as the cast. A callback that
						// throws for a valid response is therefore called a second time with
						// "Error found".
						try {
							String response = (String) message.obj;
							callWebAPI.doing.PostdoWork(response);

						} catch (Exception ex) {
							callWebAPI.doing.PostdoWork("Error found");
						}
					}else{
						callWebAPI.doing.PostdoWork("Error found");
					}

					break;
				// A reply that reports an invalid token goes to the student screen first. If it
				// does not take it, the raw payload is forwarded with no null or type check, and
				// any failure is only printed.
				case ILITHttpConnection.DID_SUCCEED:

					try {

						// The student screen may handle an invalid token itself
						if ((callWebAPI.activity!= null) && (callWebAPI.activity instanceof ILITStudentActivity) && (((ILITStudentActivity) callWebAPI.activity).ShowInvalidTokes((String) message.obj))) {

							// return rather than break. The reply is consumed by the student
							// screen, and DoWork is not called for it.
							return;
						}

						String response = (String) message.obj;
						callWebAPI.doing.PostdoWork(response);

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case ILITHttpConnection.SOCKET_TIME_OUT:

					// Handled the same way as DID_ERROR. A timeout with a payload forwards that
					// payload, and one without a payload sends "Error found".
					if(message.obj!=null) {
						try {
							String response = (String) message.obj;
							callWebAPI.doing.PostdoWork(response);

						} catch (Exception ex) {
							callWebAPI.doing.PostdoWork("Error found");
						}
					}else{
						callWebAPI.doing.PostdoWork("Error found");
					}

					break;

				case ILITHttpConnection.HTTP_HOST_CONNECTION_EXCEPTION:

					// Connection failures to the host follow the same pattern, so a callback
					// cannot tell them apart from DID_ERROR or a timeout by this path alone.
					if(message.obj!=null) {
						try {
							String response = (String) message.obj;
							callWebAPI.doing.PostdoWork(response);

						} catch (Exception ex) {
							callWebAPI.doing.PostdoWork("Error found");
						}
					}else{
						callWebAPI.doing.PostdoWork("Error found");
					}

					break;

				// INTERNET_OFFLINE is produced locally when checkNetwork fails. DoWork is never called for
				// it, so callers waiting on PostdoWork get no reply for offline requests.
				case ILITHttpConnection.INTERNET_OFFLINE:

					if(callWebAPI.activity!=null) {

						// ShowPopupMessages also checks the app's offline mode, so in offline mode
						// this branch shows nothing at all.
						callWebAPI.ShowPopupMessages(callWebAPI.activity.getString(R.string.error_info_internet));
					}

					break;

				default:

					// Covers every other code the connection may post. Any such payload is handed
					// to DoWork as if it were a reply.
					if(message.obj!=null) {
						try {
							String response = (String) message.obj;
							callWebAPI.doing.PostdoWork(response);

						} catch (Exception ex) {
							callWebAPI.doing.PostdoWork("Error found");
						}
					}else{
						callWebAPI.doing.PostdoWork("Error found");
					}
					break;
			}
		}
	}

	/**
	 * The ResponseHandler is bound to this instance. Its replies therefore use this object's doing
	 * and activity fields, which each request method refreshes before sending.
	 */
	public CallWebAPI(ILITStudentApplication myApp) {
		this.myApp = myApp;
		responseHandler = new ResponseHandler(this);
	}

	/**
	 * When a handler is supplied, it replaces the internal one. Replies, including INTERNET_OFFLINE, go
	 * straight to that handler, and this class never calls DoWork for them. The ResponseHandler
	 * created inside the if is not kept.
	 */
	public CallWebAPI(ILITStudentApplication myApp, Handler reHandler) {
		this(myApp);
		responseHandler = reHandler;
		if (responseHandler != null)
			new ResponseHandler(this);
	}

	/**
	 * Posts a paragraph with its prompt id and paragraph type to paragraphFeedbackRequest. The
	 * token comes from the tokenid argument, not from application state. The body nests a Prologue
	 * object beside the request fields, for example
	 * {"Prologue":{...},"promptId":"p1","promptType":"narrative","paragraphType":"t","instructionalLevel":"L12","paragraph":"..."}.
	 * With org.json, a null argument such as data removes that key instead of sending null.
	 */
	public void GetParagraphFeedbackRequest(FragmentActivity activity,
			DoWork doing, String tokenid, String data,
			String promptid, String paragraphType){


		TAG="GetParagraphFeedbackRequest";

		// Assigned before the network check because the INTERNET_OFFLINE branch of ResponseHandler
		// reads activity to show its popup. Skipping this would show it on an earlier screen.
		this.activity = activity;
		this.doing= doing;

		// Each request checks connectivity before building anything. On failure it posts
		// INTERNET_OFFLINE and returns without calling the server.
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try
		{
			// The Prologue carries the session token, a device timestamp and fixed client,
			// transaction and student values. The server reads these as a unit under the
			// "Prologue" key.
			JSONObject innerparam = new JSONObject();
			innerparam.put("TokenID", tokenid);
			// Milliseconds since the epoch, taken when the body is built, not when it is sent.
			innerparam.put("DeviceTimeStamp",System.currentTimeMillis());
			innerparam.put("clientId",  "YOUR_CLIENT_ID");
			innerparam.put("clientPassword", "YOUR_CLIENT_PASSWORD");
			innerparam.put("transactionId", "c17a43e1-46a6-11e1-a0cd-c82a1416fe11");
			innerparam.put("studentId", "123XYZ");

			JSONObject param = new JSONObject();
			param.put("Prologue",innerparam);

			param.put("promptId",  promptid);
			param.put("promptType", "narrative");
			param.put("paragraphType", paragraphType);
			param.put("instructionalLevel", "L12");
			param.put("paragraph",  data);

			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			// Plain concatenation with no separator. If BASE_URL ends in "/", the result is that
			// prefix followed by "paragraphFeedbackRequest". Without the slash, the endpoint name
			// joins the last path segment.
			String urlwithcredential =  myApp.appConstants.BASE_URL +"paragraphFeedbackRequest";
			try {
				// This inner catch only prints. A failure inside post sends no message, and the
				// caller's DoWork is not called for it. The outer catch below covers only building
				// the body.
				connection.post(urlwithcredential, param.toString(), ContentTypeHTTP.JSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			// A failure while building the body is reported as DID_ERROR with a null payload,
			// which ResponseHandler turns into "Error found" for the caller.
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));

		}}

	/**
	 * Posts an essay with its prompt id to essayScoreRequest. It uses the same Prologue layout and
	 * error handling as GetParagraphFeedbackRequest, without the paragraph type or level fields.
	 */
	public void GetEssayRequest(FragmentActivity activity,
			DoWork doing, String tokenid, String data,
			String promptid){


		TAG="GetEssayRequest";

		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try
		{
			JSONObject innerparam = new JSONObject();
			innerparam.put("TokenID", tokenid);
			innerparam.put("DeviceTimeStamp",System.currentTimeMillis());
			innerparam.put("clientId",  "YOUR_CLIENT_ID");
			innerparam.put("clientPassword", "YOUR_CLIENT_PASSWORD");
			innerparam.put("transactionId", "c17a43e1-46a6-11e1-a0cd-c82a1416fe11");
			innerparam.put("studentId", "123XYZ");

			JSONObject param = new JSONObject();
			param.put("Prologue",innerparam);

			param.put("promptId",  promptid);
			param.put("essay",  data);

			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"essayScoreRequest";
			try {
				connection.post(urlwithcredential, param.toString(), ContentTypeHTTP.JSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));

		}}


	/**
	 * Posts an essay to essayFeedbackRequest with a fixed instructional level and no prompt id.
	 * Unlike its neighbours it leaves TAG unchanged, so logs keep the previous method's name.
	 */
	public void GetEssayFeedbackRequest(FragmentActivity activity,
			DoWork doing, String tokenid, String data){
		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try
		{
			JSONObject innerparam = new JSONObject();
			innerparam.put("TokenID", tokenid);
			innerparam.put("DeviceTimeStamp",System.currentTimeMillis());
			innerparam.put("clientId",  "YOUR_CLIENT_ID");
			innerparam.put("clientPassword", "YOUR_CLIENT_PASSWORD");
			// This transaction value differs from the one in the other Prologue builders and is
			// sent exactly as written.
			innerparam.put("transactionId", "a838c99e-46a6-11e1-a9a8-c82a1416fe11");
			innerparam.put("studentId", "123XYZ");

			JSONObject param = new JSONObject();
			param.put("Prologue",innerparam);
			param.put("instructionalLevel", "L8");
			param.put("essay",  data);

			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"essayFeedbackRequest";
			try {
				connection.post(urlwithcredential, param.toString(), ContentTypeHTTP.JSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));

		}}


	/**
	 * Posts a reading summary with its reading id to scoreSummaryRequest, using the shared
	 * Prologue layout built from the tokenid argument.
	 */
	public void GetScoreSummaryRequest(FragmentActivity activity,
			DoWork doing, String tokenid, String data,String readingId){


		TAG="GetScoreSummaryRequest";

		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try
		{
			JSONObject innerparam = new JSONObject();
			innerparam.put("TokenID", tokenid);
			innerparam.put("DeviceTimeStamp",System.currentTimeMillis());
			innerparam.put("clientId",  "YOUR_CLIENT_ID");
			innerparam.put("clientPassword", "YOUR_CLIENT_PASSWORD");
			innerparam.put("transactionId", "c17a43e1-46a6-11e1-a0cd-c82a1416fe11");
			innerparam.put("studentId", "123XYZ");

			JSONObject param = new JSONObject();
			param.put("Prologue",innerparam);

			param.put("readingId",  readingId);
			param.put("summary",  data);

			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"scoreSummaryRequest";
			try {
				connection.post(urlwithcredential, param.toString(), ContentTypeHTTP.JSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));

		}}


	/**
	 * Sends the same body as GetScoreSummaryRequest. Only the endpoint differs:
	 * summaryFeedbackRequest.
	 */
	public void GetScoreSummaryFeedBackRequest(FragmentActivity activity,
			DoWork doing, String tokenid, String data,String readingId){


		TAG="GetScoreSummaryFeedBackRequest";

		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try
		{
			JSONObject innerparam = new JSONObject();
			innerparam.put("TokenID", tokenid);
			innerparam.put("DeviceTimeStamp",System.currentTimeMillis());
			innerparam.put("clientId",  "YOUR_CLIENT_ID");
			innerparam.put("clientPassword", "YOUR_CLIENT_PASSWORD");
			innerparam.put("transactionId", "c17a43e1-46a6-11e1-a0cd-c82a1416fe11");
			innerparam.put("studentId", "123XYZ");

			JSONObject param = new JSONObject();
			param.put("Prologue",innerparam);

			param.put("readingId",  readingId);
			param.put("summary",  data);

			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"summaryFeedbackRequest";
			try {
				connection.post(urlwithcredential, param.toString(), ContentTypeHTTP.JSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));

		}}


	/**
	 * Only doing is assigned, and activity is left as it was. A popup triggered by the reply would use
	 * the activity from an earlier call.
	 */
	public void SaveAudio(FragmentActivity activity, DoWork doWork, String filePath, String audioFileName) {
		doing = doWork;
		// The connectivity check uses the activity argument, even though the activity field is not
		// updated here.
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try {
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"UploadAudioFile";

			// A missing file makes the FileInputStream constructor throw. That is caught below and
			// reported as DID_ERROR before anything is sent.
			File file = new File(filePath);
			FileInputStream fs = new FileInputStream(file);
			// The buffer is sized from file.length(), cast to int, and filled with a single read
			// call. The bytes are then uploaded under audioFileName, not the name on disk.
			byte[] data = new byte[(int)file.length()];
			fs.read(data,0,data.length);
			fs.close();
			try {
				// Failures inside the upload are only printed, so the caller receives no DID_ERROR
				// for them.
				connection.audio(urlwithcredential, audioFileName, data);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception ex){
			ex.printStackTrace();
			// A file that can't be read is answered as an error.
			responseHandler.sendMessage(Message.obtain(responseHandler, ILITHttpConnection.DID_ERROR, null));
		}
	}

	/**
	 * Posts only the pre-filled PreLodedJSon fields to OralfluencyReservation. Any failure,
	 * including a null activity inside PreLodedJSon, is printed and the caller gets no reply.
	 */
	public void OralfluencyReservation(FragmentActivity activity,DoWork dowork){
		this.activity = activity;
		this.doing = dowork;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try {
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			// PreLodedJSon reads the token through activity. That is why activity is assigned at the top of
			// each method before the body is built.
			JSONObject sendJobj = new PreLodedJSon();
			String urlwithcredential =  myApp.appConstants.BASE_URL +"OralfluencyReservation";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Posts a scored oral fluency item with its test instance, type, id, file name and content
	 * URL. Unlike OralfluencyReservation, any failure here, including in post, is reported to the
	 * caller as DID_ERROR.
	 */
	public void OralfluencySubmitScoreRequest(FragmentActivity activity,DoWork dowork,String testinstanceid,String itemType,String itemid,String filepath,String cmsUrl){
		this.activity = activity;
		this.doing = dowork;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try {

			JSONObject sendJobj = new PreLodedJSon();
			sendJobj.put("TestInstanceId", testinstanceid);
			sendJobj.put("ItemType", itemType);
			sendJobj.put("ItemId", itemid);
			// Sends only the last path segment as the name; for example, "/sdcard/rec/a1.wav"
			// gives "a1.wav". Because split drops trailing empty strings, "dir/" gives "dir". A
			// null filepath throws and is reported as DID_ERROR.
			sendJobj.put("ContentName", filepath.split("/")[filepath.split("/").length-1]);
			// cmsUrl is sent as given. Only ContentName is derived from filepath.
			sendJobj.put("ContentURL", cmsUrl);
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"OralfluencySubmitScoreRequest";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);




		} catch (Exception e){
			e.printStackTrace();
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.DID_ERROR, null));
		}
	}

	/**
	 * The body comes from ILITMessagePackets.getTOCItemPacket and is sent with the two-argument
	 * post. Nothing here is inside a try, so a runtime exception from building or posting reaches
	 * the caller.
	 */
	public void GetTOCItems(FragmentActivity activity,DoWork doing,String classID, String userID, String productgradid) {
		TAG="GetTOCItems";
		this.activity = activity;
		this.doing = doing;
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		String serviceURL =  myApp.appConstants.BASE_URL + "GetTOCItems";	
		connection.post(serviceURL, ILITMessagePackets.getTOCItemPacket(myApp,classID,userID,productgradid));

	}

	// Request body pre-filled with the session token, timestamp, class and user
	class PreLodedJSon extends JSONObject{
		public PreLodedJSon() throws JSONException {
			// The token is read through CallerUserID's activity's Application, not through myApp.
			// A null activity therefore throws NullPointerException, which each caller's catch
			// handles in its own way: DID_ERROR, an alert, a printout or nothing.
			put("TokenID", ((ILITStudentApplication) CallWebAPI.this.activity.getApplication()).token.TokenID);
			put("DeviceTimeStamp",System.currentTimeMillis());
			// selectedClass and lmgperson must already be set in appConstants. If either is null
			// the constructor throws. A null ID removes the key from the body.
			put("CallerClassID", myApp.appConstants.selectedClass.getClassID());
			put("CallerUserID", myApp.appConstants.lmgperson.getUserID());
		}
	}

	/**
	 * Posts user name, password, token and app and zip versions to ValidateLoginForStudent.
	 * Neither activity nor doing is assigned, so the reply goes to the DoWork and activity left by
	 * an earlier call, or to a handler supplied through the second constructor.
	 */
	public void ValidateLogin(FragmentActivity activity,String TokenID,
			String UserName, String Password,String appVersion, String zipVersion) {

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			JSONObject sendJobj = new JSONObject();
			sendJobj.put("TokenID", TokenID); 
			sendJobj.put("DeviceTimeStamp",System.currentTimeMillis());
			sendJobj.put("UserName", UserName); 
			sendJobj.put("Password", Password); 
			// The key includes a trailing space and is sent exactly as written. Changing the
			// string changes the key the server receives.
			sendJobj.put("IsCallerProjectionApp ", "n");
			sendJobj.put("CallerAppType", "andrd");
			sendJobj.put("CurrentAppVersionNo", appVersion);
			sendJobj.put("CurrentAppZipRevisionNo", zipVersion);
			sendJobj.put("MasterProductType", "myeld");
			
			

			String urlwithcredential =  myApp.appConstants.BASE_URL +"ValidateLoginForStudent";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
		}}

	/**
	 * Posts a login ticket ID and service URL with the token to ValidateLoginForStudentSAML. It
	 * follows the same pattern as ValidateLogin: no doing or activity is assigned, and failures
	 * are swallowed.
	 */
	public void ValidateLoginForStudentSAML(FragmentActivity activity,String TokenID,
			String RumbaTicketID, String ServiceURL) {

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			JSONObject sendJobj = new JSONObject();
			sendJobj.put("TokenID", TokenID); 
			sendJobj.put("DeviceTimeStamp",System.currentTimeMillis());
			sendJobj.put("RumbaTicketID", RumbaTicketID); 
			sendJobj.put("ServiceURL", ServiceURL);
			sendJobj.put("IsCallerProjectionApp ", "n");
			sendJobj.put("CallerAppType", "andrd");
			sendJobj.put("MasterProductType", "myeld");

			String urlwithcredential =  myApp.appConstants.BASE_URL +"ValidateLoginForStudentSAML";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
		}}

	/**
	 * Only activity is assigned. The reply goes to the DoWork from an earlier call, and the log
	 * line uses whatever TAG value was last set.
	 */
	public void GetClassStatus(FragmentActivity activity){
		this.activity = activity;
		ILITUtility.log(TAG, "Making service call => ");
		// Created before the network check, unlike most methods. When offline it is simply
		// discarded.
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		JSONObject sendJobj =null;
		try {
			// If PreLodedJSon throws, the empty catch leaves the caller with no reply.
			sendJobj = new PreLodedJSon();

			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetClassStatus";

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception ex){
		}
	}

	/**
	 * Posts only the PreLodedJSon fields to GetBuzzCmtDetails. Any failure is swallowed, so the
	 * caller gets no reply.
	 */
	public void GetBuzzCmtDetails(FragmentActivity activity, DoWork doing) {
		this.activity = activity;
		this.doing= doing;
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		JSONObject sendJobj =null;
		try {
			sendJobj = new PreLodedJSon();
			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetBuzzCmtDetails";

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex){
		}
	}

	/**
	 * Sends the comma-separated scribble IDs exactly as given under ScribbleIDsCSV. Failures are
	 * swallowed without a message.
	 */
	public void GetScribbleData(FragmentActivity activity,DoWork doing,String scribbleIDs){

		this.activity = activity;
		this.doing = doing;
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);		

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		JSONObject sendJobj =null;
		try{
			sendJobj = new PreLodedJSon();
			sendJobj.put("ScribbleIDsCSV", scribbleIDs);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetScribbleData";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception ex){
		}
	}

	/**
	 * Posts only the PreLodedJSon fields to GetIWTTotalWordCount. Failures are printed and produce
	 * no reply.
	 */
	public void GetIWTTotalWordCount(FragmentActivity activity, DoWork doing) {
		this.activity = activity;
		this.doing= doing;
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		JSONObject sendJobj =null;
		try {
			sendJobj = new PreLodedJSon();
			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetIWTTotalWordCount";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The body comes from ILITMessagePackets.getGradebookPacket, not PreLodedJSon. The post runs
	 * outside any try, so runtime exceptions reach the caller.
	 */
	public void GetGradebookForStudent(FragmentActivity activity,DoWork doing){
		TAG="GetGradebookForStudent";
		this.activity = activity;
		this.doing= doing;


		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		String urlwithcredential =  myApp.appConstants.BASE_URL +"GetGradebookForStudent";
		connection.post(urlwithcredential,ILITMessagePackets.getGradebookPacket(myApp),ContentTypeHTTP.JSON);


	}


	/**
	 * Posts only the PreLodedJSon fields to GetLibraryProgressSummary. Failures are swallowed.
	 */
	public void GetLibraryProgressSummary(FragmentActivity activity,DoWork doing) {
		this.activity = activity;
		this.doing= doing;
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try {
			JSONObject sendJobj = new PreLodedJSon();
			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetLibraryProgressSummary";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception ex){
		}
	}

	public void DeleteNote(FragmentActivity activity,DoWork doWork,String noteID){
		// The whole method, including the network check, is inside the try. Any failure, such as a
		// null activity in PreLodedJSon, is printed, and no reply is sent.
		try{
			TAG="DeleteNote";

			this.activity = activity;
			this.doing= doWork;

			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(
						responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
						null));
				return;
			}
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			JSONObject sendJobj =new PreLodedJSon();
			sendJobj.put("NoteID", noteID);


			String urlwithcredential =  myApp.appConstants.BASE_URL +"DeleteNote";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);


		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Posts a note's type, title, text, reference, unit, extra data, id and short text to
	 * SaveNote. A failure while building the body becomes DID_ERROR, while a failure inside post
	 * is only printed.
	 */
	public void SaveNote(FragmentActivity activity,DoWork doing,String NoteID,String NoteType,String NoteTitle,String NoteText, String refid, String refunitnumber, String refOtherData,String shortnottext)
	{
		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			JSONObject sendJobj =new PreLodedJSon();
			sendJobj.put("NoteType", NoteType);
			sendJobj.put("NoteTitle", NoteTitle);
			sendJobj.put("NoteText", NoteText); 
			// The ID is translated from the local CMS ID to the server item ID before sending. The
			// database lookup runs inside the try, so a failure there becomes DID_ERROR.
			sendJobj.put("NoteRefID", DBHelper.getInstance(myApp, myApp.getApplicationContext()).CMStoServItemID(refid));
			sendJobj.put("RefUnitNumber",refunitnumber);
			sendJobj.put("RefOtherData",refOtherData);
			sendJobj.put("NoteID",NoteID);
			sendJobj.put("ShortNoteText", shortnottext);

			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"SaveNote";
			try {
				connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));

		}}
	/**
	 * Posts one survey answer to SetSurvey: user type, survey and action types, question ID and
	 * info, and the chosen response item number.
	 */
	public void SetSurvey(FragmentActivity activity,
			DoWork doing, ActionTypes actiontypes, SurveyTypes surveyType,
			String userID, String questionID, String questionInfo,
			String userResponseItemNo,String userType) {



		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		// Built outside the try, so the DID_ERROR path covers building the body and posting, but
		// not creating the connection.
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String urlwithcredential =  myApp.appConstants.BASE_URL +"SetSurvey";

		try {

			JSONObject paramObj = new PreLodedJSon();
			paramObj.put("UserType", userType);
			// Enum wrappers supply the wire values. A null surveyType or actiontypes throws and is
			// reported as DID_ERROR. userID is accepted but not put in the body.
			paramObj.put("SurveyType", surveyType.getSurveyType());
			paramObj.put("ActionType", actiontypes.getActionType());
			paramObj.put("QuestionID", questionID);
			paramObj.put("QuestionInfo", questionInfo);
			paramObj.put("UserResponseItemNo", userResponseItemNo);
			connection.post(urlwithcredential, paramObj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception e) {
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));
		}

	}



	/**
	 * Posts only the PreLodedJSon fields to Logout. It needs a live activity and session state for
	 * the token, class and user.
	 */
	public void Logout(FragmentActivity activity,DoWork doing){
		this.activity = activity;
		this.doing= doing;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		// The body is built separately so a construction failure can report DID_ERROR and return.
		// post itself runs outside any try.
		try
		{
			sendJobj = new PreLodedJSon();
		}catch(Exception ex){

			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.DID_ERROR, null));
			return;
		}

		String urlwithcredential =  myApp.appConstants.BASE_URL +"Logout";
		connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
	}



	/**
	 * Requests notes of one type for one reference, asking for the FULL data range.
	 * MaxAttemptRevisionID is sent as an empty string on every call, so the key is always present.
	 */
	public void GetNoteList(FragmentActivity activity,DoWork doing, String notetype, String noteRefID) {
		TAG="GetNotelist";
		this.activity = activity;
		this.doing= doing;


		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		try
		{
			JSONObject sendJobj = new PreLodedJSon();		
			sendJobj.put("NoteType", notetype);		
			sendJobj.put("NoteRefID", noteRefID);
			sendJobj.put("DataRangeType", DataRange.FULL.getDataRange());

			sendJobj.put("MaxAttemptRevisionID","");



			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetNotelist";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));
		}


	}


	/**
	 * Posts the note ID, taken from the itemID argument, to GetNoteInfo. A failure while building
	 * or posting becomes DID_ERROR.
	 */
	public void GetNoteInfo(FragmentActivity activity,DoWork doing, String itemID) {
		TAG="GetNoteInfo";
		this.activity = activity;
		this.doing= doing;


		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		try
		{
			JSONObject sendJobj = new PreLodedJSon();		
			sendJobj.put("NoteID", itemID);				

			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetNoteInfo";
			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{

			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));


		}


	}


	/**
	 * Posts only the PreLodedJSon fields. The URL is built before the try, and any failure inside
	 * it becomes DID_ERROR.
	 */
	public void GetGradeableItemsForStudent(FragmentActivity activity,DoWork doing) {
		TAG="GetGradeableItemsForStudent";
		this.activity = activity;
		this.doing= doing;

		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		String urlwithcredential =  myApp.appConstants.BASE_URL +"GetGradeableItemsForStudent";

		try
		{
			sendJobj = new PreLodedJSon();

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));
		}

	}

	/**
	 * Posts one gradeable item's attempt under ItemID, set from assignmentID. It includes attempt
	 * data, summary, system and final scores, completion flag, attempt id, student-scored flag,
	 * oral fluency data and maximum score. All of these are passed as strings, exactly as
	 * received.
	 */
	public void SaveAttemptDataForGradeableItem(FragmentActivity activity,DoWork doing,String assignmentID,String StudentAttemptData,String StudentAttemptSummary,String SystemScore,
			String FinalScore,String itemCompleted,String iaid,String isStudentScore,String orfData,String maxScore) {
		this.activity = activity;
		this.doing= doing;

		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		String urlwithcredential =  myApp.appConstants.BASE_URL +"SaveAttemptDataForGradeableItem";

		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new PreLodedJSon();

			sendJobj.put("ItemID", assignmentID);
			sendJobj.put("StudentAttemptData", StudentAttemptData);
			sendJobj.put("StudentAttemptSummary", StudentAttemptSummary);
			sendJobj.put("SystemScore", SystemScore);
			sendJobj.put("FinalScore", FinalScore);
			sendJobj.put("ItemCompleted", itemCompleted);
			sendJobj.put("IAID", iaid);
			sendJobj.put("IsStudentScored", isStudentScore);
			sendJobj.put("OralFluencyData", orfData);
			sendJobj.put("MaxScore", maxScore);

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			// For these methods, a failure shows the exception text as an alert instead of calling
			// DoWork. The alert is suppressed offline or when activity is null.
			ShowPopupMessages(ex.getMessage());
		}

	}


	/**
	 * Posts one attempt ID under IAID to GetAttemptDataForGradeableItem. A failure shows an alert
	 * instead of sending a reply.
	 */
	public void GetAttemptDataForGradeableItem(FragmentActivity activity,DoWork doing,String iaid) {
		TAG="GetAttemptDataForGradeableItem";
		this.activity = activity;
		this.doing= doing;

		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}

		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new PreLodedJSon();

			sendJobj.put("IAID", iaid);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetAttemptDataForGradeableItem";

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}

	}


	/**
	 * Posts only the PreLodedJSon fields to GetProjectionData. Failures are swallowed without a
	 * message.
	 */
	public void GetProjectionData(FragmentActivity activity, DoWork doing){
		this.activity = activity;
		this.doing= doing;
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		JSONObject sendJobj =null;
		try {
			sendJobj = new PreLodedJSon();

			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetProjectionData";

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);

		} catch (Exception ex){
		}
	}

	/**
	 * Returns one ClassStatus or null. If Content is an object, it is parsed and returned. If
	 * Content is an array, every element is parsed and the first is returned, so
	 * {"Content":[{..},{..}]} yields the first entry. An empty array, a missing Content key, or a
	 * null or malformed response yields null.
	 */
	public ClassStatus GetClassStatusParser(String response){

		JSONObject jsonObj = null;
		ClassStatus status = null;
		ArrayList<ClassStatus> list_data = null;

		try {

			jsonObj = new JSONObject(response); 
			if(jsonObj!=null){

				// get throws JSONException when Content is missing. If Content is JSON null,
				// getJSONObject throws instead. Both cases fall through to the final check and
				// return null.
				if(!(jsonObj.get("Content") instanceof JSONArray)){ 
					status = new ClassStatus(myApp);
					JSONObject jobj =jsonObj.getJSONObject("Content");
					status.parseJson(jobj);
					return status;
				}else{
					JSONArray jsonArray = jsonObj.getJSONArray("Content");
					list_data = new ArrayList<ClassStatus>();
					list_data = new ArrayList<ClassStatus>();
					Collections.synchronizedList(list_data);  
					if (jsonArray != null && jsonArray.length() > 0) {
						// If a later element fails to parse, the exception ends the loop, but the
						// entries already added are kept. With a bad third element, the first
						// entry is still returned.
						for (int index = 0; index < jsonArray.length(); index++) {
							ClassStatus data = new ClassStatus(myApp);
							data.parseJson(jsonArray.getJSONObject(index));
							list_data.add(data);
						} 
					} else {
						return null;
					}
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(list_data != null && list_data.size()>0)
			return list_data.get(0);
		else
			return null;
	}

	/**
	 * Requests a service token with app type, version, pass code and the last token. The body is a
	 * plain JSONObject, not PreLodedJSon, so it does not need a token already stored in the
	 * application.
	 */
	public void GetServiceTokenID(FragmentActivity activity,String appType,String appVersionNumber,String passCode,String lastTokenID,DoWork doing) {
		TAG="GetServiceTokenID";
		this.doing= doing;

		this.activity = activity;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		String urlwithcredential =  myApp.appConstants.BASE_URL +"GetServiceTokenID";
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new JSONObject();	
			sendJobj.put("AppType",appType);
			sendJobj.put("AppVersionNumber", appVersionNumber);
			sendJobj.put("PassCode", passCode);
			sendJobj.put("LastTokenID", lastTokenID); 


			connection.post(urlwithcredential, sendJobj.toString(),ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}

	}


	/**
	 * Returns the parsed classStudent array as a list. An empty array gives an empty list, not
	 * null. A missing key, or a null or malformed response, gives null. If element three of three
	 * fails, the exception stops the loop and the list holds the first two entries.
	 */
	public ArrayList<RosterForClass> GetRosterParser(String response){

		JSONObject jobj = null;
		JSONArray   classStudents = null;
		ArrayList<RosterForClass> list_data = null;

		try
		{
			jobj = new JSONObject(response);

			if (jobj != null)
			{

				classStudents = jobj.getJSONArray("classStudent");
				list_data = new ArrayList<RosterForClass>();
				list_data = new ArrayList<RosterForClass>();
				Collections.synchronizedList(list_data);
				if (classStudents != null)
				{
					for (int index = 0; index < classStudents.length(); index++)
					{		 
						RosterForClass data = new RosterForClass();
						data.parseJson(classStudents.getJSONObject(index));
						list_data.add(data);
					}

					return list_data;
				}

			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return list_data;

	}


	/**
	 * There is no network check and no activity, and failures are swallowed. A reply, if any, still goes
	 * to the DoWork given here.
	 */
	public void SetBulkLog(JSONObject bulkLog,DoWork doing){

		this.doing= doing;
		try
		{
			// activity is not updated, so a popup shown for the reply uses the activity left by an
			// earlier call.
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			String serviceURL =  myApp.appConstants.BASE_URL + "SetBulkLog";
			connection.post(serviceURL, bulkLog.toString(), ContentTypeHTTP.JSON);

		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * Only gradeID is added, as ProductGradeID. The tokenid, CallerUserID and CallerClassID
	 * arguments are not used, because the body takes those values from application state through
	 * PreLodedJSon.
	 */
	public void GetGradeInfoInDetail(FragmentActivity activity,String tokenid, String CallerUserID,String CallerClassID,String gradeID,DoWork doing) {
		TAG="GetGradeInfoInDetail";
		this.activity = activity;
		this.doing= doing;

		JSONObject sendJobj =null;
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new 	PreLodedJSon();

			sendJobj.put("ProductGradeID", gradeID);		


			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetGradeInfoInDetail";


			connection.post(urlwithcredential, sendJobj.toString(),ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}

	}

	public void ListOfAvailableCacheForProductGrades(FragmentActivity activity,DoWork doing) {
		TAG="ListOfAvailableCacheForProductGrades";
		this.doing= doing;

		this.activity = activity;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		// Sent as a GET to the person's local server address, not BASE_URL. The product code and
		// district ID are joined as path segments without encoding, for example the address
		// followed by "ListOfAvailableCacheForProductGrades/P1/D9".
		String serviceURL =  myApp.appConstants.lmgperson.getLocalServerIPAddress(myApp) + "ListOfAvailableCacheForProductGrades"+"/"+myApp.appConstants.selectedClass.getProductCode()+"/"+myApp.appConstants.lmgperson.getDistrictID();
		connection.get(serviceURL);
	}

	/**
	 * Stores the personal settings string exactly as given under PersonalSettings. A failure shows
	 * an alert instead of a reply.
	 */
	public void SaveUserSettings(FragmentActivity activity,DoWork doing,String personalSettings) {
		TAG="SaveUserSettings";
		this.activity = activity;
		this.doing= doing;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new PreLodedJSon();
			sendJobj.put("PersonalSettings", personalSettings);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"SaveUserSettings";

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}

	}

	/**
	 * Posts only the PreLodedJSon fields to GetUserSettings. A failure shows an alert.
	 */
	public void GetUserSettings(FragmentActivity activity,DoWork doing) {
		TAG="GetUserSettings";
		this.activity = activity;
		this.doing= doing;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new PreLodedJSon();
			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetUserSettings";

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}

	}

	/**
	 * The token, class and student come from the arguments, not application state, so this works
	 * without a selected class. The timestamp comes from ILITUtility.getCurrentTimestamp, not
	 * System.currentTimeMillis.
	 */
	public void GetCurrentBookForStudent(FragmentActivity activity,DoWork doing,String tokenid,String usrid,String classid)
	{
		TAG="GetCurrentBookForStudent";
		this.activity = activity;
		this.doing= doing;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new JSONObject();
			sendJobj.put("TokenID",tokenid);
			sendJobj.put("DeviceTimeStamp", ILITUtility.getCurrentTimestamp());
			sendJobj.put("CallerClassID", classid);
			sendJobj.put("StudentID", usrid);

			String urlwithcredential =  myApp.appConstants.BASE_URL +"GetCurrentBookForStudent"; 

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}


	}



	public void GetGradebookAttemptDataForStudApp(FragmentActivity activity,
			DoWork doing, String attemptIDs) {

		TAG="GetGradebookAttemptDataForStudApp";
		this.activity = activity;
		this.doing= doing;

		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		try
		{
			sendJobj = new PreLodedJSon();
			// Blank or whitespace-only IDs request the FULL range, and any other value requests
			// DELTA. A null attemptIDs throws and is reported as DID_ERROR before anything is sent.
			if(attemptIDs.trim().length()>0){
				sendJobj.put("DataRangeType", DataRange.DELTA.getDataRange());
			}else{
				sendJobj.put("DataRangeType", DataRange.FULL.getDataRange());
			}
			sendJobj.put("Item_Attempt_IDs", attemptIDs);
			// The selected class must be set. Its start date is sent with each gradebook attempt
			// request.
			sendJobj.put("classStartDate", myApp.appConstants.selectedClass.getClassStartDate());
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));
			return;
		}
		String urlwithcredential =  myApp.appConstants.BASE_URL +"GetGradebookAttemptDataForStudApp";
		// Outside any try, so a runtime exception from post reaches the caller.
		connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
	}

	/**
	 * Posts the current book's item ID with the token, class and student taken from the arguments.
	 * The body is a plain JSONObject with a millisecond timestamp.
	 */
	public void SetCurrentBookForStudent(FragmentActivity activity,DoWork doing,String tokenid,String usrid,String classid,String itemid)
	{
		TAG="SetCurrentBookForStudent";
		this.activity = activity;
		this.doing= doing;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		try
		{
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

			sendJobj = new JSONObject();
			sendJobj.put("TokenID",tokenid);
			sendJobj.put("DeviceTimeStamp", System.currentTimeMillis());
			sendJobj.put("CallerClassID", classid);
			sendJobj.put("StudentID", usrid);
			sendJobj.put("ItemID",itemid);
			String urlwithcredential =  myApp.appConstants.BASE_URL +"SetCurrentBookForStudent"; 

			connection.post(urlwithcredential, sendJobj.toString(), ContentTypeHTTP.JSON);
		}
		catch (Exception ex)
		{
			ShowPopupMessages(ex.getMessage());
		}


	}



	/**
	 * The tokenid, classID and userID arguments are not used. The body is only PreLodedJSon, and
	 * its construction failures become DID_ERROR.
	 */
	public void GetUserLevel(FragmentActivity activity, DoWork doing, String tokenid,
			String classID, String userID) {

		this.activity = activity;
		this.doing= doing;
		JSONObject sendJobj =null;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);

		try
		{
			sendJobj = new PreLodedJSon();
		}
		catch (Exception ex)
		{
			responseHandler.sendMessage(Message.obtain( 
					responseHandler, ILITHttpConnection.DID_ERROR,
					null));
			return;
		}

		String urlwithcredential =  myApp.appConstants.BASE_URL +"GetUserLevel";
		connection.post(urlwithcredential, sendJobj.toString(),ContentTypeHTTP.JSON);
	}



	/**
	 * The body comes from ILITMessagePackets.getLibraryProgressPacket for one item and is sent
	 * with the two-argument post, outside any try.
	 */
	public void GetLibraryProgress(FragmentActivity activity,DoWork doing, String itemID) {
		TAG="GetLibraryProgress";
		this.activity = activity;
		this.doing= doing;
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL =  myApp.appConstants.BASE_URL + "GetLibraryProgress";
		connection.post(serviceURL, ILITMessagePackets.getLibraryProgressPacket(myApp,itemID));

	}


	/**
	 * The tokenID argument is not used. The packet builder receives only myApp and itemID.
	 */
	public void GetLibraryProgressForClass(FragmentActivity activity,DoWork doing, String tokenID,String itemID) {
		TAG="GetLibraryProgressForClass";
		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL =  myApp.appConstants.BASE_URL + "GetLibraryProgressForClass";
		connection.post(serviceURL, ILITMessagePackets.getLibraryProgressForClassPacket(myApp,itemID));


	}

	/**
	 * params must already be a complete, serialised body. It is posted exactly as given with the
	 * two-argument post.
	 */
	public void SaveLibraryProgress(FragmentActivity activity,DoWork doing, String params) {
		TAG="SaveLibraryProgress";
		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL =  myApp.appConstants.BASE_URL + "SaveLibraryProgress";
		connection.post(serviceURL, params);

	}


	/**
	 * The body comes from ILITMessagePackets.getClassSettingsPacket. A runtime exception from
	 * building or posting reaches the caller.
	 */
	public void GetClassSettings(FragmentActivity activity,
			DoWork doing) {
		TAG = "GetClassSettings";
		this.activity = activity;
		this.doing= doing;

		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL =  myApp.appConstants.BASE_URL + "GetClassSettings";
		connection.post(serviceURL, ILITMessagePackets.getClassSettingsPacket(myApp));


	}

	public void GetCurrentWeekForClass(FragmentActivity activity, DoWork doing) {
		try {
			this.activity = activity;
			this.doing = doing;

			// Built before the network check. A PreLodedJSon failure, such as a null activity, is
			// printed, and it stops the offline message from being sent too.
			JSONObject sendJobj = new PreLodedJSon();
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "GetCurrentWeekForClass";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The method name differs from the endpoint, which is CheckAssignAutoScoreGradeableItems. It
	 * follows the same order as GetCurrentWeekForClass: body first, network check second, failures
	 * printed.
	 */
	public void CheckAndAssignGradeableItems(FragmentActivity activity,
			DoWork doing) {
		try {
			this.activity = activity;
			this.doing = doing;

			JSONObject sendJobj = new PreLodedJSon();
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "CheckAssignAutoScoreGradeableItems";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void GetBookReviewFeedback(FragmentActivity activity, DoWork doing, String itemIDs) {
		this.activity = activity;
		this.doing = doing;
		try {
			JSONObject sendJobj = new PreLodedJSon();
			sendJobj.put("ItemIDs", itemIDs);
			// Carries the same user ID that PreLodedJSon already put under CallerUserID.
			sendJobj.put("StudentID", myApp.appConstants.lmgperson.getUserID());
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "GetBookReviewFeedback";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts a rating, comments and comma-separated feedback tags for one item. Key names such as
	 * CSVFeebackTags are sent exactly as spelled.
	 */
	public void SaveBookReviewFeedback(FragmentActivity activity, DoWork doing,
			String itemID, String rating, String comments, String csvFeedback) {
		this.activity = activity;
		this.doing = doing;
		try {
			JSONObject sendJobj = new PreLodedJSon();
			sendJobj.put("ItemID", itemID);
			sendJobj.put("Rating", rating);
			sendJobj.put("Comments", comments);
			sendJobj.put("CSVFeebackTags", csvFeedback);
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "SaveBookReviewFeedback";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}


	}

	/**
	 * Posts a survey response, inventory data and term. The StudenInterestInventory key is sent
	 * exactly as spelled.
	 */
	public void SaveInterestInventory(FragmentActivity activity, DoWork doing, String surveyResponse,
			String studenInterestInventory, String inventoryTerm) {
		this.activity = activity;
		this.doing = doing;
		try {
			JSONObject sendJobj = new PreLodedJSon();
			sendJobj.put("SurveyResponse", surveyResponse);
			sendJobj.put("StudenInterestInventory", studenInterestInventory);
			sendJobj.put("InventoryTerm", inventoryTerm);
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "SaveInterestInventory";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * action is sent as given. The server decides from it whether to reserve or release the item.
	 */
	public void ReserveOrUnreserveBook(FragmentActivity activity, DoWork doing,
			String itemID, String action) {
		this.activity = activity;
		this.doing = doing;
		try {
			JSONObject sendJobj = new PreLodedJSon();
			sendJobj.put("ItemID", itemID);
			sendJobj.put("Action", action);
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "ReserveOrUnreserveBook";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts only the PreLodedJSon fields. The body is built before the network check, and failures
	 * are only printed.
	 */
	public void GetListOfReservedBooks(FragmentActivity activity, DoWork doing) {
		this.activity = activity;
		this.doing = doing;
		try {
			JSONObject sendJobj = new PreLodedJSon();
			ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
			if (!ILITUtility.checkNetwork(activity)) {
				responseHandler.sendMessage(Message.obtain(responseHandler,
						ILITHttpConnection.INTERNET_OFFLINE, null));
				return;
			}
			String webServiceURL = myApp.appConstants.BASE_URL + "GetListOfReservedBooks";
			connection.post(webServiceURL, sendJobj.toString(), ContentTypeHTTP.JSON);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void GetDistrictList(FragmentActivity activity, DoWork doing) {
		this.activity = activity;
		this.doing = doing;
		// This call has no connectivity check. The token is read from myApp rather than through
		// activity.
		JSONObject params = new JSONObject();
		try {
			params.put("TokenID",myApp.token.TokenID);
			params.put("DeviceTimeStamp",System.currentTimeMillis());
			params.put("ProductType","myeld");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL = myApp.appConstants.BASE_URL + "GetDistrictList";
		// Two-argument post, outside any try, so a runtime exception reaches the caller.
		connection.post(serviceURL, params.toString());
	}

	/**
	 * The body comes from ILITMessagePackets.GetUserFeedbackforAllBooksPacket and is sent with the
	 * two-argument post.
	 */
	public void GetUserFeedbackforAllBooks(FragmentActivity activity,DoWork doing) {
		TAG="GetUserFeedbackforAllBooks";
		this.activity = activity;
		this.doing = doing;
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL =  myApp.appConstants.BASE_URL + "GetUserFeedbackforAllBooks";
		connection.post(serviceURL, ILITMessagePackets.GetUserFeedbackforAllBooksPacket(myApp));

	}

	/**
	 * The body comes from ILITMessagePackets.getRecommendedBooksPacket. Nothing here is inside a
	 * try.
	 */
	public void GetRecommendedBooks(FragmentActivity activity,DoWork doing) {
		TAG="GetRecommendedBooks";
		this.activity = activity;
		this.doing = doing;
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		String serviceURL =  myApp.appConstants.BASE_URL + "GetRecommendedBooks";
		connection.post(serviceURL, ILITMessagePackets.getRecommendedBooksPacket(myApp));
	}

	public void GetClassList(FragmentActivity activity,DoWork doing, String userID) {
		TAG="GetClassList";
		this.activity = activity;
		this.doing = doing;
		// Created before the network check, as in GetClassStatus. The packet is built from myApp
		// and userID only.
		ILITHttpConnection connection = new ILITHttpConnection(responseHandler);
		if (!ILITUtility.checkNetwork(activity)) {
			responseHandler.sendMessage(Message.obtain(
					responseHandler, ILITHttpConnection.INTERNET_OFFLINE,
					null));
			return;
		}
		String webServiceURL =  myApp.appConstants.BASE_URL + "GetClassList";
		connection.post(webServiceURL, ILITMessagePackets.getClassListPacket(myApp,userID), ContentTypeHTTP.JSON);
	}

	/**
	 * Shows nothing when activity is null or the app is offline. Any activity that is not the student
	 * screen is cast to ILITLoginActivity, so activity must be one of those two.
	 */
	private void ShowPopupMessages(String msg) {

		// Logs with the shared static TAG, so the name shown is the last one set by any request
		// method.
		ILITUtility.log(TAG, "ShowPopupMessages");
		// Alerts are suppressed when the app is in offline mode, even though the network check may
		// have passed.
		if (activity != null && !myApp.isOfflineMode) {
			if(activity instanceof ILITStudentActivity) {
				((ILITStudentActivity) this.activity).showAlert(msg, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
			}else{
				((ILITLoginActivity) this.activity).showAlert(msg, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
			}

		}
	}

}
