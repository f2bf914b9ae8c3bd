/*
 * Reuses the operation-log dialog and adds three text fields and a blank, true or false choice
 * after its two time fields.
 */
package nc.patchmanager.ui;

import java.awt.Frame;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * 补丁档案的查询条件：上传时间的起止、id、补丁名（包含）、是否已应用、模块；为空的条件不限
 */
public class PatchQueryDlg extends QueryOperLogDlg {
	private static final long serialVersionUID = 1L;

	public PatchQueryDlg(Frame owner) {
		// Labels pair with the extra components in order, so id is field 2, name 3, module 4 and
		// applied 5, as the getters index them.
		super(owner, "档案查询", new String[] { "id：", "补丁名：", "模块：", "已应用：" }, new JTextField(),
				new JTextField(), new JTextField(), new JComboBox<String>(new String[] { "", "true",
						"false" }));
	}

	public String getId() {
		return getText(2);
	}

	public String getPatchName() {
		return getText(3);
	}

	public String getModule() {
		return getText(4);
	}

	public String getApply() {
		// Field 5 is a combo box, so getText cannot read it; the blank item yields an empty
		// string.
		return (String) ((JComboBox<?>) getField(5)).getSelectedItem();
	}
}
