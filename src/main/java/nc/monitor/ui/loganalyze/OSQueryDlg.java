/*
 * Uses only the base dialog: resource checkboxes plus start and end time, with no extra fields.
 */
package nc.monitor.ui.loganalyze;

import java.awt.Frame;

/**
 * 操作系统（cpu、内存）日志抽取条件：服务器和时间范围
 */
public class OSQueryDlg extends LogQueryDlg {
	private static final long serialVersionUID = 1L;

	public OSQueryDlg(Frame owner) {
		super(owner, "操作系统日志抽取", true, new String[0], new String[0]);
	}
}
