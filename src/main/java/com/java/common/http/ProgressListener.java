/*
 * Stage notifications forwarded by DefaultHttpCallBack; success carries no data, and every failure
 * arrives through onFail.
 */
package com.java.common.http;

public interface ProgressListener {
	
	  public void onOpenConnectionSuccess();
	  
	  public void onConnectionSuccess();
	  
	  public void onStartReadContent();
	  
	  public void onReadContentPercentage(int value);
	  
	  public void onReadContentSuccess();
	  
	  public void onFail(HttpConnectionResult result);

}
