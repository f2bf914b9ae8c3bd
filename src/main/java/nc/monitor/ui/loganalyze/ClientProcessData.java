/*
 * Record handler for client log rows; the array gives, in order, the column names: timestamp, user
 * identity, client address, JVM memory, network timings, cpu, io and cache flags.
 */
package nc.monitor.ui.loganalyze;

/**
 * 客户端记录写入clientlog
 */
public class ClientProcessData extends RecordProcessData {
	public ClientProcessData() {
		super(new String[] { "ts", "usercode", "userid", "username", "clientip", "clienthost", "jvmmax",
				"jvmtotal", "jvmused", "network_getconn", "network_getconn_max", "network_getconn_min",
				"network_write", "network_write_max", "network_write_min", "network_read",
				"network_read_max", "network_read_min", "cpu", "io", "usedcache", "iscompress", "isie" });
	}
}
