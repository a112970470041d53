package com.dranonix.ilit.student.view20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dranonix.ilit.subview.BuzzAlert;
import com.dranonix.ilit.utility.DownloadItem;
import com.dranonix.ilit.utility.QueueDS;
import com.dranonix.myeld.student.viewbts2017.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Jobs 7-12: what the teacher does, reading a book, on-demand and background content. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest extends AppHost {
	/**
	 * The last URL loaded into the overlay's web view.
	 */
	private static String page(View view) {
		return shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void broadcastsOpenTheirViewsAndCloseWhenTheyEnd() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// Overlays are looked up once; the asserts below rely on the screen keeping the same view
		// objects across broadcasts.
		final View media = AppHost.overlay(screen, ILITMediaBroadcastView.class);
		final View epub = AppHost.overlay(screen, ILITBroadcastView.class);
		final View assignment = AppHost.overlay(screen, ILITAssignmentBroadcastView.class);
		final ILITBroadcastedPDFView pdf = AppHost.overlay(screen, ILITBroadcastedPDFView.class);

		AppHost.teacher("C1", "B", "{\"MediaID\":\"m1\",\"MediaType\":\"image\",\"MediaFullURL\":\"unit1/picture1.png\"}");
		assertTrue(AppHost.runUntil(() -> shown(media)));
		assertTrue(page(media).endsWith("/App/broadcast.html"));
		// An empty action with null data ends the current broadcast.
		AppHost.teacher("C1", "", "null");
		assertTrue(AppHost.runUntil(() -> !shown(media)));

		// The fields of MediaFullURL are separated by "|||", and the URL loads as given under
		// /App/ebookplayer/.
		AppHost.teacher("C1", "B", "{\"MediaID\":\"b2\",\"MediaType\":\"ebook\",\"MediaFullURL\":\"index.html?bookId=b2|||City Lights|||epub|||800|||2\"}");
		assertTrue(AppHost.runUntil(() -> shown(epub)));
		assertTrue(page(epub).endsWith("/App/ebookplayer/index.html?bookId=b2|||City Lights|||epub|||800|||2"));
		// an assignment broadcast closes the book, whose view comes back when it ends
		AppHost.teacher("C1", "AA", "{\"MediaID\":\"a1\",\"MediaFullURL\":\"assignment.html?itemId=a1\"}");
		assertTrue(AppHost.runUntil(() -> shown(assignment) && !shown(epub)));
		assertTrue(page(assignment).endsWith("/App/assignment.html?itemId=a1"));
		AppHost.teacher("C1", "", "null");
		assertTrue(AppHost.runUntil(() -> !shown(assignment) && shown(epub)));

		// An ebook of type pdf goes to the PDF view, whose container holds one child once the book
		// opens.
		AppHost.teacher("C1", "B", "{\"MediaID\":\"b1\",\"MediaType\":\"ebook\",\"MediaFullURL\":\"b1|||The River|||pdf|||1200|||2\"}");
		assertTrue(AppHost.runUntil(() -> shown(pdf) && ((ViewGroup) pdf.findViewById(R.id.pdfContainerViewID)).getChildCount() == 1));
		// The student cannot go back while the broadcast runs.
		assertFalse(pdf.isBackbuttonEnable());
		AppHost.teacher("C1", "", "null");
		// the student may leave the PDF once the broadcast ends
		assertTrue(AppHost.runUntil(pdf::isBackbuttonEnable));

		// the student leaves it; a broadcast of the book, whose file no longer opens, ends the screen unshown
		pdf.findViewById(R.id.backButtonID).performClick();
		Files.write(new File(screen.myApp.appConstants.location, "content/myeld_p1/library/b1/b1.pdf").toPath(), "not a PDF".getBytes("UTF-8"));
		AppHost.teacher("C1", "B", "{\"MediaID\":\"b1\",\"MediaType\":\"ebook\",\"MediaFullURL\":\"b1|||The River|||pdf|||1200|||2\"}");
		assertTrue(AppHost.runUntil(screen::isFinishing));
		// The failed open leaves the container empty.
		assertEquals(0, ((ViewGroup) pdf.findViewById(R.id.pdfContainerViewID)).getChildCount());
	}

	@Test
	public void surveyAndPollShowTheQuestionAndSendTheChosenAnswer() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		final ILITStudentQuizView2 quiz = AppHost.overlay(screen, ILITStudentQuizView2.class);
		AppHost.teacher("C1", "S", "{\"QuestionID\":\"q1\",\"QuestionInfo\":{\"survey\":{\"content\":\"Did you like the book?\",\"question_id\":\"q1\","
				+ "\"answers\":[{\"answer_text_html\":\"Yes\"},{\"answer_text_html\":\"No\"}]}}}");
		assertTrue(AppHost.runUntil(() -> shown(quiz)));
		assertEquals("Survey", ((TextView) quiz.findViewById(R.id.titleBarID)).getText().toString());
		assertEquals("Did you like the book?", ((TextView) quiz.findViewById(R.id.stu_flipQuizQuestionTVId)).getText().toString());
		quiz.findViewById(R.id.submit).performClick();
		// Submitting with no answer chosen gives the select-an-option alert.
		assertEquals(screen.getString(R.string.survey_option_select), LoginTest.alertText());

		AppHost.teacher("C1", "AP", "{\"QuestionID\":\"q2\",\"QuestionInfo\":{\"survey\":{\"content\":\"Which book next?\",\"question_id\":\"q2\","
				+ "\"answers\":[{\"answer_text_html\":\"The River\"},{\"answer_text_html\":\"City Lights\"}]}}}");
		assertTrue(AppHost.runUntil(() -> "Poll".equals(((TextView) quiz.findViewById(R.id.titleBarID)).getText().toString())));
		ViewGroup options = (ViewGroup) quiz.findViewById(R.id.viewContainerID);
		// The options sit one child along, so child 2 holds the second answer, which is sent below
		// as "b".
		assertEquals("City Lights", ((TextView) options.getChildAt(2).findViewById(R.id.optionTV)).getText().toString());
		options.getChildAt(2).performClick();
		quiz.findViewById(R.id.submit).performClick();
		assertTrue(AppHost.runUntil(() -> shown(quiz.findViewById(R.id.stu_flip_bottomBarRLId))));
		assertEquals("b", AppHost.server.surveyAnswers.get(0).getString("UserResponseItemNo"));
		assertEquals("q2", AppHost.server.surveyAnswers.get(0).getString("QuestionID"));
	}

	@Test
	public void buzzShowsStarsAndCommentAndCloses() throws Exception {
		AppHost.studentScreen();
		AppHost.teacher("C1", "BZ", "{\"MediaType\":\"buzz\",\"QuestionInfo\":{\"buzzId\":\"bz1\",\"starCount\":\"3\",\"comment\":\"Great reading!\"}}");
		// The buzz arrives asynchronously as a dialog, so this waits for it.
		assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof BuzzAlert));
		BuzzAlert buzz = (BuzzAlert) ShadowDialog.getLatestDialog();
		// starCount arrives as the string "3" and shows as 3 stars.
		assertEquals(3f, ((RatingBar) buzz.findViewById(R.id.ratingBar1)).getRating(), 0f);
		assertEquals("Great reading!", ((TextView) buzz.findViewById(R.id.buzzcomment)).getText().toString());
		buzz.findViewById(R.id.close).performClick();
		assertFalse(buzz.isShowing());
	}

	@Test
	public void aPdfBookIsFetchedOpenedAndItsReadingSavedOnClose() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		final ILITPDFView pdf = AppHost.overlay(screen, ILITPDFView.class);
		AppHost.bridge(screen, "GetPDFInfo", "{\"BookID\":\"b1\",\"BookTitle\":\"The River\",\"BookType\":\"pdf\",\"WordCount\":1200,\"BookNumPage\":2}", null);
		final ViewGroup reader = (ViewGroup) pdf.findViewById(R.id.pdfContainerViewID);
		assertTrue(AppHost.runUntil(() -> reader.getChildCount() == 1));
		assertTrue(new File(screen.myApp.appConstants.location, "content/myeld_p1/library/b1/b1.pdf").isFile());
		assertEquals("PDF: 2 page(s)", ((TextView) reader.getChildAt(0)).getText().toString());
		// Lets real time pass so the seconds saved on close are not 0, as the check below asserts.
		AppHost.runFor(1500);
		pdf.findViewById(R.id.backButtonID).performClick();
		assertFalse(shown(pdf));
		// The save on close runs in the background, so the check is repeated until it appears.
		assertTrue(AppHost.runUntil(() -> AppHost.bridge(screen, "GetLibraryProgress", "{\"itemId\":\"b1\"}", "GetLibraryProgressCallback").contains("TotalNumberOfSecondsSpent")));
		assertFalse(AppHost.bridge(screen, "GetLibraryProgress", "{\"itemId\":\"b1\"}", "GetLibraryProgressCallback").contains("TotalNumberOfSecondsSpent\\\":0"));

		// 700 words read in other weeks, none this week (stored as "words|seconds" or as an older
		// plain number): a minute at 600 words a page reaches the book's 1200, counted once
		for (Object thisWeek : new Object[] {"0|0", 0}) {
			// The server's stored object is changed in place, so the app's next fetch sees 700
			// words.
			JSONObject cloud = AppHost.server.progress("C1", "U1", "Sb1");
			JSONObject details = new JSONObject(cloud.getString("ProgressDataDetails"));
			JSONObject weeks = details.getJSONObject("WordCountObj");
			weeks.put(weeks.keys().next(), thisWeek);
			cloud.put("TotalNumberOfWordsRead", 700).put("ProgressDataDetails", details.toString());
			AppHost.bridge(screen, "GetPDFInfo", "{\"BookID\":\"b1\",\"BookTitle\":\"The River\",\"BookType\":\"pdf\",\"WordCount\":1200,\"BookNumPage\":2}", null);
			assertTrue(AppHost.runUntil(() -> reader.getChildCount() == 1));
			AppHost.runFor(500);
			// the book has been open a minute
			java.lang.reflect.Field opened = ILITStudentActivity.class.getDeclaredField("currentPDFopenTime");
			opened.setAccessible(true);
			// Moving the open time back 60000 ms counts a minute on close without waiting for one.
			opened.setLong(screen, opened.getLong(screen) - 60000);
			pdf.findViewById(R.id.backButtonID).performClick();
			assertTrue(AppHost.runUntil(() -> AppHost.server.progress("C1", "U1", "Sb1").getInt("TotalNumberOfWordsRead") != 700));
			// The total stops at 1200, the book's word count, even when this runs a second time.
			assertEquals(1200, AppHost.server.progress("C1", "U1", "Sb1").getInt("TotalNumberOfWordsRead"));
		}

		// a book file that no longer opens ends the screen and is not shown
		Files.write(new File(screen.myApp.appConstants.location, "content/myeld_p1/library/b1/b1.pdf").toPath(), "not a PDF".getBytes("UTF-8"));
		AppHost.bridge(screen, "GetPDFInfo", "{\"BookID\":\"b1\",\"BookTitle\":\"The River\",\"BookType\":\"pdf\",\"WordCount\":1200,\"BookNumPage\":2}", null);
		// No wait is needed: the failed open finishes the screen during the bridge call's idle.
		assertTrue(screen.isFinishing());
		assertEquals(0, reader.getChildCount());
	}

	@Test
	public void assignmentContentIsFetchedOnDemandWithItsVideoList() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// Content fetched on demand lands under curriculum/g6/ in a folder named by its item id.
		File item = new File(screen.myApp.appConstants.location, "content/myeld_p1/curriculum/g6/a1");
		AppHost.bridge(screen, "GetAssignmentTOCInfo", "{}", "GetAssignmentTOCInfoCallback");
		String launch = AppHost.bridge(screen, "GetAssignmentSlidesInfo", "{\"itemId\":\"a1\",\"itemType\":\"assignment\"}", "GetAssignmentSlidesInfoCallback");
		assertTrue(launch, launch.contains("a1.js"));
		for (String file : new String[] {"a1.js", "media/q1.txt", "media/filelist_video.xml", "media/q1_audio.txt"})
			assertTrue(file, new File(item, file).isFile());
		AppHost.bridge(screen, "GetAttemptDataForGradeableItem", "{\"itemAttemptId\":\"IA-C1-U1-a1\",\"itemId\":\"a1\"}", "GetAttemptDataCallback");
		// The video in filelist_video.xml downloads in the background after attempt data is asked
		// for.
		assertTrue(AppHost.runUntil(() -> new File(item, "media/clip1.mp4").isFile()));
	}

	@Test
	public void queuedAudioAndVideoDownloadInTheBackgroundAndTheQueueReadsBackAfterARestart() throws Exception {
		final ILITStudentActivity first = AppHost.studentScreen();
		final File media = new File(first.myApp.appConstants.location, "content/myeld_p1/curriculum/g6/media");
		assertTrue(AppHost.runUntil(() -> new File(media, "unit1_audio.txt").isFile() && new File(media, "unit1_video.txt").isFile()));

		// a queue left on disk by a screen that stopped is read back when the screen opens again
		new File(media, "unit1_audio.txt").delete();
		new File(media, "unit1_video.txt").delete();
		QueueDS<DownloadItem> queue = new QueueDS<DownloadItem>();
		queue.push(new DownloadItem("myeld_p1/g6_audio.zip", 2, "audio.zip", true));
		queue.push(new DownloadItem("myeld_p1/g6_video.zip", 0, "video.zip", true));
		// The name must be the one the screen reads back, spelling included.
		queue.SaveToDisk(first, "BKGDownlaodQC1_myeld_p1.png");
		// With the in-memory queue cleared, the new screen can only get the queue from disk.
		first.myApp.urlQueue = null;
		// Same intent and same process: no newProcess runs, so only the queue on disk carries
		// over.
		Robolectric.buildActivity(ILITStudentActivity.class, AppHost.studentIntent).setup();
		assertTrue(AppHost.runUntil(() -> new File(media, "unit1_audio.txt").isFile() && new File(media, "unit1_video.txt").isFile()));
	}

	@Test
	public void contentThatCanNotBeHadGivesItsAlerts() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		AppHost.bridge(screen, "GetAssignmentSlidesInfo", "{\"itemId\":\"zz9\",\"itemType\":\"assignment\"}", null);
		// An unknown item gives the no-content alert at once, with no wait.
		assertEquals(screen.getString(R.string.alert_nocontent_db), LoginTest.alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();

		// the server goes away before a book is fetched
		AppHost.stopServer();
		try {
			final ILITPDFView pdf = AppHost.overlay(screen, ILITPDFView.class);
			AppHost.bridge(screen, "GetPDFInfo", "{\"BookID\":\"b1\",\"BookTitle\":\"The River\",\"BookType\":\"pdf\",\"WordCount\":1200,\"BookNumPage\":2}", null);
			assertTrue(AppHost.runUntil(() -> !shown(pdf)));
			AppHost.bridge(screen, "GetAssignmentSlidesInfo", "{\"itemId\":\"a2\",\"itemType\":\"assignment\"}", null);
			assertTrue(AppHost.runUntil(() -> "Error in content downloading".equals(LoginTest.alertText())));
			ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();
			// The latest dialog is the alert just closed.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			AppHost.restartServer();
		}

		// the assignment's own file comes, then the server goes before its images
		final File a2 = new File(screen.myApp.appConstants.location, "content/myeld_p1/curriculum/g6/a2/a2.js");
		AppHost.bridge(screen, "GetAssignmentSlidesInfo", "{\"itemId\":\"a2\",\"itemType\":\"assignment\"}", null);
		assertTrue(AppHost.runUntil(a2::isFile));
		AppHost.stopServer();
		try {
			assertTrue(AppHost.runUntil(() -> "Error in content downloading".equals(LoginTest.alertText())));
			ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();
			// OK closes the alert and the progress dialog behind it
			for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
		} finally {
			AppHost.restartServer();
		}
	}
}
