/*
 * Adapts the eight-event HttpCallBack to two optional listeners. The ResultListener receives only
 * the body or a failure, while the ProgressListener also hears each stage. Every failure event,
 * whether from opening, connecting or reading, goes through sendFailResult, which notifies both
 * listeners.
 */
package com.java.common.http;

public class DefaultHttpCallBack implements HttpCallBack {

	private ResultListener resultListener;

	/**
	 * Stays null with the one-argument constructor, and every stage event is then dropped.
	 */
	private ProgressListener progressListener;

	public DefaultHttpCallBack(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	public DefaultHttpCallBack(ResultListener resultListener, ProgressListener progressListener) {
		this.resultListener = resultListener;
		this.progressListener = progressListener;
	}

	@Override
	public void onConnectionFail(HttpConnectionResult result) {
		this.sendFailResult(result);
	}

	@Override
	public void onConnectionSuccess() {
		if (progressListener != null) {
			progressListener.onConnectionSuccess();
		}
	}

	@Override
	public void onOpenConnectionFail(HttpConnectionResult result) {
		this.sendFailResult(result);
	}

	@Override
	public void onOpenConnectionSuccess() {
		if (progressListener != null) {
			progressListener.onOpenConnectionSuccess();
		}
	}

	@Override
	public void onReadContentFail(HttpConnectionResult result) {
		this.sendFailResult(result);

	}

	@Override
	public void onReadContentPercentage(int value) {
		if (progressListener != null) {
			progressListener.onReadContentPercentage(value);
		}
	}

	/**
	 * The body goes to the result listener before the progress listener gets its success call,
	 * which carries no data.
	 */
	@Override
	public void onReadContentSuccess(byte[] data) {
		if (resultListener != null) {
			resultListener.OnSuccess(data);
		}

		if (progressListener != null) {
			progressListener.onReadContentSuccess();
		}

	}

	@Override
	public void onStartReadContent() {
		if (progressListener != null) {
			progressListener.onStartReadContent();
		}
	}

	/**
	 * A null result notifies neither listener; otherwise the result listener hears of the failure
	 * first.
	 */
	private void sendFailResult(HttpConnectionResult result) {
		if (resultListener != null && result != null) {
			resultListener.OnFail(result);
		}
		if (progressListener != null && result != null) {
			progressListener.onFail(result);
		}

	}
}
