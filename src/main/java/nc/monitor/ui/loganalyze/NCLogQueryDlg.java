/*
 * Extends the base condition dialog with table names, a file name pattern, a record content filter
 * and a rebuild checkbox placed after the fields.
 */
package nc.monitor.ui.loganalyze;

import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * NC日志抽取条件：服务器、时间范围、本地明细表和汇总表、日志文件名模式、记录内容（like），以及是否重建表
 */
public class NCLogQueryDlg extends LogQueryDlg {
	private static final long serialVersionUID = 1L;

	private JCheckBox recover = new JCheckBox("重建明细表和汇总表");

	public NCLogQueryDlg(Frame owner) {
		super(owner, "NC日志抽取", true, new String[] { "明细表：", "汇总表：", "文件名(*为通配符)：", "内容(like)：" },
				new String[] { "nclogdetail", "nclogsum", "", "" });
		form.add(new JLabel());
		form.add(recover);
		// Packs again because the checkbox row is added after the base constructor already packed.
		pack();
	}

	public boolean isCloseOK() {
		return isOK();
	}

	public String getDetailTableName() {
		return getText(2);
	}

	public String getSumTableName() {
		return getText(3);
	}

	public String getFileNameLike() {
		return getText(4);
	}

	public boolean isRecoverMode() {
		return recover.isSelected();
	}

	public String getWherePart() {
		StringBuffer sb = new StringBuffer(super.getWherePart());
		// Field 5 is the content box. Its value is used as typed, so the user supplies any %
		// wildcards.
		addCond(sb, "record like", getText(5));
		return sb.toString();
	}
}
