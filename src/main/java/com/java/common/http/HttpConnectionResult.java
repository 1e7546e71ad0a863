/*
 * Pairs a failure status code with a message; handleErrorCallBack sets both public fields, using
 * one of the constants below as the code.
 */
package com.java.common.http;

public class HttpConnectionResult {

	public static final int PATH_ERROR = 0x001;

	public static final int OPEN_CONNECTION_ERROR = 0x003;

	public static final int HTTP_GET_RESPONSE_CODE_ERROR = 0x005;

	public static final int HTTP_RESPONSE_CODE_ERROR = 0x007;

	public static final int HTTP_SEND_PARAMETER_ERROR = 0x009;
	
	public static final int HTTP_READ_CONTENT_ERROR = 0x00B;

	public int statusCode;

	public String message;

}
