/*
 * Performs blocking GET and POST requests through HttpURLConnection and turns each checked failure
 * into an HttpResult rather than an exception. Each request parses the URL, opens and configures a
 * connection and requires status 200. It then hands the connection to readContent, which collects
 * the whole body and decodes it into a string. Failures map to the numbered codes below, carrying
 * the exception message or the status as text. The two timeout fields are applied only on the GET
 * path.
 */
package com.java.common.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 负责从http连接中读取数据
 * 
 * 
 */
public class HttpConnectionService {

	/**
	 * Status 0 marks success, with the body as the message; codes 1 to 7 name the step that
	 * failed.
	 */
	public static final int success = 0;

	/** URL格式异常 */
	public static final int malformedURLException = 1;

	/** 连接异常 */
	public static final int openConnectionException = 2;

	/** 协议异常 */
	public static final int protocolException = 3;

	/** 获取响应码异常 */
	public static final int getResponseCodeException = 4;

	/** 读取内容异常 */
	public static final int readContentException = 5;

	/** http状态值不是200 */
	public static final int httpCodeException = 6;

	/** 写post 参数异常 */
	public static final int writeParameterPost = 7;

	private static final String POST = "POST";

	private static final String GET = "GET";

	public static final String HTTP = "http://";

	public static final String HTTPS = "https://";

	/** http 请求超时时间，毫秒 */
	private int connectTimeout = 10 * 1000;

	/** 输入流的读取时间 */
	private int readTimeout = 10 * 1000;

	/**
	 * Returns a result instead of throwing; once the request is sent, the connection is disconnected
	 * on every path.
	 */
	public HttpResult sendGetRequest(String urlPath) {

		HttpURLConnection conn = null;

		URL url;
		try {
			url = new URL(urlPath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return new HttpResult(malformedURLException, e.getMessage());
		}

		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return new HttpResult(openConnectionException, e.getMessage());
		}

		// Timeouts are in milliseconds; HttpURLConnection's default of 0 would let a stalled
		// server block the caller indefinitely.
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);

		try {
			conn.setRequestMethod(GET);
		} catch (ProtocolException e) {
			e.printStackTrace();
			return new HttpResult(protocolException, e.getMessage());
		}
		int code = -1;
		try {
			// getResponseCode is where the request is actually sent, so network errors surface
			// here rather than at openConnection.
			code = conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			conn.disconnect();
			return new HttpResult(getResponseCodeException, e.getMessage());
		}

		// Only 200 passes; 204 or any other code returns httpCodeException with the code in the
		// message.
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return new HttpResult(httpCodeException, " http code :" + code);
		}

		HttpResult resp = readContent(conn);

		if (conn != null) {
			conn.disconnect();
		}
		System.out.println(resp.message + " " + resp.status);
		return resp;

	}

	public HttpResult sendPostRequest(String urlStr, String param) {
		HttpURLConnection urlConn = null;

		URL url;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			return new HttpResult(malformedURLException, e.getMessage());
		}

		try {
			urlConn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			return new HttpResult(openConnectionException, e.getMessage());
		}

		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);

		// Requests an unencoded body, so readContent gets the bytes as sent, without
		// decompression.
		urlConn.setRequestProperty("Accept-Encoding", "identity");

		// 设置请求方式
		try {
			urlConn.setRequestMethod(POST);
		} catch (ProtocolException e) {
			return new HttpResult(protocolException, e.getMessage());
		}
		// 设置是否使用缓存
		urlConn.setUseCaches(false);
		// 设置是否自动跟随重定向
		urlConn.setInstanceFollowRedirects(true);
		// 设置配置请求属性
		urlConn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		// 添加传递参数

		if (param != null && !"".equals(param)) {
			// writeBytes keeps only the low byte of each char, so param must already be ASCII, as
			// URL-encoded form data is.
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(urlConn.getOutputStream());
				dos.writeBytes(param);
				dos.flush();
			} catch (IOException e) {
				urlConn.disconnect();
				return new HttpResult(writeParameterPost, e.getMessage());
			}
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				return new HttpResult(writeParameterPost, e.getMessage());
			}
		}

		int responseCode = -1;
		try {
			responseCode = urlConn.getResponseCode();
		} catch (IOException e) {
			return new HttpResult(getResponseCodeException, e.getMessage());
		}

		// Non-200 statuses are offset by 6000 to stay clear of codes 0 to 7: 404 becomes 6404.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			return new HttpResult(responseCode + 6000, " Interactive service error code :"
					+ responseCode);
		}

		HttpResult resp = readContent(urlConn);
		if (urlConn != null) {
			urlConn.disconnect();
			urlConn = null;
		}

		return resp;
	}

	/**
	 * 读取数据
	 * 
	 * @param conn
	 * @return 状态0表示成功，内容为读取的文本；否则为读取异常
	 */
	private HttpResult readContent(HttpURLConnection conn) {
		InputStream in = null;
		BufferedReader reader = null;
		InputStreamReader inputStreamReader = null;
		try {
			in = conn.getInputStream();

			// Starting at 0 instead of -1 lets the loop run at least once.
			int len = 0;

			// Chunks and their real lengths go in parallel lists because read may fill fewer than
			// 1024 bytes: a 2500-byte body might arrive as 1024, 1024 and 452.
			List<byte[]> contentList = new ArrayList<byte[]>();
			List<Integer> lenList = new ArrayList<Integer>();

			int totalLen = 0;

			while (len != -1) {
				byte[] tmp = new byte[1024];
				len = in.read(tmp);
				if (len == -1) {
					// continue re-tests the condition, which now ends the loop, so the end of the
					// stream is never recorded as a chunk.
					continue;
				}
				contentList.add(tmp);
				lenList.add(len);
				totalLen += len;
			}

			// The buffer is sized exactly to the bytes read, so the backing array carries no
			// padding; an empty body yields an empty string.
			ByteBuffer buff = ByteBuffer.allocate(totalLen);

			buff.position(0);

			for (int i = 0; i < contentList.size(); i++) {
				buff.put(contentList.get(i), 0, lenList.get(i));
			}
			// Decoded with the JVM's default charset, so how non-ASCII text comes out depends on
			// the platform setting.
			String str = new String(buff.array());

			return new HttpResult(success, str);

		} catch (IOException e) {
			e.printStackTrace();
			return new HttpResult(readContentException, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Sends one sample POST and discards the result; the system property bookmark.host (host:port)
	 * points it at another server.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		HttpConnectionService http = new HttpConnectionService();

		http.sendPostRequest("http://" + System.getProperty("bookmark.host", "203.0.113.10") + "/reader/bookmark/fetch.html", "appID=APP_ID&appKey=APP_KEY&bookId=2a52ffd5a9a6b066bbc4639087704a92&deviceBrand=Xiaomi&deviceID=DEVICE_ID&lastUpdateTimes=0&osName=android&osVersion=6.0.1&platform=1&sdkVersion=2.0.1&systemLanguage=zh&systemModel=MI%205&uniqueID=com.example.reader&userId=123&");
		System.out.print("");
	}
}
