package com.dranonix.ilit.student.view20;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import server.StubServer;

/** The host's part for the app's tests: the server stand-in, the network broadcast, the looper. */
public class AppHost {
	public static StubServer server;

	public static void startServer() throws Exception {
		server = new StubServer(new File("stubs/server"));
		System.setProperty("ilit.server", server.start(0));
	}

	public static void stopServer() {
		server.stop();
	}

	/** As the system does once a network is up; a receiver registered later still gets it. */
	public static void networkUp() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the main looper until the condition holds, at most 20 s; returns whether it held. */
	public static boolean runUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
