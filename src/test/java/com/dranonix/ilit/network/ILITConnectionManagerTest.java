/*
 * Runs ILITHttpConnection requests against a local HttpServer and checks what reaches a
 * main-looper Handler: a UTF-8 body, plain and gzip replies, a truncated gzip reply reported as an
 * error, an image upload and an image fetch. A second test posts a batch that starts with a
 * failing request and checks that every request still reports back.
 */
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
		// Port 0 lets the system pick a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This catch-all context answers every path that has no more specific context: it echoes
		// the request body, read as ISO-8859-1, gzipped with a Content-Encoding header, and
		// answers 500 with no body for paths ending in /fail.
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

	private static byte[] gzip(byte[] body) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(body);
		gz.close();
		return bytes.toByteArray();
	}

	/** What each request's handler is told: the reply, "error", or the size of an image. */
	private static Object result(ILITHttpConnection connection, java.util.function.Consumer<ILITHttpConnection> request) throws Exception {
		final Object[] result = new Object[1];
		connection.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ILITHttpConnection.DID_ERROR) result[0] = "error";
				else if (msg.obj instanceof android.graphics.Bitmap) result[0] = ((android.graphics.Bitmap) msg.obj).getWidth() + "x" + ((android.graphics.Bitmap) msg.obj).getHeight();
				else if (msg.what == ILITHttpConnection.DID_SUCCEED) result[0] = msg.obj;
			}
		});
		request.accept(connection);
		// Idles the main looper every 20 ms for up to 20 seconds so the handler can run; on
		// timeout null comes back and the caller's assertEquals fails.
		long end = System.currentTimeMillis() + 20000;
		while (result[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return result[0];
	}

	@Test
	public void repliesAreReadAsTheServerSendsThemAndEveryKindOfRequestIsAnswered() throws Exception {
		// HttpServer picks the context with the longest matching path, so each of these contexts
		// takes its path from the catch-all one.
		server.createContext("/webapi/utf8", exchange -> {
			// Decoding as UTF-8 means "café" only echoes back intact if the client sent the body
			// as UTF-8 bytes.
			byte[] body = gzip(("echo:" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8"));
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/webapi/plain", exchange -> {
			byte[] body = "plain reply".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/webapi/cut", exchange -> {
			byte[] body = gzip(new byte[4096]);
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, body.length);
			// Sends half of the gzip data while the declared length is the whole, so the client
			// sees the stream end early.
			exchange.getResponseBody().write(body, 0, body.length / 2);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		server.createContext("/webapi/picture.png", exchange -> {
			// A 2 by 3 pixel PNG, so the decoded bitmap's size can be checked as "2x3".
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(2, 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", png);
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		// accented letters reach the server as they were typed
		assertEquals("echo:{\"note\":\"café\"}", result(new ILITHttpConnection(null), c -> c.post(base + "utf8", "{\"note\":\"café\"}", ContentTypeHTTP.JSON)));
		// a reply sent without gzip is read as it is
		assertEquals("plain reply", result(new ILITHttpConnection(null), c -> c.post(base + "plain", "{}", ContentTypeHTTP.JSON)));
		// a reply cut off midway is an error, not a success
		assertEquals("error", result(new ILITHttpConnection(null), c -> c.post(base + "cut", "{}", ContentTypeHTTP.JSON)));
		// an image upload and an image fetch are answered
		assertEquals("echo:image-data", result(new ILITHttpConnection(null), c -> c.postImage(base + "Echo", "image-data")));
		assertEquals("2x3", result(new ILITHttpConnection(null), c -> c.bitmap(base + "picture.png")));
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
		// The failing post goes first and seven more follow, eight in all, more than the
		// MAX_CONNECTIONS of ILITConnectionManager; every one of them, the failure included, must
		// report back.
		new ILITHttpConnection(handler).post(base + "fail", "{\"n\":0}");
		for (int i = 1; i <= 7; i++) {
			new ILITHttpConnection(handler).post(base + "Echo", "{\"n\":" + i + "}");
		}
		long end = System.currentTimeMillis() + 20000;
		// Waits for all eight results; only which results arrived is checked, not their order.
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
