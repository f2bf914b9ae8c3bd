/*
 * Record handler whose columns are the timestamp and the total, used and free memory.
 */
package nc.monitor.ui.loganalyze;

/**
 * 内存记录写入memorylog
 */
public class MemoryProcessData extends RecordProcessData {
	public MemoryProcessData() {
		super(new String[] { "ts", "total", "used", "free" });
	}
}
