package com.dranonix.ilit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ILITConnectionManagerTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), "ISO-8859-1");
			if (exchange.getRequestURI().getPath().endsWith("/fail")) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bytes);
			gz.write(("echo:" + body).getBytes("UTF-8"));
			gz.close();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, bytes.size());
			OutputStream out = exchange.getResponseBody();
			out.write(bytes.toByteArray());
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void queuedRequestsRunAndTheQueueGoesOnAfterAFailure() throws Exception {
		final List<String> results = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ILITHttpConnection.DID_SUCCEED) results.add((String) msg.obj);
				if (msg.what == ILITHttpConnection.DID_ERROR) results.add("error");
			}
		};
		new ILITHttpConnection(handler).post(base + "fail", "{\"n\":0}");
		for (int i = 1; i <= 7; i++) {
			new ILITHttpConnection(handler).post(base + "Echo", "{\"n\":" + i + "}");
		}
		long end = System.currentTimeMillis() + 20000;
		while (results.size() < 8 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(8, results.size());
		assertTrue(results.contains("error"));
		for (int i = 1; i <= 7; i++) {
			assertTrue(results.contains("echo:{\"n\":" + i + "}"));
		}
	}
}
