/*
 * Callbacks for known size, each appended chunk, pause, finish, and errors with a level.
 */
package com.java.common.download;

public interface DownloadListener {
	
	public void init(long totalSize);
	
	public void progress(long totalSize,int complete);
	
	public void finish();
	
    public void pause();
	
	public void error(int level,String message);
}
