/*
 * Pairs one DownLoadInfo with a DownLoadService built over the given DownDBService and an optional
 * listener. Callers run init to ask the server for details and record the download, then download
 * to start the block threads. download also works without init, because startDownLoadThreads
 * builds missing thread rows itself. pause only changes the shared status and notifies the
 * listener.
 */
package com.java.common.download;

/**
 * <b>功能描述：文件下载类</b>
 */
public class FileDownLoader {
	public static final String TAG = "com.java.common.download.FileDownLoader";
	
	/**
	 * downLoadInfo 下载数据信息　，　DownLoadService下载服务信息
	 */
	private DownLoadInfo downLoadInfo;
	private  DownDBService downDBService;
	private DownLoadService service ;
	
	public FileDownLoader(DownLoadInfo downLoadInfo,DownDBService downDBService) {
		this.downLoadInfo = downLoadInfo;
		this.downDBService = downDBService;
		service = new DownLoadService(downDBService,downLoadInfo);
	}
	
	public FileDownLoader(DownLoadInfo downLoadInfo,DownDBService downDBService,DownloadListener downloadListener) {
		this.downLoadInfo = downLoadInfo;
		this.downDBService = downDBService;
		service = new DownLoadService(downDBService,downLoadInfo,downloadListener);
	}
	
	public void init(){
		service.initDownloadInfos();
	}
	
	public void download(){
		service.startDownLoadThreads();
	}
	
	public void pause(){
		service.pause();
	}
	
	public DownLoadInfo getDownLoadInfo() {
		return downLoadInfo;
	}
	
	public DownDBService getDownDBService() {
		return downDBService;
	}
	
}
