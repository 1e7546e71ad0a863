/*
 * Stand-in for the remote servers the library calls (a file host, the bookmark service of
 * HttpConnectionService.main, the endpoint that takes uploaded logs). It serves one folder on
 * 127.0.0.1: GET reads a file (a "Range: bytes=a-b" header gets 206 with those bytes), POST stores
 * the body as that file and answers it back.
 * Run: StubHttpServer <port> <folder>
 */
package com.java.common.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class StubHttpServer implements HttpHandler {

	private File folder;

	public StubHttpServer(File folder) {
		this.folder = folder;
	}

	/**
	 * Port 0 takes a free port: server.getAddress().getPort() tells which.
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StubHttpServer(folder));
		// A client may leave a response unread, so every request gets a thread of its own.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + new File(args[1]).getAbsolutePath() + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if ("POST".equals(exchange.getRequestMethod())) {
				if (!file.getParentFile().isDirectory()) {
					send(exchange, 404, new byte[0]);
					return;
				}
				byte[] body = readAll(exchange.getRequestBody());
				Files.write(file.toPath(), body);
				send(exchange, 200, body);
				return;
			}
			if (!file.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range == null) {
				send(exchange, 200, data);
				return;
			}
			// Only bytes=a-b is parsed here; standard HTTP servers also accept open ends like
			// bytes=500- and answer 416 to a start past the end.
			String[] bounds = range.substring("bytes=".length()).split("-");
			int from = Integer.parseInt(bounds[0]);
			int to = Math.min(Integer.parseInt(bounds[1]), data.length - 1);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(exchange, 206, Arrays.copyOfRange(data, from, to + 1));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		// -1 sends no body with a Content-Length of 0
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
