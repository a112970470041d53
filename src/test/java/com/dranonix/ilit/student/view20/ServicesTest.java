/*
 * Tests the student screen's background services: offline login and sync, batched event logging,
 * oral fluency recording and upload, the online and offline indicator, analytics hits and content
 * cache clearing. The sync tests share one pattern. First they log in online and call the bridge
 * so the app keeps those replies, then log out. Next they take the network down with
 * AppHost.network(false), log in again through the same login activity and save work offline.
 * Finally they bring the network back and poll the server's state until the sync has reached it.
 * readB2Offline and readB2Elsewhere supply the book progress that the sync tests merge, with 30
 * seconds read offline and 60 seconds read on another device.
 */
package com.dranonix.ilit.student.view20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

/** Jobs 13-18: offline and sync, event log, oral fluency audio, network state, analytics, cache. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppHost {
	@Test
	public void offlineLoginFromCachedRepliesAndWorkSyncedWhenTheNetworkReturns() throws Exception {
		// studentScreen also stores the login activity in AppHost.login, which the later logIn
		// calls reuse.
		ILITStudentActivity screen = AppHost.studentScreen();
		// online: the assignment and the book are opened, so the app keeps their replies
		AppHost.bridge(screen, "GetAssignmentTOCInfo", "{}", "GetAssignmentTOCInfoCallback");
		AppHost.bridge(screen, "GetAttemptDataForGradeableItem", "{\"itemAttemptId\":\"IA-C1-U1-a1\",\"itemId\":\"a1\"}", "GetAttemptDataCallback");
		AppHost.bridge(screen, "GetLibraryProgress", "{\"itemId\":\"b2\"}", "GetLibraryProgressCallback");
		// Logging out finishes this student screen; the login activity stays open for the offline
		// login.
		AppHost.logOut(screen);
		// the device keeps no password that can be read back
		assertFalse(ILITUtility.ReadPrference(screen.myApp, "PASSWORD").contains("reading1"));

		// Clears the active network, sends the connectivity broadcast and idles the main looper,
		// so the app sees the change before logIn.
		AppHost.network(false);
		ILITStudentActivity offline = AppHost.logIn();
		// Offline mode means the login was answered from the replies kept while online.
		assertTrue(offline.myApp.isOfflineMode);
		// offline, the assignments page comes up in the main view, even from the second one
		offline.findViewById(R.id.bottomBarNotebooks).performClick();
		assertTrue(AppHost.lastUrl(offline.webView).endsWith("/App/notebook.html"));
		AppHost.bridge(offline, "ShowWebView", "{\"pageUrl\":\"dashboard.html\"}", null);
		// the network receiver reports the network still down
		offline.onNetworkStateChanges(false);
		// Polled because the main view's switch to the assignments page is posted to the looper.
		assertTrue(AppHost.runUntil(() -> AppHost.lastUrl(offline.webView).endsWith("/App/assignment.html")));
		AppHost.bridge(offline, "SaveAttemptDataForGradeableItem", "{\"itemId\":\"a1\",\"itemAttemptId\":\"IA-C1-U1-a1\",\"studentAttemptData\":\"offline-answer\","
				+ "\"systemScore\":\"5\",\"finalScore\":\"5\",\"itemComplete\":\"false\",\"StudentAttemptSummary\":\"s\",\"isStudentScored\":\"0\",\"comment\":\"\",\"oralFluencyData\":\"\"}", "SetAttemptDataCallback");
		readB2Offline(offline);
		// optString gives an empty string when the field is absent, so length 0 shows that nothing
		// reached the server while offline.
		assertEquals(0, AppHost.server.attemptData("IA-C1-U1-a1").optString("StudentAttemptData").length());

		AppHost.network(true);
		// The offline answer reaching the server is the first sign that the sync ran once the
		// network returned.
		assertTrue(AppHost.runUntil(() -> "offline-answer".equals(AppHost.server.attemptData("IA-C1-U1-a1").optString("StudentAttemptData"))));
		assertTrue(AppHost.runUntil(() -> AppHost.server.progress("C1", "U1", "Sb2") != null));
		// The server held no b2 progress before the sync, so the total is the 30 seconds read
		// offline.
		assertEquals(30, AppHost.server.progress("C1", "U1", "Sb2").getInt("TotalNumberOfSecondsSpent"));
		// the book the cloud held no progress for counts as synced, so the sync ends
		assertTrue(AppHost.runUntil(() -> offline.findViewById(R.id.syncFrameLayout).getVisibility() == View.GONE));
	}

	@Test
	public void syncKeepsTheServersCopyOfAnAttemptSavedSinceElsewhere() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		AppHost.bridge(screen, "GetAssignmentTOCInfo", "{}", "GetAssignmentTOCInfoCallback");
		// This reply is kept so the offline login can open a1.
		AppHost.bridge(screen, "GetAttemptDataForGradeableItem", "{\"itemAttemptId\":\"IA-C1-U1-a1\",\"itemId\":\"a1\"}", "GetAttemptDataCallback");
		AppHost.logOut(screen);
		// the student goes on with the assignment on another device
		AppHost.call("SaveAttemptDataForGradeableItem", "{\"TokenID\":\"" + screen.myApp.token.TokenID + "\",\"CallerUserID\":\"U1\",\"CallerClassID\":\"C1\","
				+ "\"IAID\":\"IA-C1-U1-a1\",\"ItemID\":\"Sa1\",\"StudentAttemptData\":\"other-device\",\"ItemCompleted\":\"false\"}");

		// The attempt saved from the other device is already on the server when the device goes
		// offline.
		AppHost.network(false);
		ILITStudentActivity offline = AppHost.logIn();
		AppHost.bridge(offline, "SaveAttemptDataForGradeableItem", "{\"itemId\":\"a1\",\"itemAttemptId\":\"IA-C1-U1-a1\",\"studentAttemptData\":\"offline-answer\","
				+ "\"systemScore\":\"5\",\"finalScore\":\"5\",\"itemComplete\":\"false\",\"StudentAttemptSummary\":\"s\",\"isStudentScored\":\"0\",\"comment\":\"\",\"oralFluencyData\":\"\"}", "SetAttemptDataCallback");
		AppHost.network(true);
		// the newer revision on the server wins: the device takes the server's copy
		final com.dranonix.ilit.sqllite.DBHelper db = com.dranonix.ilit.sqllite.DBHelper.getInstance(offline.myApp, offline);
		// Polled until the device's stored copy of the attempt holds the other device's text.
		assertTrue(AppHost.runUntil(() -> db.getAttemptDetailsResponse("UAI_ATTEMPT_DETAILS", "IA-C1-U1-a1").contains("other-device")));
		// The offline answer did not overwrite the server's copy.
		assertEquals("other-device", AppHost.server.attemptData("IA-C1-U1-a1").getString("StudentAttemptData"));
	}

	@Test
	public void syncUploadsWorkTheCloudHasNoMatchFor() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		AppHost.bridge(screen, "GetAssignmentTOCInfo", "{}", "GetAssignmentTOCInfoCallback");
		// Both attempts are opened online so the offline login can save to each of them.
		for (String item : new String[] {"a1", "a2"})
			AppHost.bridge(screen, "GetAttemptDataForGradeableItem", "{\"itemAttemptId\":\"IA-C1-U1-" + item + "\",\"itemId\":\"" + item + "\"}", "GetAttemptDataCallback");
		AppHost.bridge(screen, "GetLibraryProgress", "{\"itemId\":\"b2\"}", "GetLibraryProgressCallback");
		AppHost.logOut(screen);
		// on another device the student read b2 for a minute, with no week's words kept
		readB2Elsewhere(screen, "{\\\"bookCompleted\\\":\\\"false\\\"}", "{\\\"WordCountObj\\\":{}}");

		AppHost.network(false);
		ILITStudentActivity offline = AppHost.logIn();
		// a1 is saved with no word on whether it is complete; a2 is one the cloud's reply will leave out
		AppHost.bridge(offline, "SaveAttemptDataForGradeableItem", "{\"itemId\":\"a1\",\"itemAttemptId\":\"IA-C1-U1-a1\",\"studentAttemptData\":\"offline-a1 caf\u00e9\"}", "SetAttemptDataCallback");
		// With a null callback the bridge only idles the looper once and returns without waiting.
		AppHost.bridge(offline, "SaveAttemptDataForGradeableItem", "{\"itemId\":\"a2\",\"itemAttemptId\":\"IA-C1-U1-a2\",\"studentAttemptData\":\"offline-a2\",\"itemComplete\":\"false\"}", null);
		readB2Offline(offline);
		// Renaming the stored attempt's IAID on the server means the cloud's reply has no entry
		// matching IA-C1-U1-a2.
		AppHost.server.attemptData("IA-C1-U1-a2").put("IAID", "IA-C1-U1-a2-elsewhere");

		AppHost.network(true);
		// The é checks that non-ASCII text survives the upload unchanged.
		assertTrue(AppHost.runUntil(() -> "offline-a1 caf\u00e9".equals(AppHost.server.attemptData("IA-C1-U1-a1").optString("StudentAttemptData"))));
		// a2 still reaches the server even though the cloud had no match for it.
		assertTrue(AppHost.runUntil(() -> "offline-a2".equals(AppHost.server.attemptData("IA-C1-U1-a2").optString("StudentAttemptData"))));
		// the two readings add up
		assertTrue(AppHost.runUntil(() -> AppHost.server.progress("C1", "U1", "Sb2").getInt("TotalNumberOfSecondsSpent") == 90));
	}

	@Test
	public void syncEndsWhenTheCloudsProgressForABookCanNotBeRead() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		AppHost.bridge(screen, "GetLibraryProgress", "{\"itemId\":\"b2\"}", "GetLibraryProgressCallback");
		AppHost.logOut(screen);
		// another device left b2's progress with an empty summary
		readB2Elsewhere(screen, "", "");

		AppHost.network(false);
		final ILITStudentActivity offline = AppHost.logIn();
		readB2Offline(offline);
		final View mode = offline.findViewById(R.id.mode);
		// The indicator's state is read from the resource its background drawable was created
		// from.
		assertTrue(AppHost.runUntil(() -> shadowOf(mode.getBackground()).getCreatedFromResId() == R.drawable.offline));
		AppHost.network(true);
		// the sync starts as the screen goes online; the book stays unsynced for the next round, and the sync ends
		assertTrue(AppHost.runUntil(() -> shadowOf(mode.getBackground()).getCreatedFromResId() == R.drawable.online));
		// The sync indicator hiding is the sign that the sync has ended.
		assertTrue(AppHost.runUntil(() -> offline.findViewById(R.id.syncFrameLayout).getVisibility() == View.GONE));
		// The server keeps the other device's 60 seconds; the offline 30 stay unsynced, so the
		// total is not 90.
		assertEquals(60, AppHost.server.progress("C1", "U1", "Sb2").getInt("TotalNumberOfSecondsSpent"));
	}

	/** Offline, the student reads b2 for 30 seconds (50 words). */
	private static void readB2Offline(ILITStudentActivity offline) throws Exception {
		// The entry "50|30" matches the 50 words and 30 seconds sent alongside it.
		AppHost.bridge(offline, "SaveLibraryProgress", "{\"itemId\":\"b2\",\"progressDataSummary\":\"{\\\"bookCompleted\\\":\\\"false\\\"}\",\"progressDataDetails\":\"{\\\"WordCountObj\\\":{\\\"1.2.RATA\\\":\\\"50|30\\\"}}\","
				+ "\"numberOfWordsRead\":\"50\",\"totNumberOfSecondsSpent\":\"30\",\"bookLexileLevel\":\"400L\"}", "GetSaveLibraryProgressCallback");
	}

	/** On another device the student read b2 for a minute (100 words), kept with the given summary and details. */
	private static void readB2Elsewhere(ILITStudentActivity screen, String summary, String details) throws Exception {
		// summary and details are pasted into a JSON string literal without escaping. Callers
		// therefore pass text whose quotes are already escaped, or empty strings for an empty
		// summary. The 60 seconds here plus the 30 from readB2Offline give the 90 that one test
		// expects.
		AppHost.call("SaveLibraryProgress", "{\"TokenID\":\"" + screen.myApp.token.TokenID + "\",\"CallerUserID\":\"U1\",\"CallerClassID\":\"C1\",\"ItemID\":\"Sb2\","
				+ "\"ProgressDataSummary\":\"" + summary + "\",\"ProgressDataDetails\":\"" + details + "\",\"TotalNumberOfWordsRead\":\"100\",\"TotalNumberOfSecondsSpent\":\"60\"}");
	}

	@Test
	public void loggedEventsReachTheServerInABatch() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// The notebook tab is expected to log the S-NTO verb.
		screen.findViewById(R.id.bottomBarNotebooks).performClick();
		AppHost.logOut(screen);
		// Logging out is expected to send the pending batch, so the test waits for the LOGOUT
		// entry before reading the whole log.
		assertTrue(AppHost.runUntil(() -> AppHost.server.logs.toString().contains("\"VerbID\":\"LOGOUT\"")));
		String logs = AppHost.server.logs.toString();
		assertTrue(logs, logs.contains("\"VerbID\":\"LOGIN\"") && logs.contains("\"VerbID\":\"S-NTO\"") && logs.contains("\"CallerUserID\":\"U1\""));
	}

	@Test
	public void oralFluencyRecordsPlaysUploadsAndRequestsAScore() throws Exception {
		final ILITStudentActivity screen = AppHost.studentScreen();
		// CheckMicStatus is expected to answer "allowed" once the microphone feature is reported.
		shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// Each read sleeps size/32 ms and then returns the full size, so about 32 bytes arrive per
		// ms; a 3200-byte read, for example, takes 100 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(size / 32); } catch (InterruptedException e) { }
				return size;
			}
		});
		assertTrue(AppHost.bridge(screen, "CheckMicStatus", "{}", "CheckMicStatusCallback").contains("allowed"));
		AppHost.bridge(screen, "RecordStopAudio", "{\"assignmentId\":\"a2\",\"questionId\":\"q1\",\"action\":\"Start\"}", null);
		// runFor waits 1200 ms of real time while the recorder's thread keeps reading.
		AppHost.runFor(1200);
		AppHost.bridge(screen, "RecordStopAudio", "{\"assignmentId\":\"a2\",\"questionId\":\"q1\",\"action\":\"Stop\"}", null);
		// Recording for about 1.2 s is expected to report timeTaken as 1.
		assertTrue(AppHost.runUntil(() -> AppHost.lastUrl(screen.webView).contains("RecordStopAudioCallback('{\"status\":true,\"timeTaken\":1}')")));
		// At the source's rate of about 32,000 bytes a second, a recording of over one second must
		// exceed 32000 bytes.
		assertTrue(new File(screen.filepath).length() > 32000);

		// ShadowMediaPlayer needs media info for a data source before playing it; here the
		// duration is 1000 ms and there is no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.filepath), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertTrue(AppHost.bridge(screen, "PlayPauseAudio", "{\"action\":\"Play\"}", "PlayPauseAudioCallback").contains("start"));
		assertTrue(AppHost.bridge(screen, "PlayPauseAudio", "{\"action\":\"Pause\"}", "PlayPauseAudioCallback").contains("paused"));

		// The uploaded name is built from the class C1, the user U1, the item as Sa2 and the
		// question q1.
		assertTrue(AppHost.bridge(screen, "SaveAudio", "{}", "SaveAudioCallback").contains("C1_U1_Sa2_q1.wav"));
		// The server received the whole recorded file.
		assertEquals(new File(screen.filepath).length(), AppHost.server.audio.get("C1_U1_Sa2_q1.wav").length);
		AppHost.bridge(screen, "OralfluencySubmitScoreRequest", "{\"testInstanceId\":\"T1\",\"contentName\":\"uploads/C1_U1_Sa2_q1.wav\",\"contentURL\":\"u\",\"itemType\":\"oralfluency\"}",
				"OralfluencySubmitScoreRequestCallback");
		assertTrue(AppHost.server.oralFluency.get(0).getBoolean("AudioReceived"));

		// the recorder reports an error from its own thread: the page and the student hear of it
		Thread recorderThread = new Thread(() -> new StudentRecorderEvent(screen).onError("The microphone could not be opened."));
		recorderThread.start();
		// join ensures onError has been called before the alert is polled for; the error is raised
		// off the main thread.
		recorderThread.join();
		assertTrue(AppHost.runUntil(() -> "The microphone could not be opened.".equals(LoginTest.alertText())));
		// The page's last callback is expected to report the microphone as denied.
		assertTrue(AppHost.lastUrl(screen.webView).contains("denied"));
	}

	@Test
	public void theNetworkGoingAndComingBackShowsOnTheScreen() throws Exception {
		final ILITStudentActivity screen = AppHost.studentScreen();
		final View mode = screen.findViewById(R.id.mode);
		AppHost.network(false);
		// The indicator is polled, since each network change is checked by a probe thread before
		// the screen updates.
		assertTrue(AppHost.runUntil(() -> shadowOf(mode.getBackground()).getCreatedFromResId() == R.drawable.offline));
		AppHost.network(true);
		assertTrue(AppHost.runUntil(() -> shadowOf(mode.getBackground()).getCreatedFromResId() == R.drawable.online));
		// each probe's thread ends once it has reported
		assertTrue(AppHost.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("NetworkReceiver$ReachabilityProbe"))));
	}

	@Test
	public void screenViewsAndEventsReachTheAnalyticsTracker() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// The tracker is static on the application, so it holds the hits of this whole test.
		Tracker tracker = ILITStudentApplication.getGATracker();
		screen.findViewById(R.id.bottomBarNotebooks).performClick();
		AppHost.logOut(screen);
		String hits = tracker.getHits().toString();
		// "&t=appview" marks screen views, and cd2 and cd3 hold the class name and the student's
		// name.
		assertTrue(hits, hits.contains("&t=appview") && hits.contains("&cd2=Reading 6A") && hits.contains("&cd3=Ann Reader"));
		boolean notebook = false, logout = false;
		for (Map<String, String> hit : tracker.getHits()) {
			// Both flags are accumulated over all hits, since the event hits can come in any
			// order.
			notebook |= "Notebook Tab Opened".equals(hit.get("&ea")) && "Reading 6A".equals(hit.get("&el"));
			logout |= "Logout".equals(hit.get("&ec")) && "Reading 6A".equals(hit.get("&el"));
		}
		assertTrue(hits, notebook && logout);
	}

	@Test
	public void contentOverTheCacheLimitAndStaleContentAreCleared() throws Exception {
		// Opening the login directly lets the test measure the cache before any student screen
		// exists, and logIn below reuses AppHost.login.
		AppHost.login = AppHost.openLogin();
		// before any content is on the device its size is 0
		assertEquals(0, com.dranonix.ilit.utility.ContentCacheManager.getInstance(AppHost.login).checkCacheSize());
		ILITStudentActivity screen = AppHost.logIn();
		File grade = new File(screen.myApp.appConstants.location, "content/myeld_p1/curriculum/g6");
		// Fetching a1's slides is expected to place a1/media under the grade folder; the
		// RandomAccessFile below opens a file there.
		AppHost.bridge(screen, "GetAssignmentSlidesInfo", "{\"itemId\":\"a1\",\"itemType\":\"assignment\"}", "GetAssignmentSlidesInfoCallback");
		RandomAccessFile big = new RandomAccessFile(new File(grade, "a1/media/long_video.mp4"), "rw");
		// A 1 MiB file pushes the grade's content over the 1 MB limit set below.
		big.setLength(1024 * 1024);
		big.close();
		AppHost.logOut(screen);
		AppHost.server.data.put("MaxCacheSizeInMB", 1);
		AppHost.logIn();
		// The next login clears a1's content to get under the limit, but keeps grade_items.js.
		assertFalse(new File(grade, "a1").exists());
		assertTrue(new File(grade, "grade_items.js").isFile());

		// a file no item owns keeps the cache over the limit: clearing stops when no item is left
		big = new RandomAccessFile(new File(grade, "notes.bin"), "rw");
		big.setLength(1024 * 1024);
		big.close();
		AppHost.logOut(screen);
		AppHost.logIn();
		// Deleted so the extra megabyte does not affect the revision check below.
		new File(grade, "notes.bin").delete();

		// the grade's content is revised on the server: what the device holds is stale
		new File(grade, "stale.txt").createNewFile();
		// The limit is raised so that size clearing cannot be what removes stale.txt.
		AppHost.server.data.put("MaxCacheSizeInMB", 500);
		AppHost.server.data.getJSONObject("grades").getJSONObject("PG1").put("RevisionNumber", "2");
		AppHost.logOut(screen);
		AppHost.logIn();
		// The revision change on the server makes the next login drop the grade's stale files
		// while keeping grade_items.js.
		assertFalse(new File(grade, "stale.txt").exists());
		assertTrue(new File(grade, "grade_items.js").isFile());
	}
}
