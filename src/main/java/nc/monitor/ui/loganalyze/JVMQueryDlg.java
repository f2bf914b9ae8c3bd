/*
 * Adds an optional server condition after the base time-range condition. The onlineUser flag both
 * drops the server field and skips its condition.
 */
package nc.monitor.ui.loganalyze;

import java.awt.Frame;

/**
 * JVM日志抽取条件：时间范围和服务器；在线用户模式只有时间范围
 */
public class JVMQueryDlg extends LogQueryDlg {
	private static final long serialVersionUID = 1L;

	private boolean onlineUser;

	public JVMQueryDlg(Frame owner) {
		this(owner, false);
	}

	public JVMQueryDlg(Frame owner, boolean onlineUser) {
		super(owner, onlineUser ? "在线用户日志抽取" : "JVM日志抽取", false,
				onlineUser ? new String[0] : new String[] { "服务器：" }, new String[] { "" });
		this.onlineUser = onlineUser;
	}

	public String getWherePart() {
		StringBuffer sb = new StringBuffer(super.getWherePart());
		if (!onlineUser)
			addCond(sb, "server =", getText(2));
		return sb.toString();
	}
}
