/*
 * Serializable state of one download: source URL, target directory and name, total and downloaded
 * byte counts, status, block size and the per-thread rows. The byte counter and status are atomics
 * because several download threads update the same instance. setDownloadFinish moves the .temp
 * file to the final path once enough bytes are counted.
 */
package com.java.common.download;

import com.java.common.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <b>功能描述：下载信息</b>
 */
public class DownLoadInfo  implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public DownLoadInfo() {
	}

	public DownLoadInfo(String url, String savePath, String saveFileName, int threadNum) {
		status.set(DownLoad.ING.getValue());
		this.url = url;
		this.savePath = savePath;
		this.saveFileName = saveFileName;
		this.threadNum = 1;
		this.blockSize = threadNum;
		this.saveTempFileName = Utils.pathAppendFileName(savePath, saveFileName+".temp");
		this.filePathName = Utils.pathAppendFileName(savePath, saveFileName);
	}

	/**
	 * 主键ID
	 */
	public long id = -1;
	/**
	 * 下载地址
	 */
	public String url;
	/**
	 * 文件名
	 */
	public String fileName;
	/**
	 * 文件大小
	 */
	public long totalSize = 0;

	/**
	 * 已下载文件大小
	 */
	public AtomicLong downLoadSize=new AtomicLong(0);
	/**
	 * 下载状态 1 等待下载2.暂停  3.正在下载4.完成下载  5.下载失败
	 */
	public AtomicInteger status =new AtomicInteger(0);

	/**
	 * 下载路径，临时下载文件名 ,  下载路径，真实文件名
	 */
	private String saveTempFileName,filePathName;

	/**
	 * Built lazily for instances made with the no-argument constructor, then cached, so a later
	 * change to savePath or saveFileName does not change the result.
	 */
	public String getFilePathName() {
		if(filePathName==null){
			filePathName = Utils.pathAppendFileName(savePath, saveFileName);
		}
		return filePathName;
	}
	protected String getsaveTempFileName() {
		if(saveTempFileName==null){
			saveTempFileName = Utils.pathAppendFileName(savePath, saveFileName+".temp");
		}
		return saveTempFileName;
	}

	/**
	 * 下载错误信息
	 */
	public String error;

	/**
	 * 初始化方式
	 */
	public String from ="new";

	private List<DownloadThreadInfo> downloadThreadInfos;

	// 下载文件类型
	public String type;
	
	//课件ID
	public String coursewareId;
	// 下载用户
	public String user;
	// 下载时间
	public Timestamp times;
	
	//下载线程数
    public int threadNum;
    
    /**
     * 下载文件的保存路径
     */
    public String savePath;
    
    /**
     * 保存的文件名    
     */
    public String saveFileName;
    
    /**
     * 图标URL
     */
    public String imageUrl;
    
    
    /**
     * 每个线程下载块
     */
    public long blockSize ;
	
	/**
	 * Truncating integer percentage: 333 of 1000 bytes gives 33. A zero totalSize returns 0 before
	 * the FINISH check, which avoids dividing by zero; a finished download reports 100 whatever
	 * the counters say.
	 */
	public int getPercentage(){
		if(totalSize==0){
			return 0;
		}
		if(status.get()==DownLoad.FINISH.getValue()){
			return 100;
		}
		return (int) (this.downLoadSize.get() * 100 / this.totalSize);
	}
	
	public List<DownloadThreadInfo> getDownloadThreadInfos() {
		if(this.downloadThreadInfos==null){
			return null;
		}
		return downloadThreadInfos;
	}

	public void setDownloadThreadInfos(List<DownloadThreadInfo> downloadThreadInfos) {
		this.downloadThreadInfos = downloadThreadInfos;
	}
	
	
	/**
	 * 设置完成状态，重命名临时的文件名
	 */
	public boolean setDownloadFinish(){
		// The rename is tried only once the counted bytes reach totalSize. Status becomes FINISH
		// only if the rename succeeds; otherwise false is returned and status is left as it was.
		if(this.downLoadSize.longValue()>=totalSize){
			File file=new File(getFilePathName());
			File temp = new File(getsaveTempFileName());
			if(temp.renameTo(file)){
				status.set(DownLoad.FINISH.getValue());
				return true;
			}
		}
		return false;
	}
}
