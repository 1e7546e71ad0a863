/*
 * Receives a request's final outcome: the body bytes, or a failure result.
 */
package com.java.common.http;

public interface ResultListener {
	
	  public void OnSuccess(byte[] data);
	  
	  public void OnFail(HttpConnectionResult result);

}
