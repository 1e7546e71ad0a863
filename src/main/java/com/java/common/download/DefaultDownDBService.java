/*
 * Stores download records and per-block thread records in two SQLite tables over one JDBC
 * connection. open must run before any other call; it creates both tables if absent, so reopening
 * a file keeps earlier rows. Each public method builds SQL from a column list and an optional
 * where clause and goes through prepare, which binds values in order, then through update for
 * writes or one of the two query methods for reads. A SQLException becomes an
 * IllegalStateException, except on close, where it is only printed.
 */
package com.java.common.download;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>功能描述：下载记录，存在SQLite数据库中</b>
 * <br/>The download threads call it at the same time, so every method is synchronized on it.
 */
public class DefaultDownDBService implements DownDBService {

	/**
	 * The order must match infoValues and the eleven placeholders of the insert, since values bind
	 * by position.
	 */
	private static final String INFO_COLUMNS = "url, user, coursewareId, savePath, saveFileName, totalSize, downLoadSize, status, threadNum, blockSize, times";

	private static final String THREAD_COLUMNS = "startPos, downLength";

	private String dbFile;

	private Connection connection;

	/**
	 * @param dbFile 数据库文件
	 */
	public DefaultDownDBService(String dbFile) {
		this.dbFile = dbFile;
	}

	@Override
	public synchronized void open() {
		Statement stmt = null;
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
			stmt = connection.createStatement();
			stmt.executeUpdate("create table if not exists downloadinfo (id integer primary key autoincrement, url text, user text, coursewareId text, savePath text, saveFileName text, totalSize integer, downLoadSize integer, status integer, threadNum integer, blockSize integer, times timestamp)");
			stmt.executeUpdate("create table if not exists downloadthreadinfo (downloadId integer, id integer, startPos integer, downLength integer, primary key (downloadId, id))");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
	}

