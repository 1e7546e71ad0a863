/*
 * Download states; getValue gives the int kept in DownLoadInfo.status, which starts at 0.
 */
package com.java.common.download;

/**
 * <b>下载状态</b>
 */
public enum DownLoad {


	WAITING(1), PAUSE(2), ING(3), FINISH(4), FAILURE(5);

	private int value;

	private DownLoad(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
