/*
 * Robolectric tests that drive the student screen from login to logout through the AppHost helpers
 * and check what it shows, which pages its web view loads and which requests reach the server held
 * in AppHost.server. Several tests change that server's data part-way through, through
 * AppHost.server.data, and then repeat a step, so the app's answer to the changed data is what
 * gets checked. The local-server test keeps its login screen in AppHost.login, which
 * localServerLogin relies on.
 */
package com.dranonix.ilit.student.view20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dranonix.myeld.student.viewbts2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StudentScreenTest extends AppHost {
	@Test
	public void afterLoginTheContentIsSetUpAndTheStudentScreenOpensOnTheLibrary() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		String location = screen.myApp.appConstants.location;
		assertTrue(new File(location, "App/library.html").isFile());
		assertTrue(new File(location, "content/myeld_p1/curriculum/g6/grade_items.js").isFile());
		// The expected value is the CMS ID with an S in front, the form in which StubServer's
		// GetTOCItems answers, so this checks that the item map reached the local database.
		assertEquals("Sa1", com.dranonix.ilit.sqllite.DBHelper.getInstance(screen.myApp, screen).CMStoServItemID("a1"));
		assertEquals("file:///" + location + "/App/library.html", AppHost.lastUrl(screen.webView));
		// The library tab is the one marked selected, which shows the screen opened on it and not
		// only that the page loaded.
		assertTrue(screen.bottomBarLibrary.isSelected());
	}

	@Test
	public void aTabLoadsItsPageAndTheInfoPopupShowsNameAndClass() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// The tab is clicked through its view ID, as a user would, and the checks that follow need
		// both the notebook page loaded and its tab marked selected.
		screen.findViewById(R.id.bottomBarNotebooks).performClick();
		assertTrue(AppHost.lastUrl(screen.webView).endsWith("/App/notebook.html"));
		assertTrue(screen.bottomBarNotebooks.isSelected());

		screen.findViewById(R.id.versionStatusLbl).performClick();
		// The info popup is found as the application's most recent popup window, so it must be the
		// last popup opened before these reads.
		PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("Ann Reader", ((TextView) popup.getContentView().findViewById(R.id.nametxt)).getText().toString());
		assertEquals("Reading 6A", ((TextView) popup.getContentView().findViewById(R.id.classTextID)).getText().toString());
		// The version line only has to contain 1.0, since other text may sit around the number.
		assertTrue(((TextView) popup.getContentView().findViewById(R.id.versionTextID)).getText().toString().contains("1.0"));
	}

	/**
	 * Logs cal in (Riverside at the given row of the picker), whose one class is deployment option
	 * "B", and out again; returns what the info popup's server line showed.
	 */
	private static String localServerLogin(int district) throws Exception {
		// The district argument is a row of the picker, not an ID, so the same district can sit at
		// a different row once the picker's list changes.
		AppHost.typeAndLogin(AppHost.login, district, "cal", "reading3");
		ILITStudentActivity screen = AppHost.studentScreenStarted();
		screen.findViewById(R.id.versionStatusLbl).performClick();
		// The server line is read from the popup before logging out, because logging out closes
		// the student screen.
		String config = ((TextView) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.serverTextID)).getText().toString();
		// Logging out returns to the login screen, so the next call can log in again from there.
		AppHost.logOut(screen);
		return config;
	}

	@Test
	public void aClassOnTheDistrictsLocalServerTakesItsContentFromThere() throws Exception {
		AppHost.login = AppHost.openLogin();
		// The content must come through the web API's own path, the one StubServer answers with
		// content for a class whose LocalServerAddress is blank, and never through the content
		// path.
		assertEquals("B - B", localServerLogin(1));
		// The served list is the failure message, so a failed check shows every path that was
		// asked for.
		assertTrue(AppHost.server.served.toString(), AppHost.server.served.contains("/webapi/myeld_p1/g6_json.zip"));
		assertFalse(AppHost.server.served.contains("/content/myeld_p1/g6_json.zip"));

		// the local server no longer holds the grade, and the grade is revised, so the device fetches it again
		AppHost.server.data.getJSONArray("districts").getJSONObject(1).put("LocalServerProductGrades", new org.json.JSONArray());
		AppHost.server.data.getJSONObject("grades").getJSONObject("PG1").put("RevisionNumber", "2");
		// Cleared so that the checks below see only the requests of the second login.
		AppHost.server.served.clear();
		// the picker now lists only the district picked before
		assertEquals("B - A", localServerLogin(0));
		assertTrue(AppHost.server.served.toString(), AppHost.server.served.contains("/content/myeld_p1/g6_json.zip"));
		assertFalse(AppHost.server.served.contains("/webapi/myeld_p1/g6_json.zip"));
	}

	/** The student switches class from the info popup to the class at the given row of the list. */
	private static void switchClass(ILITStudentActivity screen, int row) throws Exception {
		screen.findViewById(R.id.versionStatusLbl).performClick();
		shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnswitch).performClick();
		final View chooser = screen.findViewById(R.id.clschooser);
		// The chooser appears only after work the click starts, so the test waits for it to become
		// visible before touching its list.
		assertTrue(AppHost.runUntil(() -> chooser.getVisibility() == View.VISIBLE));
		shadowOf((ListView) chooser.findViewById(R.id.listview)).performItemClick(row);
		chooser.findViewById(R.id.selectButton).performClick();
	}

	@Test
	public void switchClassOpensTheChosenClass() throws Exception {
		final ILITStudentActivity screen = AppHost.studentScreen();
		switchClass(screen, 1);
		// The test waits for two things together, the new class ID and the loading screen gone,
		// since the ID can change before loading ends.
		assertTrue(AppHost.runUntil(() -> "C2".equals(screen.myApp.appConstants.selectedClass.getClassID())
				&& screen.findViewById(R.id.loadingscreen).getVisibility() == View.GONE));
		assertTrue(screen.bottomBarLibrary.isSelected());
		// The settings come back through the web bridge, and ShowConnect N must belong to class
		// C2's settings after the switch.
		assertTrue(AppHost.bridge(screen, "GetClassSettings", "{}", "GetClassSettingsCallback").contains("\"ShowConnect\":\"N\""));
	}

	@Test
	public void aSwitchToContentThatCanNotBeHadAlertsAndOneClassLeftHasNothingToSwitchTo() throws Exception {
		final ILITStudentActivity screen = AppHost.studentScreen();
		// the grade is revised and its new content is missing from the server
		AppHost.server.data.getJSONObject("grades").getJSONObject("PG1").put("RevisionNumber", "2").put("JsonZipURL", "myeld_p1/gone_json.zip");
		switchClass(screen, 1);
		// The alert text is read with LoginTest's helper and compared with the app-zip error
		// string.
		assertTrue(AppHost.runUntil(() -> screen.getString(R.string.alert_msg_appzip_error).equals(LoginTest.alertText())));
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();

		// the server no longer has the grade's information
		AppHost.server.data.getJSONObject("grades").remove("PG1");
		// With PG1 removed, StubServer's GetGradeInfoInDetail answers with error U1019, and the
		// app must show the same app-zip alert as for the missing zip.
		switchClass(screen, 0);
		assertTrue(AppHost.runUntil(() -> screen.getString(R.string.alert_msg_appzip_error).equals(LoginTest.alertText())));
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();

		// only one class is left on the server: the progress goes once the list comes
		AppHost.server.data.getJSONArray("students").getJSONObject(0).put("Classes", new org.json.JSONArray().put("C1"));
		screen.findViewById(R.id.versionStatusLbl).performClick();
		final PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btnswitch).performClick();
		// With one class there is nothing to choose, so the popup has to close without the chooser
		// showing.
		assertTrue(AppHost.runUntil(() -> !popup.isShowing()));
		assertTrue(screen.findViewById(R.id.prg_lay).getVisibility() != View.VISIBLE);
	}

	@Test
	public void logOutReturnsToTheLoginScreen() throws Exception {
		final ILITStudentActivity screen = AppHost.studentScreen();
		screen.findViewById(R.id.stu_exitButtonId).performClick();
		// The exit button asks first, and only the Yes button of that dialog logs out.
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
		// the student screen finishes over the login screen that started it
		assertTrue(AppHost.runUntil(screen::isFinishing));
		// The login screen must still be alive with its login button enabled again, ready for the
		// next login.
		assertTrue(!AppHost.login.isFinishing() && AppHost.login.findViewById(R.id.loginButtonId).isEnabled());
	}

	@Test
	public void aTokenTheServerNoLongerKnowsEndsTheSession() throws Exception {
		ILITStudentActivity screen = AppHost.studentScreen();
		// the server restarts and forgets the tokens it issued
		AppHost.stopServer();
		AppHost.restartServer();
		// No callback is given, and the checks below look at the dialog and the last URL, not at a
		// reply.
		AppHost.bridge(screen, "GetUserSettings", "{}", null);
		assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// The settings callback never reaches the web view once the token is refused.
		assertFalse(AppHost.lastUrl(screen.webView).contains("GetUserSettingsCallback"));
		assertEquals(screen.getString(R.string.alert_msg_timeout),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvmessagedialogtext)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();
		// Pressing OK on the timeout alert ends the student screen.
		assertTrue(screen.isFinishing());
	}
}
