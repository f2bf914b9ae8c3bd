package nc.bs.framework.mx.thread;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Stand-in for the NC middleware's SQL history of a request thread: the statements in the order
 * they ran (newest last, at most the server's SQL buffer size), with the totals over all of them.
 */
public class SqlHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedList<SqlEntry> sqlEntrys = new LinkedList<SqlEntry>();
	private int countOfSql;
	private long totalCostTime;
	private Set<String> connections = new HashSet<String>();

	public synchronized void add(SqlEntry entry, int bufferSize) {
		sqlEntrys.add(entry);
		while (sqlEntrys.size() > bufferSize)
			sqlEntrys.removeFirst();
		countOfSql++;
		connections.add(entry.getConnectioinId());
	}

	public synchronized void finished(SqlEntry entry) {
		totalCostTime += entry.getCostTime();
	}

	public LinkedList<SqlEntry> getSqlEntrys() {
		return sqlEntrys;
	}

	public int getCountOfSql() {
		return countOfSql;
	}

	public synchronized long getSnapShottotalCostTime() {
		long total = totalCostTime;
		for (SqlEntry e : sqlEntrys)
			if (e.getEndTime() == 0)
				total += e.getCostTime();
		return total;
	}

	public int getCountOfConn() {
		return connections.size();
	}

	/** A copy taken under the lock, so that it can be sent while the thread goes on. */
	public synchronized SqlHistory snapshot() {
		long now = System.currentTimeMillis();
		SqlHistory copy = new SqlHistory();
		for (SqlEntry e : sqlEntrys)
			copy.sqlEntrys.add(e.copyAt(now));
		copy.countOfSql = countOfSql;
		copy.totalCostTime = totalCostTime;
		copy.connections = new HashSet<String>(connections);
		return copy;
	}
}
