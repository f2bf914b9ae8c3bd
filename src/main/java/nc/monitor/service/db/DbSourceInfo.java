/*
 * Holds one data source's connection settings, copied from a HashVO with the dataSource record's
 * keys, and the outcome of the latest session check. The settings have no setters and never change
 * after construction. checked overwrites the three check fields together.
 */
package nc.monitor.service.db;

import java.io.Serializable;

import nc.monitor.pub.HashVO;

/**
 * NC数据源：propfile文件中的&lt;dataSource&gt;记录，以及最近一次检查得到的活动会话数
 */
public class DbSourceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String datasourcename;
	private String dbtype;
	private String url;
	private String username;
	private String password;
	private String minCon;
	private String maxCon;
	/**
	 * 0 until the first check, and also after a failed one.
	 */
	private int activeSession;
	private String lastcheckts;
	/**
	 * Null after a successful check; the error message after a failed one.
	 */
	private String lastcheckMsg;

	/**
	 * minCon and maxCon stay strings exactly as read; nothing here parses them.
	 */
	public DbSourceInfo(HashVO vo) {
		datasourcename = vo.getStringValue("dataSourceName");
		dbtype = vo.getStringValue("databaseType");
		url = vo.getStringValue("url");
		username = vo.getStringValue("user");
		password = vo.getStringValue("password");
		minCon = vo.getStringValue("minCon");
		maxCon = vo.getStringValue("maxCon");
	}

	public String getDatasourcename() {
		return datasourcename;
	}

	public String getDbtype() {
		return dbtype;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getMinCon() {
		return minCon;
	}

	public String getMaxCon() {
		return maxCon;
	}

	public int getActiveSession() {
		return activeSession;
	}

	public String getLastcheckts() {
		return lastcheckts;
	}

	public String getLastcheckMsg() {
		return lastcheckMsg;
	}

	public void checked(int activeSession, String ts, String msg) {
		this.activeSession = activeSession;
		this.lastcheckts = ts;
		this.lastcheckMsg = msg;
	}
}
