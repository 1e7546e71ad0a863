/*
 * Fetches one block of a file over HTTP with a Range request and writes it at its offset into the
 * temp file, resuming after the bytes the block already holds. Each chunk written is counted and
 * saved, so a pause or a restart can continue from it. On pause, run saves the download info; on
 * an I/O error it marks the download failed and tells the listener; on success it marks its block
 * finished.
 */
package com.java.common.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <b>功能描述：下载线程，负责下载文件的一个块</b>
 */
public class DownloadThread extends Thread {

	private URL url;
	private DownLoadInfo downLoadInfo;
	private DownloadThreadInfo downloadThreadInfo;
	private DownLoadService service;
	private DownloadListener downloadListener;

	public DownloadThread(URL url, DownLoadInfo downLoadInfo, DownloadThreadInfo downloadThreadInfo,
			DownLoadService service, DownloadListener downloadListener) {
		this.url = url;
		this.downLoadInfo = downLoadInfo;
		this.downloadThreadInfo = downloadThreadInfo;
		this.service = service;
		this.downloadListener = downloadListener;
	}

	@Override
	public void run() {
		try {
			if (!downloadBlock()) {
				// 暂停，保存已下载的长度和状态
				service.updateDownLoadInfo(downLoadInfo);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			downLoadInfo.status.set(DownLoad.FAILURE.getValue());
			downLoadInfo.error = e.getMessage();
			if (downloadListener != null) {
				downloadListener.error(1, downLoadInfo.error);
			}
			service.updateDownLoadInfo(downLoadInfo);
			return;
		}
		downloadThreadInfo.finish = true;
		// Only the thread that completes the last block sees the whole size and renames the temp
		// file, so finish is heard once.
		if (downLoadInfo.setDownloadFinish()) {
			service.updateDownLoadInfo(downLoadInfo);
			if (downloadListener != null) {
				downloadListener.finish();
			}
		}
	}

	/**
	 * Reads the rest of the block into the temp file at its offset.
	 * 
	 * @return false when it stopped on pause
	 */
	private boolean downloadBlock() throws IOException {
		// Resumes mid-block: a block starting at 0 with 500 bytes kept asks again from byte 500.
		long startPos = downloadThreadInfo.startPos + downloadThreadInfo.downLength;
		// The last block ends at the file size: with totalSize 200000 and blockSize 66667, the
		// block at 133334 ends at 200000, not 200001.
		long endPos = Math.min(downloadThreadInfo.startPos + downLoadInfo.blockSize, downLoadInfo.totalSize);
		if (startPos >= endPos) {
			return true;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile file = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			// The range end is inclusive, hence endPos - 1, giving bytes=133334-199999.
			conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
			in = conn.getInputStream();
			file = new RandomAccessFile(downLoadInfo.getsaveTempFileName(), "rw");
			file.seek(startPos);
			byte[] buffer = new byte[1024];
			while (startPos < endPos) {
				// Never reads past endPos, so a block does not overwrite its neighbour.
				int len = in.read(buffer, 0, (int) Math.min(buffer.length, endPos - startPos));
				if (len == -1) {
					throw new IOException("连接中断 , 块未下载完成 : " + startPos + "-" + endPos);
				}
				file.write(buffer, 0, len);
				startPos += len;
				downloadThreadInfo.downLength += len;
				service.appendDownLoadSize(len);
				service.updateDownLoadThreadInfo(downloadThreadInfo);
				// Checked after the chunk is written and saved, so the saved length matches what
				// is in the file.
				if (downLoadInfo.status.get() == DownLoad.PAUSE.getValue()) {
					return false;
				}
			}
			return true;
		} finally {
			if (file != null) {
				file.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
