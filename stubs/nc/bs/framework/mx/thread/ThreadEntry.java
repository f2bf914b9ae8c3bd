package nc.bs.framework.mx.thread;

import java.io.Serializable;

/**
 * Stand-in for the NC middleware's snapshot of one request thread, as its monitor servlet sends
 * it: the server and thread, what the request is doing, its caller, its SQL history and stack.
 */
public class ThreadEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String servername;
	private String threadName;
	private String busiAction;
	private String stats;
	private String threadEvent;
	private long costTime;
	private String statistics;
	private String remoteCallMethod = "n/a";
	private String remoteAddr = "n/a";
	private String remoteUser = "N/A";
	private boolean debug;
	private boolean service;
	private SqlHistory sqlHistory = new SqlHistory();
	private String stackTrace;

	public ThreadEntry(String servername, String threadName) {
		this.servername = servername;
		this.threadName = threadName;
	}

	public String getServername() {
		return servername;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getBusiAction() {
		return busiAction;
	}

	public void setBusiAction(String busiAction) {
		this.busiAction = busiAction;
	}

	public String getStats() {
		return stats;
	}

	public void setStats(String stats) {
		this.stats = stats;
	}

	public String getThreadEvent() {
		return threadEvent;
	}

	public void setThreadEvent(String threadEvent) {
		this.threadEvent = threadEvent;
	}

	public long getCostTime() {
		return costTime;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public String getStatistics() {
		return statistics;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	public String getRemoteCallMethod() {
		return remoteCallMethod;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public void setRemoteCall(String method, String addr, String user) {
		this.remoteCallMethod = method;
		this.remoteAddr = addr;
		this.remoteUser = user;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isService() {
		return service;
	}

	public void setService(boolean service) {
		this.service = service;
	}

	public SqlHistory getSqlHistory() {
		return sqlHistory;
	}

	public void setSqlHistory(SqlHistory sqlHistory) {
		this.sqlHistory = sqlHistory;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("server=").append(servername).append("; thread=").append(threadName)
				.append("; state=").append(stats).append("; busiAction=").append(busiAction)
				.append("; event=").append(threadEvent).append("; cost=").append(costTime)
				.append("ms; remoteCall=").append(remoteCallMethod).append("; remoteAddr=")
				.append(remoteAddr).append("; remoteUser=").append(remoteUser)
				.append("; sqlCount=").append(sqlHistory.getCountOfSql()).append("; sqlCost=")
				.append(sqlHistory.getSnapShottotalCostTime()).append("ms; service=")
				.append(service).append("; debug=").append(debug);
		for (SqlEntry e : sqlHistory.getSqlEntrys())
			sb.append("\n  sql[").append(e.getDataSource()).append(", ")
					.append(e.getCostTime()).append("ms]: ").append(e.getSqltext());
		return sb.toString();
	}
}
