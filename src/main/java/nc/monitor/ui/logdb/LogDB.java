/*
 * Keeps one lazily opened JDBC connection to the local log database and runs plain statements,
 * batches and parameterized queries on it. Every public method is synchronized on the single
 * shared instance and goes through getConnection. That method reconnects with the current LogDBCfg
 * values whenever the connection is missing or closed, so close() followed by any call picks up
 * new settings. Query results come back as HashVO arrays built by Toolkit.toHashVOs.
 */
package nc.monitor.ui.logdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;

/**
 * 客户端本地日志数据库（H2嵌入式，按LogDBCfg的连接参数）。查询结果的列名为小写
 */
public class LogDB {
	private static LogDB m_inst = new LogDB();

	private Connection conn;

	public static LogDB getLogDB() {
		return m_inst;
	}

	/**
	 * This method is reentrant: queryVOBySql and exec call back into it while it holds the lock.
	 * Because conn is already assigned by then, the nested calls reuse the new connection instead
	 * of opening another. On a fresh connection the operator table is created when
	 * information_schema returns no row for it.
	 */
	private synchronized Connection getConnection() throws Exception {
		if (conn == null || conn.isClosed()) {
			LogDBCfg cfg = LogDBCfg.getInstance();
			conn = DriverManager.getConnection(cfg.getUrl(), cfg.getUser(), cfg.getPassword());
			// 新建的日志数据库先建操作员表
			if (queryVOBySql(cfg.getTableExistSql("operator")).length == 0)
				exec(cfg.getOperatorDDL()[0].getStringValue("operator"));
		}
		return conn;
	}

	/**
	 * 关闭连接，下次使用时重新连接
	 */
	public synchronized void close() {
		// Errors while closing are ignored, and conn is cleared either way, so the next call
		// always opens a new connection.
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
		conn = null;
	}

	public synchronized void exec(String sql) throws Exception {
		try (Statement st = getConnection().createStatement()) {
			st.execute(sql);
		}
	}

	public synchronized void executeBatch(String[] sqls) throws Exception {
		try (Statement st = getConnection().createStatement()) {
			for (String sql : sqls)
				st.addBatch(sql);
			st.executeBatch();
		}
	}

	/**
	 * 以参数执行同一语句，每行一组参数
	 */
	public synchronized void executeBatch(String sql, List<Object[]> rows) throws Exception {
		try (PreparedStatement st = getConnection().prepareStatement(sql)) {
			for (Object[] row : rows) {
				// JDBC parameters are 1-based, so row[0] binds the first placeholder. Each row
				// must have exactly as many entries as the statement has placeholders.
				for (int i = 0; i < row.length; i++)
					st.setObject(i + 1, row[i]);
				st.addBatch();
			}
			st.executeBatch();
		}
	}

	/**
	 * 查询结果，没有结果行时为空数组
	 */
	public synchronized HashVO[] queryVOBySql(String sql) throws Exception {
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return Toolkit.toHashVOs(rs);
		}
	}

	/**
	 * 带参数的语句；查询时返回结果，否则为空数组
	 */
	public synchronized HashVO[] execute(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// execute returns false for inserts, updates and deletes. Those give an empty array,
			// not an update count.
			if (!ps.execute())
				return new HashVO[0];
			try (ResultSet rs = ps.getResultSet()) {
				return Toolkit.toHashVOs(rs);
			}
		}
	}
}
