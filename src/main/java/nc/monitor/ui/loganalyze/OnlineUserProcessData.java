/*
 * Record handler whose columns are the timestamp and the user count.
 */
package nc.monitor.ui.loganalyze;

/**
 * 在线用户记录写入onlineuserlog
 */
public class OnlineUserProcessData extends RecordProcessData {
	public OnlineUserProcessData() {
		super(new String[] { "ts", "usercount" });
	}
}
