/*
 * Persistence contract for download records and the per-block thread rows that belong to them. The
 * where and whereArgs pairs are selections with ? placeholders, such as "downloadId=?" with the id
 * as a string. DownLoadService inserts a record and then reloads it to learn its id. Thread rows
 * are linked to their record through downloadId.
 */
package com.java.common.download;

import java.util.List;

public interface DownDBService {

	public void open();

	public void close();
	
	public void saveDownLoadInfo(DownLoadInfo downLoadInfo);

	public DownLoadInfo loadDownLoadInfo(DownLoadInfo downLoadInfo);

	public void saveDownloadThreadInfo(DownloadThreadInfo downloadThreadInfo);

	public boolean updateDownloadInfo(DownLoadInfo downLoadInfo,String where,String[] whereArgs);

	public void deleteDownloadInfo(DownLoadInfo downLoadInfo);

	public boolean updateDownLoadThreadInfo(
			DownloadThreadInfo downloadThreadInfo, String where,
			String[] whereArgs);

	public DownloadThreadInfo loadDownLoadThreadInfo(String where,
			String[] whereArgs);

	public int deleteDownLoadThreadInfo(String where, String[] whereArgs);

	public int deleteDownLoadInfo(String where, String[] whereArgs);

	public List<DownloadThreadInfo> loadThreadInfoByDownloadId(long downloadId);

	public DownLoadInfo getDownloadInfoByCoursewareId(String courseWareId,
			String user);

	public List<DownLoadInfo> getDownLoadInfosByUser(DownLoadInfo info);

	public List<DownLoadInfo> loadDownLoads(String user);

}
