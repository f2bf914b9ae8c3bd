/*
 * Record handler whose columns are the timestamp and the cpu value.
 */
package nc.monitor.ui.loganalyze;

/**
 * cpu记录写入cpulog
 */
public class CPUProcessData extends RecordProcessData {
	public CPUProcessData() {
		super(new String[] { "ts", "cpu" });
	}
}
