package nc.bs.framework.mx.thread;

import java.io.Serializable;

/**
 * Stand-in for the NC middleware's monitor command: the command name and the values that some
 * commands carry (CHECK limits, debug switches, the user to debug, a parameter).
 */
public class RequestEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cmd;
	private Object parameter;
	private String userid;
	private boolean debugOn;
	private boolean debugService;
	private long checkCosttime = 180000;
	private long checkMaxCostSql = 120000;
	private long checkMaxCountofSql = 1000;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public Object getParameter() {
		return parameter;
	}

	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	public boolean isDebugService() {
		return debugService;
	}

	public void setDebugService(boolean debugService) {
		this.debugService = debugService;
	}

	public long getCheckCosttime() {
		return checkCosttime;
	}

	public void setCheckCosttime(long checkCosttime) {
		this.checkCosttime = checkCosttime;
	}

	public long getCheckMaxCostSql() {
		return checkMaxCostSql;
	}

	public void setCheckMaxCostSql(long checkMaxCostSql) {
		this.checkMaxCostSql = checkMaxCostSql;
	}

	public long getCheckMaxCountofSql() {
		return checkMaxCountofSql;
	}

	public void setCheckMaxCountofSql(long checkMaxCountofSql) {
		this.checkMaxCountofSql = checkMaxCountofSql;
	}
}
