/*
 * Receives a request's progress: success or failure of opening the connection, connecting and
 * reading, plus a read-start signal, a percentage value and the body bytes.
 */
package com.java.common.http;

public interface HttpCallBack {
	
	  public void onOpenConnectionSuccess();
	  
	  public void onOpenConnectionFail(HttpConnectionResult result);
	  
	  public void onConnectionSuccess();
	  
	  public void onConnectionFail(HttpConnectionResult result);
	  
	  public void onStartReadContent();
	  
	  public void onReadContentPercentage(int value);
	  
	  public void onReadContentSuccess(byte[] data);
	  
	  public void onReadContentFail(HttpConnectionResult result);

}
