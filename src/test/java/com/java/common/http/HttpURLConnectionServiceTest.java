/*
 * Sends requests through HttpURLConnectionService with a DefaultHttpCallBack that wraps one
 * Recorder as both result and progress listener. It then checks the order of calls heard, the
 * bytes delivered and the codes passed to both listeners on failure. It also checks a log upload
 * that the server stores under the posted path, and the exact output of
 * TestHttpURLConnectionService.main.
 */
package com.java.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.java.common.stubs.StubHttpServer;
import com.sun.net.httpserver.HttpServer;

public class HttpURLConnectionServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;

	private static String base;

	private HttpURLConnectionService service = new HttpURLConnectionService();

	/**
	 * Writes down every call it hears, from both listeners.
	 */
	static class Recorder implements ResultListener, ProgressListener {
		/**
		 * Not synchronized: the tests read it as soon as the send returns, so they expect every
		 * callback to come during that call.
		 */
		List<String> calls = new ArrayList<String>();
		/**
		 * Holds the body from the last OnSuccess.
		 */
		byte[] data;

		public void OnSuccess(byte[] data) {
			this.data = data;
			calls.add("OnSuccess");
		}

		public void OnFail(HttpConnectionResult result) {
			calls.add("OnFail " + result.statusCode);
		}

		public void onOpenConnectionSuccess() {
			calls.add("open");
		}

		public void onConnectionSuccess() {
			calls.add("connect");
		}

		public void onStartReadContent() {
			calls.add("start read");
		}

		public void onReadContentPercentage(int value) {
			calls.add("percentage");
		}

		public void onReadContentSuccess() {
			calls.add("read");
		}

		public void onFail(HttpConnectionResult result) {
			calls.add("onFail " + result.statusCode);
		}
	}

	@BeforeClass
	public static void startStandIn() throws IOException {
		server = StubHttpServer.start(0, folder.getRoot());
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	private Recorder get(String url) {
		Recorder recorder = new Recorder();
		service.sendGetRequest(url, new DefaultHttpCallBack(recorder, recorder));
		return recorder;
	}

	private Recorder post(String url, String params) {
		Recorder recorder = new Recorder();
		service.sendPostRequest(url, params, new DefaultHttpCallBack(recorder, recorder));
		return recorder;
	}

	@Test
	public void getDeliversBodyAndStages() throws IOException {
		byte[] body = new byte[3000];
		Arrays.fill(body, (byte) 'x');
		Files.write(new File(folder.getRoot(), "big.txt").toPath(), body);
		Recorder recorder = get(base + "big.txt");
		// No connect or percentage entries are expected, and OnSuccess comes before the final read
		// call.
		assertEquals(Arrays.asList("open", "start read", "OnSuccess", "read"), recorder.calls);
		assertArrayEquals(body, recorder.data);
	}

	@Test
	public void postDeliversBodyAndStages() {
		Recorder recorder = post(base + "form.html", "a=1");
		assertEquals(Arrays.asList("open", "start read", "OnSuccess", "read"), recorder.calls);
		assertArrayEquals("a=1".getBytes(), recorder.data);
	}

	@Test
	public void failuresReachBothListeners() {
		// Each failure reaches the result listener first, then the progress listener with the same
		// code; open is absent for the unparsable URL.
		assertEquals(Arrays.asList("open", "OnFail 7", "onFail 7"), get(base + "missing.txt").calls);
		assertEquals(Arrays.asList("OnFail 1", "onFail 1"), get("no url").calls);
		assertEquals(Arrays.asList("open", "OnFail 1", "onFail 1"), post(base + "no/such/form.html", "a=1").calls);
		assertEquals(Arrays.asList("OnFail 1", "onFail 1"), post("no url", "a=1").calls);
	}

	@Test
	public void uploadLogFileSendsFile() throws IOException {
		File log = folder.newFile("app.log");
		Files.write(log.toPath(), "line 1\nline 2\n".getBytes());
		// The logs folder is made first so the upload can be stored as logs/app.log under the
		// served folder.
		new File(folder.getRoot(), "logs").mkdir();
		service.uploadLogFile(base + "logs/app.log", log.getPath());
		assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(folder.getRoot(), "logs/app.log").toPath()));
	}

	@Test
	public void testMainPrintsIdeographicSpace() throws IOException {
		// System.out is swapped for a UTF-8 buffer and restored in finally, so later tests print
		// normally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TestHttpURLConnectionService.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Expects exactly one ideographic space, with no line break.
		assertEquals("\u3000", printed.toString("UTF-8"));
	}
}
