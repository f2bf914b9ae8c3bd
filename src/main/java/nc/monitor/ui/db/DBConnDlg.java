/*
 * Dialog listing the current domain's dbmonitor resources by display name. The caller runs
 * initCombox before showing it, then reads isOK and getSelectResource once it hides.
 */
package nc.monitor.ui.db;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

/**
 * 选择当前监控域的一个数据源（数据库监控资源）
 */
public class DBConnDlg extends JDialog {
	private static final long serialVersionUID = 1L;

	private JComboBox jCbxDataSource = new JComboBox();

	private ServiceResource[] resources = null;

	private boolean isOK = false;

	public DBConnDlg(JFrame owner, boolean modal) {
		super(owner, "选择数据源", modal);
		JOptionPane pane = new JOptionPane(new Object[] { "数据源：", jCbxDataSource },
				JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// Any button press or close sets the option value, and only OK counts as accepted. The
		// dialog hides rather than disposes, so the selection can still be read.
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
			isOK = Integer.valueOf(JOptionPane.OK_OPTION).equals(e.getNewValue());
			setVisible(false);
		});
		setContentPane(pane);
		setLocation(300, 200);
	}

	/**
	 * 数据源为当前页签所在监控域的数据库监控资源
	 */
	public void initCombox() {
		// Combo index i maps to resources[i], so items must be added only here and in the same
		// order.
		resources = ResourceManager.getInstance().getResourcesByService(
				StatContext.getInstance().getCurStat().getDomain(), "dbmonitor");
		for (int i = 0; i < resources.length; i++)
			jCbxDataSource.addItem(resources[i].getDisplayName());
		pack();
	}

	public boolean isOK() {
		return isOK;
	}

	public ServiceResource getSelectResource() {
		int idx = jCbxDataSource.getSelectedIndex();
		// The index is -1 when nothing is selected, for example when the domain has no resources,
		// and that gives null.
		return idx < 0 ? null : resources[idx];
	}
}
