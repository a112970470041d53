package com.dranonix.ilit.student.view20;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dranonix.myeld.student.viewbts2017.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * The host's part for the app's tests: the server stand-in, the network broadcast, the looper.
 * A test class that extends it gets the server stand-in for its tests.
 */
public class AppHost {
	/**
	 * Static so that the class hooks, every test and restartServer share one instance;
	 * restartServer replaces it.
	 */
	public static StubServer server;
	/** The login screen that opened the last student screen, and the intent it opened it with. */
	public static ILITLoginActivity login;
	/**
	 * Kept so that a test can build a second student screen from the same intent.
	 */
	public static Intent studentIntent;

	/**
	 * JUnit runs these public static hooks for each subclass, such as BridgeTest and
	 * ClassroomTest.
	 */
	@org.junit.BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer(new File("stubs/server"));
		// The returned base URL must contain ":port/", which restartServer parses. It must also
		// end in a slash, since call() appends names such as teacher/SetClassStatus.
		System.setProperty("ilit.server", server.start(0));
	}

	@org.junit.AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A new server stand-in on the same port, holding only the data it starts with. */
	public static void restartServer() throws Exception {
		// A new instance drops whatever the previous test wrote to the server.
		server = new StubServer(new File("stubs/server"));
		server.start(Integer.parseInt(System.getProperty("ilit.server").replaceAll(".*:(\\d+)/.*", "$1")));
	}

	/**
	 * Each test runs as a new process of the app: the singletons that the app's classes keep
	 * (bound to the last test's activities, handlers and database) start empty again, and so does
	 * the student screen's sync flag.
	 */
	public static void newProcess() throws Exception {
		// A renamed field makes getDeclaredField throw NoSuchFieldException, failing every test
		// that opens a screen.
		java.lang.reflect.Field sync = ILITStudentActivity.class.getDeclaredField("isSyncInProgress");
		sync.setAccessible(true);
		sync.set(null, false);
		for (Class<?> c : new Class<?>[] {com.dranonix.ilit.utility.ILITAppZipManager.class, com.dranonix.ilit.sqllite.DBHelper.class,
				com.dranonix.ilit.utility.ContentCacheManager.class, com.dranonix.ilit.network.callservice.OfflineDataSyncManager.class,
				com.dranonix.ilit.utility.ILITEventLogger.class}) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				// Only static fields typed as their own class, the singleton instances, are
				// cleared; other static state is kept.
				if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** As the system does once a network is up; a receiver registered later still gets it. */
	public static void networkUp() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs the main looper a task at a time, its clock going on 50 ms a turn, until the condition
	 * holds after a task, at most 20 s; returns whether it held.
	 */
	public static boolean runUntil(Callable<Boolean> condition) throws Exception {
		org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The limit is in real time; a false result is left to the caller to treat.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs what is due now, checking after each task so it stops at the first task that
			// makes the condition hold.
			while (!main.isIdle()) {
				main.runOneTask();
				if (condition.call()) return true;
			}
			if (condition.call()) return true;
			// The real sleep lets background threads such as HTTP calls post their results before
			// the clock moves on.
			Thread.sleep(20);
			// Each turn takes at least 20 ms of real time, so at most about 1000 turns fit in 20
			// s, and the app's clock moves at most about 50 s.
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50));
		}
		return false;
	}

	/** The launcher as the user meets it: the district picker filled. */
	public static ILITLoginActivity openLogin() throws Exception {
		// This order matters: singletons are dropped first so none holds the last test's activity,
		// and the old server stops before a new one takes its port.
		newProcess();
		stopServer();
		restartServer();
		// This goes before the activity is built, so its receiver finds the sticky broadcast.
		networkUp();
		final ILITLoginActivity login = Robolectric.buildActivity(ILITLoginActivity.class).setup().get();
		final ListView districts = (ListView) login.findViewById(R.id.listViewID);
		// The district list arrives from the server asynchronously, so this waits for entries.
		if (!runUntil(() -> districts.getAdapter() != null && districts.getAdapter().getCount() > 0))
			throw new AssertionError("no districts");
		return login;
	}

	public static void typeAndLogin(ILITLoginActivity login, int district, String user, String password) {
		// district is a list position counted from 0.
		shadowOf((ListView) login.findViewById(R.id.listViewID)).performItemClick(district);
		((EditText) login.findViewById(R.id.userNameEditTextId)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditTextId)).setText(password);
		login.findViewById(R.id.loginButtonId).performClick();
	}

	/** Opens the launcher in a new process and goes on as logIn does. */
	public static ILITStudentActivity studentScreen() throws Exception {
		// Sets the static login that logIn and studentScreenStarted read.
		login = openLogin();
		return logIn();
	}

	/** Logs ann in on the login screen, picks her first class and opens the student screen. */
	public static ILITStudentActivity logIn() throws Exception {
		// The login field must be set first by openLogin or studentScreen.
		typeAndLogin(login, 0, "ann", "reading1");
		final View chooser = login.findViewById(R.id.clschooser);
		if (!runUntil(() -> chooser.getVisibility() == View.VISIBLE)) throw new AssertionError("no class list");
		shadowOf((ListView) chooser.findViewById(R.id.listview)).performItemClick(0);
		chooser.findViewById(R.id.selectButton).performClick();
		return studentScreenStarted();
	}

	/** The student screen that the login screen starts, once it starts it. */
	public static ILITStudentActivity studentScreenStarted() throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue; the array lets the
		// lambda keep it.
		if (!runUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null)) throw new AssertionError("no student screen");
		studentIntent = started[0];
		// Robolectric does not start the next activity on its own, so it is built from the
		// captured intent.
		return Robolectric.buildActivity(ILITStudentActivity.class, started[0]).setup().get();
	}

	/** The student logs out (Yes to the question) and the student screen finishes. */
	public static void logOut(ILITStudentActivity screen) throws Exception {
		screen.findViewById(R.id.stu_exitButtonId).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
		runUntil(screen::isFinishing);
	}

	/** The URL the page's web view was last given (a page or a javascript: callback). */
	public static String lastUrl(ILITWebview view) {
		return shadowOf((WebView) view.getWebView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Calls NativeBridge.call as a page of the student screen does and returns the javascript:
	 * callback that the screen's current web view is then given (null when none comes). A null
	 * callback is for a local action that answers nothing.
	 */
	public static String bridge(final ILITStudentActivity screen, String method, String json, final String callback) throws Exception {
		WebView web = (WebView) screen.webView.getWebView().findViewById(R.id.webView);
		ILITStudentActivity.JavascriptBridge bridge = (ILITStudentActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("NativeBridge");
		// Recorded so that a callback left from an earlier call is not taken as this call's
		// answer.
		final String before = lastUrl(screen.webView);
		bridge.call("call", new org.json.JSONObject(json).put("method", method).toString(), null);
		if (callback == null) {
			// With no callback, only tasks already queued on the main looper run; background work
			// is not waited for.
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			runUntil(() -> {
				String url = lastUrl(screen.webView);
				return url != null && !url.equals(before) && url.startsWith("javascript:" + callback + "(");
			});
		}
		String url = lastUrl(screen.webView);
		// A URL unchanged from before gives null.
		return url != null && !url.equals(before) ? url : null;
	}

	/**
	 * The string a javascript: callback hands the page: its single-quoted literal, unescaped. A
	 * quote that would end the literal early fails the test.
	 */
	public static String callbackArgument(String url) {
		// Takes the text between the first "('" and the last "')"; for example,
		// javascript:f('It\x27s') gives It's.
		String literal = url.substring(url.indexOf("('") + 2, url.lastIndexOf("')"));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			// This check comes before the backslash branch, so an escaped quote passes.
			if (c == '\'') throw new AssertionError("the literal ends early: " + url);
			if (c == '\\') {
				// Other escapes keep the next character as it is: \" gives " and \\ gives \, and
				// \n gives n, not a newline.
				c = literal.charAt(++i);
				if (c == 'x') {
					// \x takes exactly two hex digits.
					c = (char) Integer.parseInt(literal.substring(i + 1, i + 3), 16);
					i += 2;
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/** The teacher's app sets the class's status on the server. */
	public static void teacher(String classId, String action, String actionData) throws Exception {
		// actionData goes in as raw JSON, so pass an object literal or null, not a quoted string;
		// classId and action are not escaped.
		call("teacher/SetClassStatus", "{\"ClassID\":\"" + classId + "\",\"CurrentAction\":\"" + action + "\",\"CurrentActionData\":" + actionData + "}");
	}

	/** A call to the server from another app (another device, the teacher's); returns the reply. */
	public static String call(String name, String body) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("ilit.server") + name).openConnection();
		// Output enabled makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// The reply is read as gzip, so a plain reply throws IOException.
		return new String(new java.util.zip.GZIPInputStream(c.getInputStream()).readAllBytes(), "UTF-8");
	}

	/** The screen's overlay view of the given class (broadcast, PDF or quiz view). */
	public static <T extends View> T overlay(ILITStudentActivity screen, Class<T> type) {
		// Returns the first child of the type, or null when there is none.
		for (int i = 0; i < screen.baseContainerLayout.getChildCount(); i++)
			if (type.isInstance(screen.baseContainerLayout.getChildAt(i))) return type.cast(screen.baseContainerLayout.getChildAt(i));
		return null;
	}

	/** Lets the app run for the given real time (its clock runs faster). */
	public static void runFor(int millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		// The app's clock gains 50 ms per turn of at least 20 ms, so it runs up to 2.5 times as
		// fast as real time.
		runUntil(() -> System.currentTimeMillis() > end);
	}

	/** The device's network goes down or comes up, and the system says so. */
	public static void network(boolean up) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Null active network info means no network.
		shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the receivers the broadcast queued before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
