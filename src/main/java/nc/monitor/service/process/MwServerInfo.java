/*
 * Holds one middleware server's configuration, its last checked state and the figures it reported,
 * plus the schedule and restart counters used by ProcessMonitor. MonitorEnv.check writes the
 * status, check cost and figures. ProcessMonitor reads the schedule fields in its scheduler thread
 * and records restarts here. Status 0 means stopped and 1 means running, and the status also
 * serves as the index into SERVERSTATUSALL.
 */
package nc.monitor.service.process;

import java.io.Serializable;

import java.util.Map;

import nc.monitor.pub.Toolkit;

/**
 * 一个NC中间件服务器：配置的名称、地址和主服务器标志，端口检查得到的状态，以及从服务器取得的运行数据
 */
public class MwServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 按状态码的显示名：0停止，1运行 */
	public static final String[] SERVERSTATUSALL = { "停止", "运行" };

	private String serverName;
	private String host;
	private int port;
	private boolean master;
	/**
	 * Stays 0 until the first check. MonitorEnv.check sets only 0 or 1; any other value would fall
	 * outside SERVERSTATUSALL.
	 */
	private int status;
	private long lastcheckcost;
	/**
	 * Days between scheduled restarts, as text; 0 means run once.
	 */
	private String scheduleDays = "0";
	/**
	 * HH:mm of the scheduled restart; empty means there is no schedule.
	 */
	private String scheduleTime = "";
	/**
	 * Time of the last scheduled run; empty until the first run after a schedule is set.
	 */
	private String lastScheduleWorkDate = "";
	/**
	 * When the schedule was set. The scheduler uses it to skip a first run on a day whose
	 * scheduled time had already passed.
	 */
	private String scheduleSetTime = "";
	private int throughput;
	private String threadPoolRange = "0";
	private String threadPoolUsed;
	private String servicenum;
	private String jvmmax;
	private String jvmtotal;
	private String jvmfree;
	private String jvmused;
	private int restartTimes;
	private String lastRestartDate = "";
	private boolean was;

	public MwServerInfo(String serverName, String host, int port, boolean master) {
		this.serverName = serverName;
		this.host = host;
		this.port = port;
		this.master = master;
	}

	/**
	 * 填入服务器报告的运行数据
	 */
	public void setFigures(Map<?, ?> figures) {
		// Values are read as strings. Throughput goes through Toolkit.getdouble and is then cast
		// to int, dropping any fraction.
		throughput = (int) Toolkit.getdouble((String) figures.get("throughput"));
		threadPoolRange = (String) figures.get("threadpoolrange");
		threadPoolUsed = (String) figures.get("threadpoolused");
		servicenum = (String) figures.get("servicenum");
		jvmmax = (String) figures.get("jvmmax");
		jvmtotal = (String) figures.get("jvmtotal");
		jvmfree = (String) figures.get("jvmfree");
		jvmused = (String) figures.get("jvmused");
	}

	/**
	 * 服务器停止后清除运行数据
	 */
	public void clearFigures() {
		throughput = 0;
		// The chained assignment sets all five fields to null.
		threadPoolUsed = servicenum = jvmtotal = jvmfree = jvmused = null;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getHost() {
		return host;
	}

	public String getHostName() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isMaster() {
		return master;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getLastcheckcost() {
		return lastcheckcost;
	}

	public void setLastcheckcost(long lastcheckcost) {
		this.lastcheckcost = lastcheckcost;
	}

	public String getScheduleDays() {
		return scheduleDays;
	}

	public String getScheduleTime() {
		return scheduleTime;
	}

	public void setSchedule(String scheduleTime, String scheduleDays) {
		// Setting a schedule resets the last run, so the new schedule starts fresh even if an
		// older one has already run.
		this.scheduleTime = scheduleTime;
		this.scheduleDays = scheduleDays;
		this.scheduleSetTime = Toolkit.getCurTime();
		this.lastScheduleWorkDate = "";
	}

	public String getScheduleSetTime() {
		return scheduleSetTime;
	}

	public String getLastScheduleWorkDate() {
		return lastScheduleWorkDate;
	}

	public void setLastScheduleWorkDate(String lastScheduleWorkDate) {
		this.lastScheduleWorkDate = lastScheduleWorkDate;
	}

	public int getThroughput() {
		return throughput;
	}

	public String getThreadPoolRange() {
		return threadPoolRange;
	}

	public String getThreadPoolUsed() {
		return threadPoolUsed;
	}

	public String getServicenum() {
		return servicenum;
	}

	public String getJvmmax() {
		return jvmmax;
	}

	public String getJvmtotal() {
		return jvmtotal;
	}

	public String getJvmfree() {
		return jvmfree;
	}

	public String getJvmused() {
		return jvmused;
	}

	public int getRestartTimes() {
		return restartTimes;
	}

	public String getLastRestartDate() {
		return lastRestartDate;
	}

	public void restarted(String date) {
		// The counter and the date are updated together on each completed restart call.
		restartTimes++;
		lastRestartDate = date;
	}

	/** 可管理的WebSphere服务器 */
	public boolean isWAS() {
		return was;
	}

	public void setWAS(boolean was) {
		this.was = was;
	}
}
