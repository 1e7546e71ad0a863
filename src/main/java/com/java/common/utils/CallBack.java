/*
 * Declares a single no-argument, no-result callback for implementers to run.
 */
package com.java.common.utils;

/**
 * callback
 */
public interface CallBack {

    public void callBack();
}
