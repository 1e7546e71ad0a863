/*
 * Sends GET and POST requests and reports outcomes through an HttpCallBack instead of a return
 * value. Each request parses the URL, opens and configures a connection and requires status 200.
 * It then passes the connection to readContent, which delivers the whole body as bytes. Every
 * failure becomes an HttpConnectionResult through handleErrorCallBack. Of the callback's events,
 * only onOpenConnectionSuccess, onStartReadContent, onReadContentSuccess and onOpenConnectionFail
 * are called here. The constructor's timeouts, six seconds by default, apply only to GET;
 * uploadLogFile posts a file with its own fixed timeouts.
 */
package com.java.common.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
public class HttpURLConnectionService {

	/**
	 * Sent as the user-agent header on POST requests only.
	 */
	private static final String userAgentValue = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)";

	private static final String POST = "POST";

	private static final String GET = "GET";

	public static final String HTTP = "http://";

	public static final String HTTPS = "https://";

	/** http 请求超时时间，毫秒 */
	private int connectTimeout = 6 * 1000;

	/** 输入流的读取时间 */
	private int readTimeout = 6 * 1000;

	public HttpURLConnectionService() {
	}

	/**
	 * Both values are in milliseconds; 0 means HttpURLConnection waits without limit.
	 */
	public HttpURLConnectionService(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * callBack may be null: the request still runs and every notification is skipped.
	 */
	public void sendGetRequest(String urlPath, HttpCallBack callBack) {

		HttpURLConnection conn = null;

		URL url;
		try {
			url = new URL(urlPath);
		} catch (MalformedURLException e) {
			this.handleErrorCallBack(HttpConnectionResult.PATH_ERROR,
					e.getMessage(), callBack);
			return;
		}
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			// An openConnection failure is reported as PATH_ERROR here, but as
			// OPEN_CONNECTION_ERROR on the POST path.
			this.handleErrorCallBack(HttpConnectionResult.PATH_ERROR,
					e.getMessage(), callBack);
			return;
		}

		if (callBack != null) {
			callBack.onOpenConnectionSuccess();
		}

		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);

		// A ProtocolException is only printed, and the connection keeps HttpURLConnection's
		// default method, GET.
		try {
			conn.setRequestMethod(GET);
		} catch (ProtocolException e1) {

			e1.printStackTrace();
		}
		int code = -1;
		try {
			// getResponseCode sends the request and reads the status line, so network errors
			// appear here.
			code = conn.getResponseCode();
		} catch (IOException e1) {
			conn.disconnect();
			this.handleErrorCallBack(
					HttpConnectionResult.HTTP_GET_RESPONSE_CODE_ERROR,
					"GET http status code error !!", callBack);
			return;
		}

		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			this.handleErrorCallBack(HttpConnectionResult.HTTP_RESPONSE_CODE_ERROR,
					"http status code : " + code + " error ", callBack);
			return;
		}

		// readContent reports success or failure itself; the connection is disconnected afterwards
		// either way.
		readContent(conn, callBack);

		if (conn != null) {
			conn.disconnect();
		}

	}

	/**
	 * Any non-200 status is reported with PATH_ERROR, with the status in the message.
	 */
	public void sendPostRequest(String urlStr, String param, HttpCallBack callBack) {
		HttpURLConnection urlConn = null;

		URL url;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			this.handleErrorCallBack(HttpConnectionResult.PATH_ERROR,
					e.getMessage(), callBack);
			return;
		}

		try {
			urlConn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			this.handleErrorCallBack(HttpConnectionResult.OPEN_CONNECTION_ERROR,
					e.getMessage(), callBack);
			return;
		}
		if (callBack != null) {
			callBack.onOpenConnectionSuccess();
		}
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);

		urlConn.setRequestProperty("Accept-Encoding", "identity");

		urlConn.setRequestProperty("user-agent", userAgentValue);
		// 设置请求方式
		try {
			urlConn.setRequestMethod(POST);
		} catch (ProtocolException e1) {
			e1.printStackTrace();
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
			// writeBytes drops the high byte of each char, so param must already be ASCII, such as
			// URL-encoded form data.
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(urlConn.getOutputStream());
				dos.writeBytes(param);
				dos.flush();
			} catch (IOException e) {
				urlConn.disconnect();
				this.handleErrorCallBack(
						HttpConnectionResult.HTTP_SEND_PARAMETER_ERROR,
						e.getMessage(), callBack);
				return;
			}
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int responseCode = -1;
		try {
			responseCode = urlConn.getResponseCode();
		} catch (IOException e) {
			this.handleErrorCallBack(
					HttpConnectionResult.HTTP_GET_RESPONSE_CODE_ERROR,
					"GET http status code error !! url : " + urlStr, callBack);
			return;
		}

		if (responseCode != HttpURLConnection.HTTP_OK) {
			this.handleErrorCallBack(HttpConnectionResult.PATH_ERROR,
					"http status code : " + responseCode + " error ", callBack);
			return;
		}

		readContent(urlConn, callBack);
		if (urlConn != null) {
			urlConn.disconnect();
			urlConn = null;
		}
	}

	/**
	 * 读取数据，结果通过回调返回
	 * 
	 * @param conn
	 * @param callBack
	 */
	public void readContent(HttpURLConnection conn, HttpCallBack callBack) {
		// Signalled before the stream is opened, so a failing getInputStream still comes after
		// onStartReadContent.
		if (callBack != null) {
			callBack.onStartReadContent();
		}
		InputStream in = null;
		BufferedReader reader = null;
		InputStreamReader inputStreamReader = null;
		try {
			in = conn.getInputStream();

			// Starting at 0 makes the loop run at least once. Chunks and their real lengths are
			// kept in parallel lists because read may return fewer than 1024 bytes.
			int len = 0;

			List<byte[]> contentList = new ArrayList<byte[]>();
			List<Integer> lenList = new ArrayList<Integer>();

			int totalLen = 0;

			while (len != -1) {
				byte[] tmp = new byte[1024];
				len = in.read(tmp);
				if (len == -1) {
					continue;
				}
				contentList.add(tmp);
				lenList.add(len);
				totalLen += len;
			}

			// Without a callback the body is still drained from the stream but never assembled.
			if (callBack != null) {

				// Exactly totalLen bytes are copied: chunks of 1024, 1024 and 452 give a 2500-byte
				// array with no padding.
				ByteBuffer buff = ByteBuffer.allocate(totalLen);

				buff.position(0);

				for (int i = 0; i < contentList.size(); i++) {
					buff.put(contentList.get(i), 0, lenList.get(i));
				}
				callBack.onReadContentSuccess(buff.array());
			}

		} catch (IOException e) {
			e.printStackTrace();
			this.handleErrorCallBack(HttpConnectionResult.HTTP_READ_CONTENT_ERROR,
					e.getMessage(), callBack);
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
	 * Every error, whatever its stage, reaches the callback through onOpenConnectionFail with the
	 * given code and message.
	 */
	private void handleErrorCallBack(int statusCode, String message,
			HttpCallBack callBack) {
		HttpConnectionResult result = new HttpConnectionResult();
		result.message = message;
		result.statusCode = statusCode;
		if (callBack != null) {
			callBack.onOpenConnectionFail(result);
		}
	}

	/**
	 * Streams the named file in 1024-byte chunks as a text/plain POST with 50-second timeouts;
	 * every exception, including a missing file or bad URL, is printed and not rethrown.
	 */
	public void uploadLogFile(String RequestURL, String fileName) {

		try {
			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");

			conn.setRequestProperty("Charset", "UTF-8");

			conn.setRequestProperty("Content-Type", "text/plain");

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			FileInputStream fis = new FileInputStream(fileName);

			byte[] buffer = new byte[1024];

			int count = 0;

			// Writes only the count actually read, so a short final chunk is not padded; -1 marks
			// end of file.
			while ((count = fis.read(buffer)) != -1) {

				dos.write(buffer, 0, count);

			}

			dos.flush();

			fis.close();

			dos.close();

			
			int res = conn.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {

			} 

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
