/*
 * Record handler whose columns cover the timestamp, server, JVM memory figures, throughput, thread
 * pool use and service count.
 */
package nc.monitor.ui.loganalyze;

/**
 * jvm记录写入jvmlog
 */
public class JVMProcessData extends RecordProcessData {
	public JVMProcessData() {
		super(new String[] { "ts", "server", "jvmmax", "jvmtotal", "jvmfree", "jvmused", "throughput",
				"threadpoolused", "servicenum" });
	}
}
