package com.java.common.download;

/**
 * <b>功能描述：线程下载信息表</b>
 */
public class DownloadThreadInfo {
	public DownloadThreadInfo() {
	}

	public long id;
	// 名称
	public String name;
	// 关联主键
	public long downloadId;
	// 开始位置
	public long startPos;
	// 已下载长度
	public long downLength;
	// 是否完成
	public boolean finish = false;
}
