/*
 * Checks HttpConnectionService against a local HTTP server that serves a class-wide temp folder.
 * It covers text returned by GET, the answer to a POST, and the headers a POST carries. It also
 * checks the request that main sends to the host in the bookmark.host property, and the status
 * code each failure stage returns.
 */
package com.java.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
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
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpConnectionServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;

	private static String host;

	private HttpConnectionService service = new HttpConnectionService();

	@BeforeClass
	public static void startStandIn() throws IOException {
		server = StubHttpServer.start(0, folder.getRoot());
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Test
	public void getReturnsText() throws IOException {
		// Written before the request, so the server has the file to serve.
		Files.write(new File(folder.getRoot(), "page.txt").toPath(), "hello".getBytes());
		HttpResult result = service.sendGetRequest("http://" + host + "/page.txt");
		assertEquals(HttpConnectionService.success, result.status);
		assertEquals("hello", result.message);
	}

	@Test
	public void postReturnsAnswer() {
		// The message is expected to be the posted body, as the server sends it back.
		HttpResult result = service.sendPostRequest("http://" + host + "/form.html", "a=1&b=2");
		assertEquals(HttpConnectionService.success, result.status);
		assertEquals("a=1&b=2", result.message);
	}

	@Test
	public void postSendsFormContentType() {
		final List<Headers> heard = new ArrayList<Headers>();
		// Adds a handler to the shared server that records the request headers and replies 200
		// with no body, since a length of -1 means none.
		server.createContext("/headers.html", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				heard.add(exchange.getRequestHeaders());
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		assertEquals(HttpConnectionService.success, service.sendPostRequest("http://" + host + "/headers.html", "a=1").status);
		assertEquals(Arrays.asList("application/x-www-form-urlencoded"), heard.get(0).get("Content-Type"));
		assertEquals(Arrays.asList("identity"), heard.get(0).get("Accept-Encoding"));
	}

	@Test
	public void samplePostReachesBookmarkHost() throws IOException {
		File bookmark = new File(folder.getRoot(), "reader/bookmark");
		// The folder must exist for the posted form to be stored as fetch.html inside it, where
		// the test reads it back.
		bookmark.mkdirs();
		System.setProperty("bookmark.host", host);
		HttpConnectionService.main(new String[0]);
		String form = new String(Files.readAllBytes(new File(bookmark, "fetch.html").toPath()));
		assertTrue(form, form.startsWith("appID=APP_ID&appKey=APP_KEY&bookId="));
	}

	@Test
	public void failuresGiveTheirStage() throws IOException {
		// Binding port 0 and closing the socket leaves a port with no listener, so the request
		// fails where the response code is read.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertEquals(HttpConnectionService.malformedURLException, service.sendGetRequest("no url").status);
		assertEquals(HttpConnectionService.getResponseCodeException,
				service.sendGetRequest("http://127.0.0.1:" + closedPort + "/").status);
		// A missing file gives an HTTP error status, which is a later stage than the refused
		// connection.
		assertEquals(HttpConnectionService.httpCodeException, service.sendGetRequest("http://" + host + "/missing.txt").status);
		assertEquals(6404, service.sendPostRequest("http://" + host + "/no/such/form.html", "a=1").status);
	}
}
