package com.dranonix.ilit.student.view20;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.dranonix.ilit.network.NetworkReceiver;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.network.callservice.OfflineDataSyncManager;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.ILITMessagePackets;
import com.dranonix.ilit.utility.ILITOnDemandDownload;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.VerbIDs;
import com.dranonix.myeld.student.viewbts2017.R;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentActivity extends StateSafeClass implements View.OnClickListener,
		ILITCustomDialogError.ILITCustomDialogErrorListener, NetworkReceiver.NetworkInfoListener,
		ILITBroadcastView.BroadcastListener, ILITPDFViewListener, BuzzAlert.ILITBuzzViewListener,
		ILITAssignmentBroadcastView.AssignmrntBroadcastListener, OfflineDataSyncManager.OfflineDataSyncManagerListener {

	ILITWebview webView;
	private Button bottomBarReview;

	protected boolean broadcastOn;

	private String currentEbookId = "";
	private String currentEbookName = null;
	public String currentItemId = "";

	private LinearLayout bottomBarTabContainer;
	private ILITPDFView pdfView;

	private boolean isPDF = false;
	private boolean isPDFBroadcast = false;
	private ILITBroadcastedPDFView broadcastedPdfView;

	private boolean isOnline;
	public long itemLaunchTime;

	public AsyncTask currentdownloader = null;

	private ReaderController m_vPDF = null;
	private Document doc = null;
	private PDFFileStream stream = null;
	private OnDemandHandler onDemandHandler;

	private ILITBroadcastView epubBroadcastView;
	private boolean isEbookBroadcast;
	private ClassStatus getClassStatus = null;

	/**
	 * Adds the cloud sync and offline content flags of the current book and
	 * the RATA book to the given response.
	 *
	 * @param response
	 * @return jsonresponseString
	 */
	
	private String getCurrentBookForStudentData(String response) {
		JSONObject readingDetails = null;
		try {
			JSONObject jobj = new JSONObject(response);

			JSONObject content = jobj.getJSONObject("Content");

			// Both IDs are required keys; getString throws JSONException if either is missing,
			// which ends the method at the catch.
			String ratabook_ItemID = content.getString("Ratabook_ItemID");
			String mycurrent_book_item_Id = content
					.getString("mycurrent_book_item_Id");

			// Working on a copy keeps the parsed "Content" object untouched while the sync and
			// offline flags are added.
			JSONObject contentDict = new JSONObject(content.toString());
			contentDict
					.put("Ratabook_SyncedWithCloud",
							DBHelper.getInstance(myApp,
									getApplicationContext())
									.getIsSyncWithCloudinOfflineTable(
											ratabook_ItemID));
			contentDict.put("MycurrentReading_SyncedWithCloud", DBHelper
					.getInstance(myApp, getApplicationContext())
					.getIsSyncWithCloudinOfflineTable(mycurrent_book_item_Id));

			JSONObject rataBookDetailsObj = DBHelper.getInstance(myApp,
					getApplicationContext())
					.getContentDownloadedDetailsFromPGI(ratabook_ItemID);
			JSONObject currentReadingDetailsObj = DBHelper.getInstance(myApp,
					getApplicationContext()).getContentDownloadedDetailsFromPGI(
					mycurrent_book_item_Id);

			// The emptiness test runs before the null test, so a null result throws
			// NullPointerException rather than falling to the else branch; offline is 1 only when
			// both JSON and images are flagged 1.
			if (currentReadingDetailsObj.length() != 0
					&& currentReadingDetailsObj != null
					&& currentReadingDetailsObj.getInt("IS_JSON_DOWNLOADED") == 1
					&& currentReadingDetailsObj.getInt("IS_IMAGE_DOWNLOADED") == 1) {
				contentDict.put("MyCurrentBook_ContentOffline", 1);

			} else {
				contentDict.put("MyCurrentBook_ContentOffline", 0);
			}
			if (rataBookDetailsObj.length() != 0 && rataBookDetailsObj != null
					&& rataBookDetailsObj.getInt("IS_JSON_DOWNLOADED") == 1
					&& rataBookDetailsObj.getInt("IS_IMAGE_DOWNLOADED") == 1) {
				contentDict.put("Ratabook_ContentOffline", 1);

			} else {
				contentDict.put("Ratabook_ContentOffline", 0);
			}

			// The whole response is copied and its "Content" replaced, so every other top-level
			// field of the response is passed through unchanged.
			readingDetails = new JSONObject(jobj.toString());
			readingDetails.put("Content", contentDict);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing fails before readingDetails is assigned, this throws NullPointerException
		// instead of returning the original response.
		return readingDetails.toString();
	}

	/**
	 * This method is used for getting all book feedback
	 * 
	 */
	private void GetUserFeedbackforAllBooks() {
		new CallWebAPI(myApp).GetUserFeedbackforAllBooks(
				ILITStudentActivity.this, new DoWork() {
					@Override
					public void PostdoWork(Object obj) {
						if (webView != null) {
							// The result is placed inside single quotes in a JavaScript call, so a
							// single quote in the data would break the call.
							webView.loadUrl("javascript:GetUserFeedbackforAllBooksCallback('"
									+ obj.toString() + "')");
						}
					}
				});
	}


	/**
	 * Sends the cached library data stored for the key to the web view.
	 * @param keyID
	 */
	
	private void sendLibraryCacheDataToHTML(String keyID) {
		JSONObject cacheData = DBHelper.getInstance(myApp,
				getApplicationContext()).getCacheGenDataForKeyID(keyID);
		// When no cache row exists for the key, nothing is sent to the web view.
		if (cacheData != null) {
			try {
				String keydata = cacheData.getString("key_data");
				if (webView != null) {
					webView.loadUrl("javascript:GetUserFeedbackforAllBooksCallback('"
							+ keydata + "')");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * <!-- This API is used for enabling and disabling bottom tabs -->
	 * 
	 * @param isDisabled
	 */
	private void disableNativeBottomBar(boolean isDisabled) {
		// Every tab in the container is toggled, plus the review button, which sits outside it and
		// may be absent.
		for (int i = 0; i < bottomBarTabContainer.getChildCount(); i++) {
			View child = bottomBarTabContainer.getChildAt(i);
			child.setEnabled(!isDisabled);
		}
		if(bottomBarReview!=null){
			bottomBarReview.setEnabled(isDisabled?false:true);
		}

	}


	/**
	 * <!--This method is used to launch the current ebook. An ebook is sent to
	 * the web view, a PDF is opened in the PDF view-->
	 * 
	 * @param isFirstLaunch
	 */
	
	private void launchEbook(boolean isFirstLaunch) {
		ILITUtility.log("ILITStudentActivity", "launchEbook : isPDF" + isPDF);
		// Epub books go to the web view as a JSON packet; PDF books, broadcast or not, open in the
		// native reader.
		if (!isPDF && !isPDFBroadcast) {
			// On first launch itemLaunchTime keeps the value set before this call, so the logged
			// duration covers the whole start-up.
			if (!isFirstLaunch)
				itemLaunchTime = System.currentTimeMillis();
			String ebookInfo;
			JSONObject ebookInfoObj = null;
			if (getClassStatus != null) {

				// A blank RATA book ID is sent as an empty string; without class status unit and
				// week are empty as well.
				if (!getClassStatus.getCurrentRATABookID().trim().equals("")) {
					ebookInfo = ILITMessagePackets.getEbookLauchPacket(myApp,
							currentEbookId, getClassStatus.getCurrentUnit(),
							getClassStatus.getCurrentWeek(),
							getClassStatus.getCurrentRATABookID());
				} else {
					ebookInfo = ILITMessagePackets.getEbookLauchPacket(myApp,
							currentEbookId, getClassStatus.getCurrentUnit(),
							getClassStatus.getCurrentWeek(), "");
				}
			} else {
				ebookInfo = ILITMessagePackets.getEbookLauchPacket(myApp,
						currentEbookId, "", "", "");
			}

			try {
				ebookInfoObj = new JSONObject(ebookInfo);
				// The web view receives "1" when offline and "0" when online, the inverse of
				// isOnline.
				ebookInfoObj.put("isOffline", isOnline ? "0" : "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// If the packet was not valid JSON, ebookInfoObj is still null here and this line
			// throws.
			ILITUtility.log("ILITStudentActivity", "EbookInfoCallback : "
					+ ebookInfoObj.toString());

			if (webView != null) {
				webView.loadUrl("javascript:GetEbookInfoCallback('"
						+ ebookInfoObj.toString() + "')");

			}

			// The same packet is forwarded to the broadcast view only during an ebook broadcast,
			// so both views show the same book.
			if (isBroadCastViewOpen() && isEbookBroadcast) {
				epubBroadcastView.callbackWebView("javascript:GetEbookInfoCallback('"
						+ ebookInfoObj.toString() + "')");
			}
		} else {
			
			if (isPDFBroadcast) {
				openBroadcastedPDF(currentEbookId);
			} else {
				openManualPDF(currentEbookId);
			}
		}

	}

	

	/**
	 * This method is used to open a pdf book in the pdf view
	 * 
	 * @param bookID
	 */
	private void openManualPDF(String bookID) {
		Log.d("ILITStudentActivity", "openPDf : isPDFBroadcast=>" + isPDFBroadcast);
		hideProgressDialog();
		String pdfPath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productLibraryFolderPath + "/" + bookID
				+ "/" + bookID + ".pdf";

		File pdfFile = new File(pdfPath);

		if (pdfFile.exists()) {
			// Any previously open view, document and stream are released before a new book is
			// opened, so only one PDF is held at a time.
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

			// After the releases above these fields are always null, so these checks always create
			// fresh instances.
			if (doc == null)
				doc = new Document();
			if (stream == null)
				stream = new PDFFileStream(); // create pdf stream instance
			if (m_vPDF == null)
				m_vPDF = new ReaderController(this); // create pdf view instance

			ILITUtility.log("READER ACTIVITY:", "PDFFIEL NAME : " + pdfPath);

			// The stream must be opened before the document reads from it.
			stream.open(pdfPath); // open pdf file as stream
			int ret = doc.OpenStream(stream, null); // open document

			// Every non-zero result finishes the activity, but execution continues to open the
			// view below, because finish() does not return from this method.
			switch (ret) {
			case -1:
				finish();
				break;
			case -2:
				finish();
				break;
			case -3:
				finish();
				break;
			case -10:
				finish();
				break;
			case 0: // ok
				break;
			default:
				finish();
				break;
			}
			m_vPDF.open(doc); // open pdf view

			if (pdfView != null && m_vPDF != null) {
				pdfView.attachPDFView(m_vPDF, currentEbookName);
				pdfView.setOpen(true);
				pdfView.setVisibility(View.VISIBLE);
				pdfView.setMediaID(bookID);
			}

			currentEbookId = bookID;

			// The launch event spans from itemLaunchTime to now; the time is only reset for
			// non-first launches in launchEbook.
			ILITEventLogger
					.getInstance(myApp)
					.setSYSLRSLogPacket(
							VerbIDs.ItemLaunched,
							getConcatenatedBookId(bookID),
							"",itemLaunchTime,
							System.currentTimeMillis(), ILITEventLogger.LOGType.LRS);

			// Google Analytics || Book Content Screen view
			String label = "Book:-";
			// A failed name lookup is logged and the label stays "Book:-", so analytics is still
			// sent.
			try {
				String itemName = DBHelper.getInstance(myApp,
						getApplicationContext()).getPGIValue(
						"ITEM_DISPLAY_NAME",
						bookID,
						myApp.appConstants.gradeinfo.GradeCode,
						myApp.appConstants.selectedClass.getProductCode());
				label += itemName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			setGoogleAnalyticsForItemLaunch(label);
		} else {
			// pdf not found Message
			showAlert(getString(R.string.alert_msg_file_not_found),
					3);
		}
	}

	/**
	 * This method is used to open broadcasted pdf file that launched by teacher
	 * when broadcast started
	 * 
	 * @param bookID
	 */
	private void openBroadcastedPDF(String bookID) {
		Log.d("ILITStudentActivity", "openPDf : isPDFBroadcast=>" + isPDFBroadcast);
		hideProgressDialog();
		String pdfPath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productLibraryFolderPath + "/" + bookID
				+ "/" + bookID + ".pdf";

		// The path is built as location/libraryFolder/bookID/bookID.pdf, for example
		// ".../library/B12/B12.pdf".
		File pdfFile = new File(pdfPath);

		if (pdfFile.exists()) {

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

			if (doc == null)
				doc = new Document();
			if (stream == null)
				stream = new PDFFileStream(); // create pdf stream instance
			if (m_vPDF == null)
				m_vPDF = new ReaderController(this); // create pdf view instance

			ILITUtility.log("READER ACTIVITY:", "PDFFIEL NAME : " + pdfPath);

			stream.open(pdfPath); // open pdf file as stream
			int ret = doc.OpenStream(stream, null); // open document

			switch (ret) {
			case -1:
				finish();
				break;
			case -2:
				finish();
				break;
			case -3:
				finish();
				break;
			case -10:
				finish();
				break;
			case 0: // ok
				break;
			default:
				finish();
				break;
			}
			m_vPDF.open(doc); // open pdf

			if (broadcastedPdfView != null && m_vPDF != null) {
				broadcastedPdfView.attachPDFView(m_vPDF, currentEbookName);
				broadcastedPdfView.setOpen(true);
				broadcastedPdfView.setVisibility(View.VISIBLE);
				broadcastedPdfView.setMediaID(bookID);

				// The broadcast PDF view is raised above other views only when no live broadcast
				// overlay is on.
				if (!broadcastOn)
					broadcastedPdfView.bringToFront();
			}

			currentEbookId = bookID;
			
			ILITEventLogger
					.getInstance(myApp)
					.setSYSLRSLogPacket(
							VerbIDs.ItemLaunched,
							getConcatenatedBookId(bookID),
							"",itemLaunchTime,
							System.currentTimeMillis(), ILITEventLogger.LOGType.LRS);

			// Google Analytics || Book Content Screen view
			String label = "Book:-";
			try {
				String itemName = DBHelper.getInstance(myApp,
						getApplicationContext()).getPGIValue(
						"ITEM_DISPLAY_NAME",
						bookID,
						myApp.appConstants.gradeinfo.GradeCode,
						myApp.appConstants.selectedClass.getProductCode());
				label += itemName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			setGoogleAnalyticsForItemLaunch(label);
		} else {
			// pdf not found Message
			showAlert(getString(R.string.alert_msg_file_not_found),
					3);
		}
	}

	/**
	 * This method is used to download the script package of the current
	 * assignment, creating its folders first if needed
	 * 
	 */
	private void getAssignmentContentOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getAssignmentContentOnDevice : ");

		String assgnDir = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId;
		File assgn = new File(assgnDir);

		// The media folder is created only together with a new assignment folder; an existing
		// folder is assumed to already contain it.
		if (!assgn.isDirectory()) {
			ILITUtility.log("ILITStudentActivity", "Making FOLDER: " + assgnDir);
			assgn.mkdirs();

			// Create Media Dir
			makeDir("/media", assgnDir);
		}

		// The download URL and target folder follow the pattern
		// assignmentPath/GradeCode/itemId_js.zip into location/assignmentFolder/GradeCode/itemId.
		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_js.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId;

		// The number passed identifies the download kind to the handler: 5 script, 6 images, 8
		// audio, 9 video.
		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				5, ILITStudentActivity.this);
		// Only the latest task is kept in currentdownloader; starting another download replaces
		// the reference to an earlier one.
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		// The thread pool executor lets this download run in parallel with other async tasks
		// instead of waiting on the serial queue.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

	private void makeDir(String subDir, String loc) {
		File folder = new File(loc + subDir);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
	}

	/**
	 * This method return true, if ebook content (json and images) for particular
	 * ebook are already downloaded on device.
	 * 
	 * @param bookID
	 * @return boolean
	 */
	private boolean isEBookContentExists(String bookID) {
		boolean isavailable = false;

		String IS_JSON_DOWNLOADED = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue(
				"IS_JSON_DOWNLOADED",
				bookID,
				myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		String IS_IMAGE_DOWNLOADED = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue(
				"IS_IMAGE_DOWNLOADED",
				bookID,
				myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productLibraryFolderPath + "/" + bookID;

		File f = new File(filePath);
		// Content counts as present only when the book folder exists and both the JSON and image
		// flags read "1".
		if (f.isDirectory()) {
			// The flags are compared as "1".equals would not be; a null value from the lookup
			// throws here.
			if (f.exists() && IS_JSON_DOWNLOADED.equals("1")
					&& IS_IMAGE_DOWNLOADED.equals("1")) {
				isavailable = true;
			}
		}
		return isavailable;
	}

	/**
	 * This method return true, if assignment content for particular assignment
	 * are already downloaded on device.
	 * 
	 * @return boolean
	 */
	private boolean isAssignmentContentExists() {
		String valJson = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue("IS_JSON_DOWNLOADED",
				currentItemId, myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		String valImage = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue("IS_IMAGE_DOWNLOADED",
				currentItemId, myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		// video download state is not checked
		String valVideo = "1";

		String valAudio = DBHelper.getInstance(myApp,
				getApplicationContext()).getPGIValue("IS_AUDIO_DOWNLOADED",
				currentItemId, myApp.appConstants.gradeinfo.GradeCode,
				myApp.appConstants.selectedClass.getProductCode());

		// All of JSON, image and audio must be "1"; video is forced to "1" so it never blocks this
		// check.
		return (valJson.equals("1") && valImage.equals("1")
				&& valAudio.equals("1") && valVideo.equals("1"));

	}

	/**
	 * This method is used to download the image media of the current
	 * assignment
	 * 
	 */
	private void getMediaOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getLessonMediaOnDevice : ");

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_image.zip";

		// Images, audio and video all unpack into the same media subfolder of the assignment.
		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "/media";

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				6, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

	/**
	 * This method is used to download lesson audio
	 * 
	 */
	private void getAudioOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getLessonAudioOnDevice : ");

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_audio.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "/media";

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				8, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

	/**
	 * This method is used to download lesson video
	 * 
	 */
	private void getVideoOnDevice() {
		ILITUtility.log("ILITStudentActivity", "getVideoOnDevice : ");

		String download_url = myApp.appConstants.gradeinfo.assignmentPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "_video.zip";

		String filePath = myApp.appConstants.location + "/"
				+ myApp.appConstants.productAssignmentFolderPath + "/"
				+ myApp.appConstants.gradeinfo.GradeCode + "/" + currentItemId
				+ "/media";

		ILITOnDemandDownload downloadTask = new ILITOnDemandDownload(
				9, ILITStudentActivity.this);
		currentdownloader = downloadTask;
		downloadTask.setDownloadHandler(onDemandHandler);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { download_url, filePath });
	}

}
