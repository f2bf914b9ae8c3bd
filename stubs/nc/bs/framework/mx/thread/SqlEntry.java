package nc.bs.framework.mx.thread;

import java.io.Serializable;

/**
 * Stand-in for the NC middleware's record of one SQL statement run by a request thread. An end
 * time of 0 means the statement is still running.
 */
public class SqlEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sqltext;
	private String connectioinId;
	private String dataSource;
	private long beginTime;
	private long endTime;
	private long costTime = -1;
	private int rownum;

	public SqlEntry(String sqltext, String dataSource, String connectioinId, long beginTime) {
		this.sqltext = sqltext;
		this.dataSource = dataSource;
		this.connectioinId = connectioinId;
		this.beginTime = beginTime;
	}

	public String getSqltext() {
		return sqltext;
	}

	public String getConnectioinId() {
		return connectioinId;
	}

	public String getDataSource() {
		return dataSource;
	}

	public long getEndTime() {
		return endTime;
	}

	public void finish(long endTime, int rownum) {
		this.endTime = endTime;
		this.rownum = rownum;
	}

	public long getCostTime() {
		if (costTime >= 0)
			return costTime;
		return (endTime == 0 ? System.currentTimeMillis() : endTime) - beginTime;
	}

	/** A copy whose cost is fixed at the given time, for sending to a monitor. */
	public SqlEntry copyAt(long now) {
		SqlEntry copy = new SqlEntry(sqltext, dataSource, connectioinId, beginTime);
		copy.endTime = endTime;
		copy.rownum = rownum;
		copy.costTime = (endTime == 0 ? now : endTime) - beginTime;
		return copy;
	}

	public int getRownum() {
		return rownum;
	}
}
