/*
 * Runs one multi-part HTTP download for a shared DownLoadInfo. initDownloadInfos asks the server
 * for the size and file name. It then stores the record and one thread row per block through
 * DownDBService and creates the save directory. startDownLoadThreads starts a DownloadThread for
 * each row whose block is not done; when no rows are cached, it builds them through
 * initDownloadThreads. The threads share the same DownLoadInfo counters and status and report back
 * through appendDownLoadSize and updateDownLoadThreadInfo. Failures are reported to the optional
 * listener with level 1.
 */
package com.java.common.download;

import com.java.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownLoadService {

	private DownDBService downDBService;

	private DownloadListener downloadListener;

	/**
	 * Sized from threadNum when the service is built, so startDownLoadThreads can fill at most
	 * that many slots. Slots for skipped rows stay null.
	 */
	private DownloadThread[] downloadThreads;

	private DownLoadInfo downLoadInfo;

	/**
	 * Set on each failure path of initDownloadInfos, including when the download is already
	 * listed.
	 */
	private boolean failStatus = false;

	public DownLoadService(DownDBService downDBService,DownLoadInfo downLoadInfo) {
		this(downDBService,downLoadInfo,null);
	}
	
	
	public DownLoadService(DownDBService downDBService, DownLoadInfo downLoadInfo,
			DownloadListener downloadListener) {
		this.downLoadInfo = downLoadInfo;
		this.downDBService = downDBService;
		downloadThreads = new DownloadThread[downLoadInfo.threadNum];
		this.downloadListener = downloadListener;
	}

	public DownloadThread[] getDownloadThreads() {
		return downloadThreads;
	}

	/**
	 * Synchronized so that each counter update and its listener call run together without
	 * interleaving across download threads. The listener gets the size of this chunk, not the
	 * running total.
	 */
	public synchronized void appendDownLoadSize(int size)  {
		downLoadInfo.downLoadSize.addAndGet(size);
		if (downloadListener != null) {
			downloadListener.progress(downLoadInfo.totalSize, size);
		}
	}

	/**
	 * Only sets the shared status to PAUSE and notifies the listener; no thread is stopped here.
	 */
	public void pause() {
		downLoadInfo.status.set(DownLoad.PAUSE.getValue());
		if (downloadListener != null) {
			downloadListener.pause();
		}
	}

	/**
	 * Thread rows are deleted before the record, both keyed on the record's id. After that, the
	 * file at savePath/saveFileName is removed if it exists.
	 */
	public void destroy() {
		this.downDBService.deleteDownLoadThreadInfo("downloadId=?", new String[] { downLoadInfo.id + "" });
		this.downDBService.deleteDownLoadInfo("id=?", new String[] { downLoadInfo.id + "" });
		// 这里的方法还需要考虑下，例如文件已经存在了，已经下载完成了等
		if (downLoadInfo.savePath != null && downLoadInfo.saveFileName != null) {
			File file = new File(downLoadInfo.savePath, downLoadInfo.saveFileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	
	/**
	 * Passes no selection, so which row is updated is left to the DownDBService implementation.
	 */
	public boolean updateDownLoadThreadInfo(DownloadThreadInfo downloadThreadInfo) {
		return downDBService.updateDownLoadThreadInfo(downloadThreadInfo, null, null);
	}

	/**
	 * <b>初始化数据信息  </b>
	 * <br/> 1. 连接网络地址，获取返回值，完成对文件名，文件大小的初始化
	 * <br/>2. 存储状态存入到数据库中
	 * <br/>3.为了防止频繁读取数据库，采用缓存方式来实现
	 */
	public void initDownloadInfos()  {
		String urlPath = downLoadInfo.url;
		//先读取数据库中的记录，查看是否下载了   在这里应该还需要判断下配置的高级属性，是否重复下载，和查看文件是否存在　等
		DownLoadInfo oldDownLoadInfo = downDBService.loadDownLoadInfo(downLoadInfo);
		// A download with no stored record, or one whose record ended in FAILURE, is probed again;
		// any other stored state goes to the resume branch below.
		if(oldDownLoadInfo==null || oldDownLoadInfo.status.get()==DownLoad.FAILURE.getValue()){
			URL url = Utils.getURL(urlPath);
			HttpURLConnection conn = null;
			try {
				conn = Utils.downloadRequest(urlPath, url);
			} catch (IOException e) {
				e.printStackTrace();
				downLoadInfo.status.set(DownLoad.FAILURE.getValue());
				downLoadInfo.error = e.getMessage();
				if (downloadListener != null) {
					downloadListener.error(1, downLoadInfo.error);
				}
				failStatus = true;
				return ;
			}
			if (conn == null) {
				if (downloadListener != null) {
					downloadListener.error(1, "找不到网格连接!!");
				}
				failStatus = true;
				return ;
			}
			// If getResponseCode throws, code stays -1, so the HTTP_OK check below reports the
			// error and returns.
			int code = -1;
			try {
				code = conn.getResponseCode();
			} catch (IOException e1) {
				e1.printStackTrace();
				if (downloadListener != null) {
					downloadListener.error(1, "服务器响应错误 , 服务器响应返回码：" + code);
				}
				failStatus = true;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				if (downloadListener != null) {
					downloadListener.error(1, "服务器响应错误 , 服务器响应返回码：" + code);
				}
				failStatus = true;
				return ;
			}
			// getContentLength gives -1 when the length is unknown or too large for an int, and
			// the check below fails such downloads.
			downLoadInfo.totalSize = conn.getContentLength();
			if (downLoadInfo.totalSize <= 0) {
				if (downloadListener != null) {
					downloadListener.error(1, "无法获知文件大小 !!");
				}
				failStatus = true;
				return ;
			}
			downLoadInfo.saveFileName = getFileName(conn, url);
			if (downLoadInfo.saveFileName == null) {
				if (downloadListener != null) {
					downloadListener.error(1, "文件名获取失败,下载失败　!!");
				}
				failStatus = true;
				return ;
			}
			if (downloadListener != null) {
				downloadListener.init(downLoadInfo.totalSize);
			}
			downLoadInfo.status.set(DownLoad.WAITING.getValue());
			downLoadInfo.times = new Timestamp(System.currentTimeMillis());
			// A FAILURE record is kept and updated below rather than inserted a second time.
			if(oldDownLoadInfo==null){
				downDBService.saveDownLoadInfo(downLoadInfo);
			}
			List<DownloadThreadInfo> thread_infos = new ArrayList<DownloadThreadInfo>();
			downLoadInfo.setDownloadThreadInfos(thread_infos);
			//重新加载一次，获取ID  
			DownLoadInfo downLoad =  downDBService.loadDownLoadInfo(downLoadInfo);
			if(downLoad!=null){
				downLoadInfo.id=downLoad.id;
			}
			// The +1 makes threadNum blocks cover the whole file. For example, 10 bytes over 3
			// threads gives blockSize 4 and starts 0, 4 and 8, where 10/3 alone would leave byte 9
			// out. A threadNum of 0 would divide by zero.
			downLoadInfo.blockSize = (downLoadInfo.totalSize / downLoadInfo.threadNum) + 1;
			//更新到数据库中 
			downDBService.updateDownloadInfo(downLoadInfo, null, null);
			// 初始化线程子表的数据
			for (int i = 0; i < downLoadInfo.threadNum; i++) {
				DownloadThreadInfo downloadThreadInfo = new DownloadThreadInfo();
				// 设置开始下载位置
				downloadThreadInfo.startPos = downLoadInfo.blockSize * i;
				downloadThreadInfo.downloadId = downLoadInfo.id;
				// Row ids run from 1 to threadNum within one download, and each row starts
				// blockSize*i bytes in.
				downloadThreadInfo.id= i+1;
				downDBService.saveDownloadThreadInfo(downloadThreadInfo);
				thread_infos.add(downloadThreadInfo);
			}
			// 创建文件路径
			makeSaveDir();
		}else{
			downLoadInfo.error="已经存在下载列表中了";
			// Taking the stored record's id, sizes and name and reloading its thread rows lets a later
			// startDownLoadThreads resume with them instead of starting over.
			downLoadInfo.id=oldDownLoadInfo.id;
			downLoadInfo.totalSize=oldDownLoadInfo.totalSize;
			downLoadInfo.blockSize=oldDownLoadInfo.blockSize;
			downLoadInfo.downLoadSize.set(oldDownLoadInfo.downLoadSize.get());
			downLoadInfo.saveFileName=oldDownLoadInfo.saveFileName;
			downLoadInfo.setDownloadThreadInfos(downDBService.loadThreadInfoByDownloadId(downLoadInfo.id));
			if (downloadListener != null) {
				downloadListener.error(1, downLoadInfo.error);
			}
			failStatus = true;
		}
		return ;
	}

	public void clearDownLoadInfo() {
		// Matches on url and user rather than id, so the record is removed even when the id was
		// never learned. The thread rows can only be matched by id.
		downDBService.deleteDownLoadInfo("url = ?  and user=?", new String[] { downLoadInfo.url, downLoadInfo.user });
		downDBService.deleteDownLoadThreadInfo("downloadId = ?", new String[] { downLoadInfo.id + "" });
	}

	/**
	 * 
	 * 修改DownLoadInfo表中的信息
	 * 
	 * @param downLoadInfo
	 * @return boolean
	 */
	public boolean updateDownLoadInfo(DownLoadInfo downLoadInfo) {
		downLoadInfo.times = new Timestamp(System.currentTimeMillis());
		return downDBService.updateDownloadInfo(downLoadInfo, null, null);
	}

	public void startDownLoadThreads(){
		// Rows may already be cached by initDownloadInfos, including on its resume path; otherwise
		// they are loaded or created now.
		List<DownloadThreadInfo> downloadThreadInfos = downLoadInfo.getDownloadThreadInfos();
		if (downloadThreadInfos == null || downloadThreadInfos.size() == 0) {
			try {
				initDownloadThreads();
			} catch (Exception e) {
				e.printStackTrace();
				if (downloadListener != null) {
					downloadListener.error(1, downLoadInfo.error);
				}
				return;
			}
		}
		boolean run_mark = false;
		int index = 0;
		List<DownloadThreadInfo> threadInfos = downLoadInfo.getDownloadThreadInfos();
		URL url = Utils.getURL(downLoadInfo.url);
		// ING is set before any thread starts, so a resumed download does not stop on the old PAUSE.
		downLoadInfo.status.set(DownLoad.ING.getValue());
		for (DownloadThreadInfo downloadThreadInfo : threadInfos) {
			// 下载的长度小于线程所需要下载的块长且下载的位置小于文件总大小　则标识仍然未下载好 (随机应变，防止线程多余分块)
			if (downloadThreadInfo.downLength < downLoadInfo.blockSize && downloadThreadInfo.startPos < downLoadInfo.totalSize) {
				run_mark = true;
			}else{
				downloadThreadInfo.finish=true;
				continue;
			}
			DownloadThread downloadThread = 
					new DownloadThread(url, downLoadInfo, downloadThreadInfo, this,downloadListener);
			// index advances only for started threads, so the array stays packed from slot 0.
			downloadThreads[index++] = downloadThread;
			downloadThread.setPriority(Thread.NORM_PRIORITY+2);
			downloadThread.setName("downloading "+index);
			downloadThread.start();
		}
		// With no thread left to run, finishing is tried here and the download counts as finished
		// even if the rename fails; otherwise the thread that completes the last block finishes it.
		if(!run_mark && !downLoadInfo.setDownloadFinish()){
			downLoadInfo.status.set(DownLoad.FINISH.getValue());
			if (downloadListener != null) {
				downloadListener.finish();
			}
		}
		updateDownLoadInfo(downLoadInfo);
	}
	
	/**
	 * <b>初始化下载的文件信息</b> <br/>
	 * 1. 连接网络地址，获取返回值，完成对文件名，文件大小的初始化 <br/>
	 * 2. 重新分配各个线程的大小块，循环读取更新 <br/>
	 * 3.为了防止频繁读取数据库，采用缓存方式来实现
	 */
	private boolean initDownloadThreads() throws Exception {
		// Stored rows are reused as they are, with no network request, so their startPos and
		// downLength values resume the earlier split.
		List<DownloadThreadInfo> downloadThreadInfos = downDBService.loadThreadInfoByDownloadId(downLoadInfo.id);
		if (downloadThreadInfos != null && downloadThreadInfos.size() > 0) {
			downLoadInfo.setDownloadThreadInfos(downloadThreadInfos);
			return true;
		}
		// 链接远程访问路径 返回conn链接
		String urlPath = downLoadInfo.url;
		URL url = Utils.getURL(urlPath);
		List<DownloadThreadInfo> thread_infos = new ArrayList<DownloadThreadInfo>();
		// 得到文件大小及相关信息
		try {
			HttpURLConnection conn = Utils.downloadRequest(urlPath, url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				downLoadInfo.error="服务器响应错误,下载失败\n文件下载可能已失效或者网络连接失效 ";
				downLoadInfo.status.set(DownLoad.FAILURE.getValue());
				throw new Exception(downLoadInfo.error);
			}
			int fileSize = conn.getContentLength();
			downLoadInfo.totalSize = fileSize;
			if (fileSize <= 0) {
				downLoadInfo.error="无法获知文件大小,下载失败\n文件下载可能已失效或者网络连接失效";
				downLoadInfo.status.set(DownLoad.FAILURE.getValue());
				throw new Exception(downLoadInfo.error);
			}
			downLoadInfo.saveFileName = getFileName(conn, url);
			if (downLoadInfo.saveFileName == null) {
				downLoadInfo.error="文件名获取失败,下载失败\n文件下载可能已失效或者网络连接失效";
				downLoadInfo.status.set(DownLoad.FAILURE.getValue());
				throw new Exception(downLoadInfo.error);
			}
			int threadNum = downLoadInfo.threadNum;
			// Integer division plus one, the same split as in initDownloadInfos.
			downLoadInfo.blockSize = (fileSize / threadNum) + 1;
			downLoadInfo.times = new Timestamp(System.currentTimeMillis());
			// A download already listed keeps its record; only a new one is inserted.
			DownLoadInfo downLoad =  downDBService.loadDownLoadInfo(downLoadInfo);
			if (downLoad == null) {
				downDBService.saveDownLoadInfo(downLoadInfo);
				//重新加载一次，获取ID  
				downLoad =  downDBService.loadDownLoadInfo(downLoadInfo);
			}
			if(downLoad!=null){
				downLoadInfo.id=downLoad.id;
			}
			// 初始化线程子表的数据
			for (int i = 0; i < threadNum; i++) {
				DownloadThreadInfo downloadThreadInfo = new DownloadThreadInfo();
				// 设置开始下载位置
				downloadThreadInfo.startPos = downLoadInfo.blockSize * i;
				downloadThreadInfo.downloadId = downLoadInfo.id;
				downloadThreadInfo.id= i+1;
				downDBService.saveDownloadThreadInfo(downloadThreadInfo);
				thread_infos.add(downloadThreadInfo);
			}
			// 创建文件路径
			makeSaveDir();
		} catch (Exception e) {
			// Any exception in the block ends here, including the specific ones thrown above. The
			// record is cleared by url and user, and error is replaced with one general message
			// before rethrowing.
			downLoadInfo.status.set(DownLoad.FAILURE.getValue());
			clearDownLoadInfo();
			e.printStackTrace();
			downLoadInfo.error="连接不到下载路径,下载失败\n文件下载可能已失效或者网络连接失效 ";
			throw new Exception(downLoadInfo.error);
		}
		downLoadInfo.setDownloadThreadInfos(thread_infos);
		return true;
	}
	
	public void loadDownLoadThreadInfos(){
		HashMap<Integer, DownloadThreadInfo> statusMap = null;
		if(statusMap!=null && statusMap.size()!=0){
			return;
		}
	}

	/**
	 * <b>功能描述：获取文件名</b>
	 * 
	 * @param conn
	 * @param url
	 * @return String
	 */
	private String getFileName(HttpURLConnection conn, URL url) {
		// The name is taken from the text after the last '/' of the URL. When that is blank, as
		// for a URL ending in '/', the Content-Disposition header is tried. If neither gives a
		// name, a random UUID with .tmp is used. An exception while reading headers returns null,
		// which callers treat as failure.
		String filename = lastPathSegment(url.toString().substring(url.toString().lastIndexOf('/') + 1));
		if (filename == null || "".equals(filename.trim())) {
			// Headers are read by index until the first null value.
			for (int i = 0;; i++) {
				try {
					String fieldValue = conn.getHeaderField(i);
					if (fieldValue == null) {
						break;
					}
					// The header value is lowercased before matching, so a name taken from it
					// comes out lowercased, and any quotes around it are kept.
					// The status line at index 0 has a null key, which equalsIgnoreCase takes as no match.
					if ("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
						// With a lowercased value of attachment; filename=report.pdf, the captured
						// name is report.pdf. Text after the name, such as further parameters,
						// stays in the group.
						Matcher m = Pattern.compile(".*filename=(.*)").matcher(fieldValue.toLowerCase());
						if (m.find()) {
							String name = lastPathSegment(m.group(1));
							if (name != null) {
								return name;
							}
							// A name reduced to nothing, ".", or ".." stops the header search and
							// falls through to the random name.
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			filename = UUID.randomUUID() + ".tmp";
		}
		return filename;
	}

	/**
	 * Keeps only what follows the last '/' or '\\', so "a/b\\c.txt" gives "c.txt". It returns null
	 * for an empty segment or one that trims to "." or "..", so a name cannot step out of
	 * savePath.
	 */
	private static String lastPathSegment(String name) {
		if (name == null) {
			return null;
		}
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String segment = name.substring(idx + 1);
		if (segment.length() == 0 || ".".equals(segment.trim()) || "..".equals(segment.trim())) {
			return null;
		}
		return segment;
	}

	/**
	 * <b>功能描述：创建文件路径</b>
	 * 
	 * @return File
	 */
	private File makeSaveDir() {
		File filedir = new File(downLoadInfo.savePath);
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
		return filedir;
	}

	/**
	 * <b>功能描述：获取response header字节</b>
	 * 
	 * @param http
	 * @return Map<String,String>
	 */
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
		// LinkedHashMap keeps the server's header order. A repeated key keeps only its last value,
		// and the status line is stored under a null key.
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (int i = 0;; i++) {
			String fieldValue = http.getHeaderField(i);
			if (fieldValue == null)
				break;
			header.put(http.getHeaderFieldKey(i), fieldValue);
		}
		return header;
	}

}