	@Override
	public synchronized void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void saveDownLoadInfo(DownLoadInfo downLoadInfo) {
		// SQLite assigns the id, and downLoadInfo.id is left as it was, so a caller that needs it
		// reads the row back, for example with loadDownLoadInfo.
		update("insert into downloadinfo (" + INFO_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", infoValues(downLoadInfo), null);
	}

	@Override
	public synchronized DownLoadInfo loadDownLoadInfo(DownLoadInfo downLoadInfo) {
		// Uses 'is' rather than '=' so a null user matches rows whose user is null; ordering by id
		// makes this return the oldest matching row.
		List<DownLoadInfo> infos = queryInfos("url = ? and user is ?", new Object[] { downLoadInfo.url, downLoadInfo.user });
		return infos.size() == 0 ? null : infos.get(0);
	}

	/**
	 * A thread row of the same download and id is replaced, so fetching a failed download again
	 * keeps one row per block.
	 */
	@Override
	public synchronized void saveDownloadThreadInfo(DownloadThreadInfo downloadThreadInfo) {
		update("insert or replace into downloadthreadinfo (downloadId, id, " + THREAD_COLUMNS + ") values (?, ?, ?, ?)", new Object[] {
				downloadThreadInfo.downloadId, downloadThreadInfo.id, downloadThreadInfo.startPos, downloadThreadInfo.downLength }, null);
	}

	@Override
	public synchronized boolean updateDownloadInfo(DownLoadInfo downLoadInfo, String where, String[] whereArgs) {
		// With no where clause the row is matched by id. The id is bound as text, and SQLite's
		// integer affinity on the column makes it compare as a number.
		if (where == null) {
			where = "id = ?";
			whereArgs = new String[] { downLoadInfo.id + "" };
		}
		// replace turns the column list into a set clause: 'url, user, ...' becomes 'url = ?, user
		// = ?, ... times = ?'. The set values bind before whereArgs, matching the placeholders'
		// order. Returns false when no row matched.
		return update("update downloadinfo set " + INFO_COLUMNS.replace(",", " = ?,") + " = ? where " + where, infoValues(downLoadInfo), whereArgs) > 0;
	}

	@Override
	public synchronized void deleteDownloadInfo(DownLoadInfo downLoadInfo) {
		// Thread rows go first, keyed by the download's id, then the download row itself.
		deleteDownLoadThreadInfo("downloadId = ?", new String[] { downLoadInfo.id + "" });
		deleteDownLoadInfo("id = ?", new String[] { downLoadInfo.id + "" });
	}

	@Override
	public synchronized boolean updateDownLoadThreadInfo(DownloadThreadInfo downloadThreadInfo, String where, String[] whereArgs) {
		if (where == null) {
			where = "downloadId = ? and id = ?";
			whereArgs = new String[] { downloadThreadInfo.downloadId + "", downloadThreadInfo.id + "" };
		}
		// For THREAD_COLUMNS this yields 'startPos = ?, downLength = ?', bound as parameters 1 and
		// 2, with downloadId and id at 3 and 4.
		return update("update downloadthreadinfo set " + THREAD_COLUMNS.replace(",", " = ?,") + " = ? where " + where, new Object[] {
				downloadThreadInfo.startPos, downloadThreadInfo.downLength }, whereArgs) > 0;
	}

	@Override
	public synchronized DownloadThreadInfo loadDownLoadThreadInfo(String where, String[] whereArgs) {
		List<DownloadThreadInfo> infos = queryThreadInfos(where, whereArgs);
		// Rows come ordered by downloadId and id, so this is the lowest block of the lowest
		// matching download, or null.
		return infos.size() == 0 ? null : infos.get(0);
	}

	@Override
	public synchronized int deleteDownLoadThreadInfo(String where, String[] whereArgs) {
		// A null where deletes every row of the table.
		return update("delete from downloadthreadinfo" + where(where), null, whereArgs);
	}

	@Override
	public synchronized int deleteDownLoadInfo(String where, String[] whereArgs) {
		return update("delete from downloadinfo" + where(where), null, whereArgs);
	}

	@Override
	public synchronized List<DownloadThreadInfo> loadThreadInfoByDownloadId(long downloadId) {
		return queryThreadInfos("downloadId = ?", new Object[] { downloadId });
	}

	@Override
	public synchronized DownLoadInfo getDownloadInfoByCoursewareId(String courseWareId, String user) {
		List<DownLoadInfo> infos = queryInfos("coursewareId = ? and user is ?", new Object[] { courseWareId, user });
		return infos.size() == 0 ? null : infos.get(0);
	}

	@Override
	public synchronized List<DownLoadInfo> getDownLoadInfosByUser(DownLoadInfo info) {
		return loadDownLoads(info.user);
	}

	@Override
	public synchronized List<DownLoadInfo> loadDownLoads(String user) {
		// A null user lists the rows that have no user.
		return queryInfos("user is ?", new Object[] { user });
	}

	private static String where(String where) {
		// Adds no clause at all when where is null, so the statement covers the whole table.
		return where == null ? "" : " where " + where;
	}

	private static Object[] infoValues(DownLoadInfo info) {
		// The two counters are read once here, so the row gets their values at this moment.
		return new Object[] { info.url, info.user, info.coursewareId, info.savePath, info.saveFileName, info.totalSize,
				info.downLoadSize.get(), info.status.get(), info.threadNum, info.blockSize, info.times };
	}

	/**
	 * Binds values, then whereArgs after them, and returns the rows changed.
	 */
	private int update(String sql, Object[] values, Object[] whereArgs) {
		PreparedStatement stmt = null;
		try {
			stmt = prepare(sql, values, whereArgs);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
	}

	private PreparedStatement prepare(String sql, Object[] values, Object[] whereArgs) throws SQLException {
		// JDBC parameters count from 1. values fill the first slots and whereArgs the ones after,
		// so any SQL passed here must put its value placeholders before its where placeholders.
		PreparedStatement stmt = connection.prepareStatement(sql);
		int index = 1;
		if (values != null) {
			for (Object value : values) {
				stmt.setObject(index++, value);
			}
		}
		if (whereArgs != null) {
			for (Object arg : whereArgs) {
				stmt.setObject(index++, arg);
			}
		}
		return stmt;
	}

	private List<DownLoadInfo> queryInfos(String where, Object[] whereArgs) {
		List<DownLoadInfo> infos = new ArrayList<DownLoadInfo>();
		PreparedStatement stmt = null;
		try {
			// rs is not closed on its own; closing the statement in finally also closes it.
			stmt = prepare("select id, " + INFO_COLUMNS + " from downloadinfo" + where(where) + " order by id", null, whereArgs);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				DownLoadInfo info = new DownLoadInfo();
				info.id = rs.getLong("id");
				info.url = rs.getString("url");
				info.user = rs.getString("user");
				info.coursewareId = rs.getString("coursewareId");
				info.savePath = rs.getString("savePath");
				info.saveFileName = rs.getString("saveFileName");
				info.totalSize = rs.getLong("totalSize");
				// downLoadSize and status are set through the holders the new DownLoadInfo already
				// has.
				info.downLoadSize.set(rs.getLong("downLoadSize"));
				info.status.set(rs.getInt("status"));
				info.threadNum = rs.getInt("threadNum");
				info.blockSize = rs.getLong("blockSize");
				info.times = rs.getTimestamp("times");
				infos.add(info);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
		return infos;
	}

	private List<DownloadThreadInfo> queryThreadInfos(String where, Object[] whereArgs) {
		List<DownloadThreadInfo> infos = new ArrayList<DownloadThreadInfo>();
		PreparedStatement stmt = null;
		try {
			stmt = prepare("select downloadId, id, " + THREAD_COLUMNS + " from downloadthreadinfo" + where(where) + " order by downloadId, id", null, whereArgs);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				DownloadThreadInfo info = new DownloadThreadInfo();
				info.downloadId = rs.getLong("downloadId");
				info.id = rs.getLong("id");
				info.startPos = rs.getLong("startPos");
				info.downLength = rs.getLong("downLength");
				infos.add(info);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
		return infos;
	}

	private static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
