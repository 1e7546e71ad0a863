/*
 * Downloads one URL into a folder with three threads and keeps its record in a SQLite file in that
 * same folder, then prints every record of the user. A listener prints each event, and its finish
 * and error callbacks release a one-count latch that main waits on, so the wait ends on success or
 * on the first error. download is started only when init raised no error.
 */
package com.java.common.example;

import com.java.common.download.DefaultDownDBService;
import com.java.common.download.DownLoadInfo;
import com.java.common.download.DownloadListener;
import com.java.common.download.FileDownLoader;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a URL into a folder with three threads, then prints the user's records.
 * Run: DownLoadExample <url> <folder>
 */
public class DownLoadExample {

	public static void main(String[] args) throws Exception {
		// Made first, since the database file lives inside this folder.
		new File(args[1]).mkdirs();
		DefaultDownDBService db = new DefaultDownDBService(new File(args[1], "downloads.db").getPath());
		db.open();
		DownLoadInfo info = new DownLoadInfo();
		info.url = args[0];
		info.savePath = args[1];
		info.threadNum = 3;
		info.user = "example";
		final CountDownLatch done = new CountDownLatch(1);
		FileDownLoader loader = new FileDownLoader(info, db, new DownloadListener() {
			public void init(long totalSize) {
				System.out.println("init: " + totalSize + " bytes");
			}

			public void progress(long totalSize, int complete) {
				System.out.println("progress: +" + complete + " of " + totalSize);
			}

			public void finish() {
				System.out.println("finish");
				done.countDown();
			}

			public void pause() {
				System.out.println("pause");
			}

			public void error(int level, String message) {
				System.out.println("error " + level + ": " + message);
				done.countDown();
			}
		});
		loader.init();
		// init reports a URL that fails, or a download already listed, through error
		if (done.getCount() > 0) {
			loader.download();
			// Returns after 60 seconds even if the download is still running.
			done.await(60, TimeUnit.SECONDS);
		}
		for (DownLoadInfo record : db.loadDownLoads(info.user)) {
			System.out.println("record " + record.id + ": " + record.url + " -> " + record.getFilePathName() + ", status "
					+ record.status.get() + ", " + record.getPercentage() + "%");
		}
		db.close();
	}
}
