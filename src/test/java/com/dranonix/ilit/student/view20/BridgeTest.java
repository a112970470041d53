/*
 * Drives the page bridge of a logged-in student screen and checks the javascript: callback URL
 * that each call leaves in the web view. Every test starts with AppHost.studentScreen, which
 * resets the app's singletons, restarts the server from its starting data and logs ann into her
 * first class. Within a test, state builds up from call to call: a note that is saved is then
 * listed, read and deleted, and a book's saved progress is then summarised. Calls given a null
 * callback only idle the main looper once, and their checks go to the screen's views instead of a
 * URL.
 */
package com.dranonix.ilit.student.view20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the page bridge reaches its server call or local action and calls the page back. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppHost {
	/**
	 * Runs a note through its whole life, with each step depending on the one before.
	 */
	@Test
	public void notebookSavesListsOpensAndDeletesNotes() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// An empty noteId asks for a new note. The callback's trailing argument echoes callerType,
		// which the next line checks as 'notebook'.
		String saved = AppHost.bridge(screen, "SaveNote", "{\"noteId\":\"\",\"noteType\":\"journal\",\"noteTitle\":\"River\",\"noteText\":\"It runs to the sea\","
				+ "\"noteRefId\":\"b1\",\"refUnitNumber\":\"1\",\"refOtherData\":\"\",\"ShortNoteText\":\"It runs\",\"callerType\":\"notebook\"}", "GetSaveNoteCallback");
		// The URL is the assertion message, so a failure shows what the page would have received.
		assertTrue(saved, saved.contains("\"NoteID\":\"N1\"") && saved.endsWith("'notebook')"));
		String list = AppHost.bridge(screen, "GetNotelistV2", "{\"noteType\":\"journal\",\"noteRefId\":\"b1\"}", "GetNotelistV2Callback");
		// The reference b1 that was sent is expected back as Sb1.
		assertTrue(list, list.contains("\"NoteTitle\":\"River\"") && list.contains("\"NoteRefID\":\"Sb1\""));
		assertTrue(AppHost.bridge(screen, "GetNoteInfo", "{\"noteID\":\"N1\"}", "GetNoteInfoCallback").contains("It runs to the sea"));
		assertTrue(AppHost.bridge(screen, "DeleteNote", "{\"noteId\":\"N1\"}", "GetDeleteNoteCallback").contains("\"Status\":200"));
		// The plain GetNotelist call still answers on GetNotelistV2Callback. After the delete, its
		// content list is empty.
		assertTrue(AppHost.bridge(screen, "GetNotelist", "{\"noteType\":\"journal\",\"noteRefId\":\"\"}", "GetNotelistV2Callback").contains("\"Content\":[]"));
	}

	@Test
	public void assignmentsListSaveReadAttemptsAndScoreAnEssay() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// Both attempt ids that later calls use must appear in the table of contents.
		String toc = AppHost.bridge(screen, "GetAssignmentTOCInfo", "{}", "GetAssignmentTOCInfoCallback");
		assertTrue(toc, toc.contains("IA-C1-U1-a1") && toc.contains("IA-C1-U1-a2") && toc.contains("Week 1 Reading Check"));
		String save = AppHost.bridge(screen, "SaveAttemptDataForGradeableItem", "{\"itemId\":\"a1\",\"itemAttemptId\":\"IA-C1-U1-a1\","
				+ "\"studentAttemptData\":\"answer-one\",\"systemScore\":\"8\",\"finalScore\":\"8\",\"itemComplete\":\"true\",\"StudentAttemptSummary\":\"done\",\"isStudentScored\":\"0\"}", "SetAttemptDataCallback");
		assertTrue(save, save.contains("\"Status\":200"));
		String attempt = AppHost.bridge(screen, "GetAttemptDataForGradeableItem", "{\"itemAttemptId\":\"IA-C1-U1-a1\",\"itemId\":\"a1\"}", "GetAttemptDataCallback");
		// The save above marked the item complete, so the read-back expects the completed state.
		assertTrue(attempt, attempt.contains("answer-one") && attempt.contains("completed"));
		// a save that leaves out whether the item is complete still reaches the server
		save = AppHost.bridge(screen, "SaveAttemptDataForGradeableItem", "{\"itemId\":\"a2\",\"itemAttemptId\":\"IA-C1-U1-a2\",\"studentAttemptData\":\"answer-two\"}", "SetAttemptDataCallback");
		// The callback is only checked for being present; the saved text is read straight from the
		// server's attempt store.
		assertTrue(save, save != null && "answer-two".equals(AppHost.server.attemptData("IA-C1-U1-a2").optString("StudentAttemptData")));
		assertTrue(AppHost.bridge(screen, "GetGradebookForStudent", "{}", "GetGradebookForStudentCallback").contains("MaxRevisionNumber"));
		// The response has 13 words (The river is long / It runs to the sea / Fish live in it: 4 +
		// 5 + 4), which the callback must report as wordCount.
		String score = AppHost.bridge(screen, "setProcessPKT", "{\"type\":\"essayScore\",\"studentResponse\":\"The river is long. It runs to the sea. Fish live in it.\",\"readingId\":\"r1\"}", "essayScorePKTCallback");
		assertTrue(score, score.contains("\"score\":2") && score.contains("\"wordCount\":13"));
	}

	@Test
	public void libraryProgressCurrentBookReservationsAndReviews() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// Summary and details are JSON strings inside the JSON request, hence the triple escaping:
		// \\\" in the source becomes \" in the request text. The entry "120|60" matches the 120
		// words and 60 seconds sent alongside it.
		AppHost.bridge(screen, "SaveLibraryProgress", "{\"itemId\":\"b1\",\"progressDataSummary\":\"{\\\"bookCompleted\\\":\\\"true\\\"}\",\"progressDataDetails\":\"{\\\"WordCountObj\\\":{\\\"1.1.RATA\\\":\\\"120|60\\\"}}\","
				+ "\"numberOfWordsRead\":\"120\",\"totNumberOfSecondsSpent\":\"60\",\"bookLexileLevel\":\"500L\"}", "GetSaveLibraryProgressCallback");
		String progress = AppHost.bridge(screen, "GetLibraryProgress", "{\"itemId\":\"b1\"}", "GetLibraryProgressCallback");
		// The progress comes back as a string inside the callback, so its quotes appear as
		// backslash-quote pairs. The Java text \\\" matches exactly that.
		assertTrue(progress, progress.contains("\\\"ItemID\\\":\\\"b1\\\"") && progress.contains("TotalNumberOfWordsRead\\\":120"));
		// The summary of the save above had bookCompleted true, so b1 is expected among the
		// completed items. The word total is the 120 from that single save.
		assertTrue(AppHost.bridge(screen, "GetLibraryProgressSummary", "{}", "GetLibraryProgressSummaryCallback").contains("\"BookCompletedItemIDs\":[\"b1\"]"));
		assertTrue(AppHost.bridge(screen, "GetIWTTotalWordCount", "{}", "GetIWTTotalWordCountCallback").contains("\"TotalWordCount\":120"));
		AppHost.bridge(screen, "SetCurrentBookForStudent", "{\"ItemID\":\"b2\"}", "SetCurrentBookForStudentCallback");
		String current = AppHost.bridge(screen, "GetCurrentBookForStudent", "{}", "GetCurrentBookForStudentCallback");
		// Setting b2 as the current book is expected to leave b1 in the separate Ratabook field.
		assertTrue(current, current.contains("\"mycurrent_book_item_Id\":\"b2\"") && current.contains("\"Ratabook_ItemID\":\"b1\""));
		AppHost.bridge(screen, "ReserveOrUnreserveBook", "{\"itemID\":\"b2\",\"action\":\"reserve\"}", "ReserveOrUnreserveBookCallback");
		assertTrue(AppHost.bridge(screen, "GetListOfReservedBooks", "{}", "GetListOfReservedBooksCallback").contains("\"Content\":[\"b2\"]"));
		AppHost.bridge(screen, "SaveBookReviewFeedback", "{\"BookID\":\"b1\",\"Rating\":\"4\",\"Comments\":\"It's good\",\"CSVFeedbackTags\":\"fun\"}", "SaveBookReviewFeedbackCallback");
		// callbackArgument unescapes the single-quoted literal. It also fails the test if the
		// apostrophe in "It's good" reached the page unescaped.
		String review = AppHost.callbackArgument(AppHost.bridge(screen, "GetBookReviewFeedback", "{\"ItemIDs\":\"b1\"}", "GetBookReviewFeedbackCallback"));
		assertTrue(review, review.contains("\"ItemID\":\"b1\",\"StudentID\":\"U1\",\"Rating\":\"4\"") && review.contains("It's good"));
		// the comment's quote reaches the page inside the callback's string
		assertTrue(AppHost.callbackArgument(AppHost.bridge(screen, "GetUserFeedbackforAllBooks", "{}", "GetUserFeedbackforAllBooksCallback")).contains("\"Comments\":\"It's good\""));
	}

	@Test
	public void userSettingsClassSettingsAndCurrentWeek() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// personalSettings is itself a JSON string, escaped inside the request.
		AppHost.bridge(screen, "SaveUserSettings", "{\"personalSettings\":\"{\\\"fontSize\\\":\\\"large\\\"}\"}", "SaveUserSettingsCallback");
		assertTrue(AppHost.bridge(screen, "GetUserSettings", "{}", "GetUserSettingsCallback").contains("fontSize"));
		// These expected values come from the server's starting data.
		assertTrue(AppHost.bridge(screen, "GetClassSettings", "{}", "GetClassSettingsCallback").contains("\"ShowConnect\":\"Y\""));
		assertTrue(AppHost.bridge(screen, "GetCurrentWeekForClass", "{}", "GetCurrentWeekForClassCallback").contains("\"CurrentWeek\":\"2\""));
		assertTrue(AppHost.bridge(screen, "GetUnitDetails", "{}", "GetUnitDetailsCallback").contains("\"TotalUnits\":2"));
	}

	@Test
	public void pageNavigationOpensAndClosesTheSecondViewAndHidesTheBar() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// The main web view is kept so the checks below can compare by identity.
		ILITWebview main = screen.webView;
		// ShowWebView is expected to make screen.webView a second view loading App/dashboard.html.
		// CloseWebView must then restore the same main object.
		AppHost.bridge(screen, "ShowWebView", "{\"pageUrl\":\"dashboard.html\"}", null);
		assertTrue(screen.webView != main && AppHost.lastUrl(screen.webView).endsWith("/App/dashboard.html"));
		AppHost.bridge(screen, "CloseWebView", "{}", null);
		assertTrue(screen.webView == main);
		AppHost.bridge(screen, "HideNativeBottomBar", "{\"status\":\"true\"}", null);
		// The bar container itself is hidden, while disabling is checked on one of its buttons.
		assertEquals(View.GONE, screen.bottomBarContainer.getVisibility());
		AppHost.bridge(screen, "DisableNativeBottomBar", "{\"status\":\"true\"}", null);
		assertFalse(screen.bottomBarLibrary.isEnabled());
	}
}
