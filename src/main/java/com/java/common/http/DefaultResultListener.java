/*
 * Discards both success data and failure results; subclasses override whichever outcome they need.
 */
package com.java.common.http;

public class DefaultResultListener implements ResultListener {  
  
    @Override  
    public void OnSuccess(byte[] data) {
    }
  
    @Override  
    public void OnFail(HttpConnectionResult result) {

    }  
}
