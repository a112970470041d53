/*
 * Covers the login screen: the district picker filling at start, password and single sign-on
 * logins that open the class list, and the alerts for a missing user name, a wrong password, an
 * unpicked district, missing class content and an unchosen class. Every test except the first
 * opens the screen through AppHost.openLogin, which resets the app and restarts the server. Alerts
 * are read from the latest dialog, and each is dismissed with OK before the next one is awaited.
 */
package com.dranonix.ilit.student.view20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonix.myeld.student.viewbts2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost {
	@Test
	public void startFetchesATokenAndFillsTheDistrictPicker() throws Exception {
		// The broadcast is sticky, so the receiver the activity registers during setup still
		// receives it.
		AppHost.networkUp();
		final ILITLoginActivity login = Robolectric.buildActivity(ILITLoginActivity.class).setup().get();
		final ListView districts = (ListView) login.findViewById(R.id.listViewID);
		// The server's starting data is expected to list exactly two districts.
		assertTrue(AppHost.runUntil(() -> districts.getAdapter() != null && districts.getAdapter().getCount() == 2));
	}

	/**
	 * Returns null when no dialog is showing, so runUntil can poll until a given message appears.
	 */
	static String alertText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tvmessagedialogtext)).getText().toString() : null;
	}

	@Test
	public void loginWithDistrictNameAndPasswordOpensTheClassList() throws Exception {
		final ILITLoginActivity login = AppHost.openLogin();
		AppHost.typeAndLogin(login, 0, "ann", "reading1");
		// the app's pages are in place once the app zip counts as copied
		final ILITStudentApplication app = (ILITStudentApplication) login.getApplication();
		// The app counts its zip as copied once the stored preference reads the string "true".
		assertTrue(AppHost.runUntil(() -> "true".equals(com.dranonix.ilit.utility.ILITUtility.ReadPrference(app, "isCOPYCOMPLETE"))));
		assertTrue(new File(app.appConstants.location, "App/library.html").isFile());
		final View chooser = login.findViewById(R.id.clschooser);
		assertTrue(AppHost.runUntil(() -> chooser.getVisibility() == View.VISIBLE));
		// The class chooser is expected to list two classes for ann.
		assertEquals(2, ((ListView) chooser.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void emptyUserNameAndWrongPasswordGiveTheirAlerts() throws Exception {
		final ILITLoginActivity login = AppHost.openLogin();
		AppHost.typeAndLogin(login, 0, "", "reading1");
		// The empty-name check runs before any server call, so the alert is read at once without
		// polling.
		assertEquals(login.getString(R.string.alert_msg_enter_username), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();
		AppHost.typeAndLogin(login, 0, "ann", "wrong");
		// The wrong password is rejected by the server's reply, which arrives later, so the alert
		// is polled for.
		assertTrue(AppHost.runUntil(() -> "Invalid user name or password.".equals(alertText())));
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();

		// a district picked and then typed over by another name is no longer picked
		shadowOf((ListView) login.findViewById(R.id.listViewID)).performItemClick(0);
		((EditText) login.findViewById(R.id.customEditTextID)).setText("Riverside");
		// The Riverside name typed over the pick must leave no district selected, so login stops
		// with the no-district alert.
		login.findViewById(R.id.loginButtonId).performClick();
		assertEquals(login.getString(R.string.alert_msg_no_district_selected), alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogOK).performClick();

		// the class's content is missing from the server
		login.findViewById(R.id.btn_clear).performClick();
		// server.data is the live data of the restarted server, so this change affects the next
		// login. The class's zip URL now names a file that the next comment's case treats as
		// missing.
		AppHost.server.data.getJSONObject("grades").getJSONObject("PG1").put("JsonZipURL", "myeld_p1/gone_json.zip");
		AppHost.typeAndLogin(login, 0, "ann", "reading1");
		final View chooser = login.findViewById(R.id.clschooser);
		assertTrue(AppHost.runUntil(() -> chooser.getVisibility() == View.VISIBLE));
		shadowOf((ListView) chooser.findViewById(R.id.listview)).performItemClick(0);
		chooser.findViewById(R.id.selectButton).performClick();
		// The error shows only after the class is selected, when the app fetches the class's
		// content.
		assertTrue(AppHost.runUntil(() -> login.getString(R.string.alert_msg_appzip_error).equals(alertText())));
	}

	@Test
	public void singleSignOnTicketLogsInThroughSaml() throws Exception {
		final ILITLoginActivity login = AppHost.openLogin();
		login.findViewById(R.id.easyBridgeButtonId).performClick();
		// Only waits for the sign-on web view; its result is not asserted.
		AppHost.runUntil(() -> login.findViewById(R.id.easyBridgewebview) != null);
		WebView sso = (WebView) login.findViewById(R.id.easyBridgewebview);
		// a redirect that names a SAML target loads the target in its place
		assertTrue(shadowOf(sso).getWebViewClient().shouldOverrideUrlLoading(sso, "http://127.0.0.1/sso/login?samlTarget=http://127.0.0.1/webclient/sso.html"));
		assertEquals("http://127.0.0.1/webclient/sso.html", shadowOf(sso).getLastLoadedUrl());
		// the sign-on page sends the browser on to the app's service URL with its ticket
		shadowOf(sso).getWebViewClient().shouldOverrideUrlLoading(sso, "http://127.0.0.1/webclient/sso.html?ticket=ST-1001-sso");
		final View chooser = login.findViewById(R.id.clschooser);
		assertTrue(AppHost.runUntil(() -> chooser.getVisibility() == View.VISIBLE));
		// The stored flag records that this login came through single sign-on.
		assertEquals("true", com.dranonix.ilit.utility.ILITUtility.ReadPrference((ILITStudentApplication) login.getApplication(), "ISEASYBRIDGE"));
	}

	@Test
	public void suffixedNameLogsInOnceAndSelectWithNoClassChosenAlerts() throws Exception {
		final ILITLoginActivity login = AppHost.openLogin();
		// the district's suffix is not added again to a name that already ends with it
		AppHost.typeAndLogin(login, 0, "ann@spring", "reading1");
		final View chooser = login.findViewById(R.id.clschooser);
		assertTrue(AppHost.runUntil(() -> chooser.getVisibility() == View.VISIBLE));
		// Pressing select without picking a class must raise the no-class alert.
		chooser.findViewById(R.id.selectButton).performClick();
		assertEquals(login.getString(R.string.alert_msg_noclass_selected), alertText());
	}
}
