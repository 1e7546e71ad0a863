/*
 * Runs FileDownLoader against a local HTTP server that serves 200000 seeded random bytes as
 * data.bin and their first 5000 as other.bin, with a fresh SQLite file per test. Most tests go
 * through download, which calls init and then download, waits for the finish callback, then joins
 * the download threads before checking files, listener counts and database rows. Pausing is driven
 * from inside the listener's progress callback. Resumption is checked both on a reopened database
 * and by adding the same URL again.
 */
package com.java.common.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.java.common.stubs.StubHttpServer;
import com.sun.net.httpserver.HttpServer;

public class FileDownLoaderTest {

	/**
	 * One folder for the whole class, served by the server.
	 */
	@ClassRule
	public static TemporaryFolder served = new TemporaryFolder();

	/**
	 * A new folder per test holds the database and the save folders.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;

	private static String base;

	private static byte[] data = new byte[200000];

	private String dbFile;

	private DefaultDownDBService db;

	/**
	 * Counts what it hears; pauses the download at its first chunk when pauseOnProgress is set.
	 */
	static class Listener implements DownloadListener {
		FileDownLoader pauseOnProgress;
		/**
		 * Stays -1 until init is heard, so a test can tell that init never reached the listener.
		 */
		long initSize = -1;
		AtomicLong received = new AtomicLong();
		AtomicInteger finishes = new AtomicInteger();
		AtomicInteger pauses = new AtomicInteger();
		List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch finished = new CountDownLatch(1);

		public void init(long totalSize) {
			initSize = totalSize;
		}

		/**
		 * Synchronized so that only one of several download threads reporting at once triggers the
		 * pause; the field is then cleared so later chunks do not pause again.
		 */
		public synchronized void progress(long totalSize, int complete) {
			received.addAndGet(complete);
			if (pauseOnProgress != null) {
				pauseOnProgress.pause();
				pauseOnProgress = null;
			}
		}

		public void finish() {
			finishes.incrementAndGet();
			finished.countDown();
		}

		public void pause() {
			pauses.incrementAndGet();
		}

		public void error(int level, String message) {
			errors.add(level + " " + message);
		}
	}

