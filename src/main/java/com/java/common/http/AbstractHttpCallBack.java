/*
 * Gives each of the eight HttpCallBack methods an empty body, so a subclass overrides only the
 * connection, reading or failure events it needs and silently ignores the rest.
 */
package com.java.common.http;

public abstract class AbstractHttpCallBack implements
		HttpCallBack {

	@Override
	public void onOpenConnectionSuccess() {

	}

	@Override
	public void onOpenConnectionFail(HttpConnectionResult result) {

	}

	@Override
	public void onConnectionSuccess() {

	}

	@Override
	public void onConnectionFail(HttpConnectionResult result) {

	}

	@Override
	public void onStartReadContent() {

	}

	@Override
	public void onReadContentSuccess(byte[] data) {

	}

	@Override
	public void onReadContentFail(HttpConnectionResult result) {

	}

	@Override
	public void onReadContentPercentage(int value) {

	}

}
