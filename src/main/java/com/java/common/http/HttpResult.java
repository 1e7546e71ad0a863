package com.java.common.http;

/**
 * Result of HttpConnectionService: status is one of its codes, message the text read or the error.
 */
public class HttpResult {

	/**
	 * Compared against HttpConnectionService's constants, as the tests do.
	 */
	public int status;

	public String message;

	public HttpResult(int status, String message) {
		this.status = status;
		this.message = message;
	}

}