	@BeforeClass
	public static void startStandIn() throws IOException {
		// Uses a fixed seed, so the served content is the same on every run.
		new Random(7).nextBytes(data);
		Files.write(new File(served.getRoot(), "data.bin").toPath(), data);
		Files.write(new File(served.getRoot(), "other.bin").toPath(), Arrays.copyOf(data, 5000));
		server = StubHttpServer.start(0, served.getRoot());
		// The port actually bound is read back from the server's address.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Before
	public void openDb() {
		dbFile = new File(folder.getRoot(), "down.db").getPath();
		db = new DefaultDownDBService(dbFile);
		db.open();
	}

	@After
	public void closeDb() {
		db.close();
	}

	private static DownLoadInfo info(String name, String savePath, int threadNum, String user) {
		DownLoadInfo info = new DownLoadInfo();
		info.url = base + name;
		info.savePath = savePath;
		info.threadNum = threadNum;
		info.user = user;
		return info;
	}

	private static void joinDownloadThreads() throws InterruptedException {
		// Finish is heard from inside a download thread before that thread returns, so the threads
		// are joined, for at most 10 seconds each, before files and rows are checked.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("downloading ")) {
				thread.join(10000);
			}
		}
	}

	private Listener download(DownLoadInfo info) throws InterruptedException {
		Listener listener = new Listener();
		FileDownLoader loader = new FileDownLoader(info, db, listener);
		loader.init();
		loader.download();
		assertTrue(listener.finished.await(10, TimeUnit.SECONDS));
		joinDownloadThreads();
		return listener;
	}

	@Test
	public void downloadsInBlocks() throws Exception {
		String dir = folder.newFolder("save").getPath();
		DownLoadInfo info = info("data.bin", dir, 3, "u");
		Listener listener = download(info);
		assertEquals(data.length, listener.initSize);
		// received sums the byte counts of all progress calls, so it equals the file size only
		// when every byte was reported once.
		assertEquals(data.length, listener.received.get());
		assertEquals(1, listener.finishes.get());
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));
		// After finishing, only the final file remains in the folder, and there is one thread row
		// per block.
		assertFalse(new File(dir, "data.bin.temp").exists());
		DownLoadInfo record = db.loadDownLoadInfo(info);
		assertEquals(DownLoad.FINISH.getValue(), record.status.get());
		assertEquals(100, record.getPercentage());
		assertEquals(3, db.loadThreadInfoByDownloadId(record.id).size());
	}

	@Test
	public void namesFileWhenUrlEndsWithSlash() throws Exception {
		String dir = folder.newFolder("save").getPath();
		// The URL path ends with '/', and the test expects no errors and one file ending in .tmp
		// that holds the whole content.
		Listener listener = download(info("data.bin/", dir, 2, "u"));
		assertTrue(listener.errors.isEmpty());
		String[] names = new File(dir).list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].endsWith(".tmp"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, names[0]).toPath()));
	}

	/**
	 * Starts a one-thread download of data.bin into dir and pauses it at its first chunk.
	 * 
	 * @return the bytes kept
	 */
	private long pausedDownload(String dir) throws InterruptedException {
		Listener listener = new Listener();
		// Uses one thread, so the whole file is a single block and the first progress call pauses
		// it.
		FileDownLoader loader = new FileDownLoader(new DownLoadInfo(base + "data.bin", dir, "data.bin", 1), db, listener);
		listener.pauseOnProgress = loader;
		loader.init();
		loader.download();
		joinDownloadThreads();
		assertEquals(1, listener.pauses.get());
		long kept = listener.received.get();
		assertTrue(kept > 0 && kept < data.length);
		// The temp file holds exactly the bytes reported before the pause.
		assertEquals(kept, new File(dir, "data.bin.temp").length());
		return kept;
	}

	@Test
	public void pausesAndResumesAfterRestart() throws Exception {
		String dir = folder.newFolder("save").getPath();
		long kept = pausedDownload(dir);
		// Closing and reopening the database checks that the pause state, the size and the block
		// length survive a restart.
		db.close();

		db = new DefaultDownDBService(dbFile);
		db.open();
		// The record was saved with no user, and 'user is ?' matches it with null.
		DownLoadInfo record = db.loadDownLoads(null).get(0);
		assertEquals(DownLoad.PAUSE.getValue(), record.status.get());
		assertEquals(kept, record.downLoadSize.get());
		assertEquals(kept, db.loadDownLoadThreadInfo("downloadId=?", new String[] { record.id + "" }).downLength);
		Listener again = new Listener();
		FileDownLoader restarted = new FileDownLoader(record, db, again);
		restarted.init();
		// init reports the listed record as an error, yet download still carries on from the kept
		// bytes.
		assertEquals(Arrays.asList("1 已经存在下载列表中了"), again.errors);
		restarted.download();
		assertTrue(again.finished.await(10, TimeUnit.SECONDS));
		assertEquals(data.length - kept, again.received.get());
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));
	}

	@Test
	public void resumesWhenAddedAgain() throws Exception {
		String dir = folder.newFolder("save").getPath();
		long kept = pausedDownload(dir);
		// A new DownLoadInfo for the same URL continues the paused record: only the remainder is
		// received and no second row is added.
		Listener again = download(new DownLoadInfo(base + "data.bin", dir, "data.bin", 1));
		assertEquals(data.length - kept, again.received.get());
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));
		assertEquals(1, db.loadDownLoads(null).size());
	}

	@Test
	public void startsListedDownloadInItsRecord() throws Exception {
		DownLoadInfo info = info("other.bin", folder.newFolder("save").getPath(), 2, "w");
		// The row is saved as WAITING before the download starts. Afterwards there is still one
		// row, now FINISH, so the download used it rather than adding another.
		info.status.set(DownLoad.WAITING.getValue());
		db.saveDownLoadInfo(info);
		download(info);
		List<DownLoadInfo> records = db.loadDownLoads("w");
		assertEquals(1, records.size());
		assertEquals(DownLoad.FINISH.getValue(), records.get(0).status.get());
	}

	@Test
	public void keepsRecordsOfUser() throws Exception {
		String dir = folder.newFolder("save").getPath();
		DownLoadInfo first = info("data.bin", dir, 2, "r");
		first.coursewareId = "c1";
		download(first);
		DownLoadInfo second = info("other.bin", dir, 1, "r");
		second.coursewareId = "c2";
		download(second);
		assertEquals(2, db.loadDownLoads("r").size());
		assertEquals(2, db.getDownLoadInfosByUser(first).size());

		// a failed download is fetched again into the same record and thread rows
		first.status.set(DownLoad.FAILURE.getValue());
		db.updateDownloadInfo(first, null, null);
		DownLoadInfo retry = info("data.bin", dir, 2, "r");
		// The retry gets the earlier id and keeps two thread rows, matching its block count,
		// because thread rows are inserted or replaced by (downloadId, id).
		assertEquals(data.length, download(retry).initSize);
		assertEquals(first.id, retry.id);
		assertEquals(2, db.loadDownLoads("r").size());
		assertEquals(2, db.loadThreadInfoByDownloadId(first.id).size());

		DownLoadInfo found = db.getDownloadInfoByCoursewareId("c2", "r");
		assertEquals(base + "other.bin", found.url);
		// destroy removes the file, the record and its thread rows, and leaves the first download
		// untouched.
		new DownLoadService(db, found).destroy();
		assertFalse(new File(dir, "other.bin").exists());
		assertEquals(Arrays.asList(first.id), ids(db.loadDownLoads("r")));
		assertTrue(db.loadThreadInfoByDownloadId(found.id).isEmpty());
		new DownLoadService(db, retry).clearDownLoadInfo();
		assertTrue(db.loadDownLoads("r").isEmpty());
		// With no where clause this looks at the whole thread table, so null means
		// clearDownLoadInfo emptied it.
		assertNull(db.loadDownLoadThreadInfo(null, null));
	}

	private static List<Long> ids(List<DownLoadInfo> infos) {
		List<Long> ids = new ArrayList<Long>();
		for (DownLoadInfo info : infos) {
			ids.add(info.id);
		}
		return ids;
	}

	@Test
	public void missingFileIsNotDownloaded() throws Exception {
		String dir = folder.newFolder("save").getPath();
		DownLoadInfo info = info("missing.bin", dir, 2, "u");
		Listener listener = new Listener();
		// Only init runs here; the 404 must stop it before the listener's init, before any record
		// and before any file is made.
		new FileDownLoader(info, db, listener).init();
		assertEquals(1, listener.errors.size());
		assertTrue(listener.errors.get(0), listener.errors.get(0).startsWith("1 ") && listener.errors.get(0).endsWith("404"));
		assertEquals(-1, listener.initSize);
		assertNull(db.loadDownLoadInfo(info));
		assertEquals(0, new File(dir).list().length);
	}

	@Test
	public void readsResponseHeaders() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "other.bin").openConnection();
		Map<String, String> headers = DownLoadService.getHttpResponseHeader(conn);
		conn.disconnect();
		// The status line comes back first, under the null key, as HttpURLConnection reports it.
		assertEquals(null, headers.keySet().iterator().next());
		assertEquals("HTTP/1.1 200 OK", headers.get(null));
		// The server's header names carry only a leading capital, hence Content-length.
		assertEquals("5000", headers.get("Content-length"));
	}
}
