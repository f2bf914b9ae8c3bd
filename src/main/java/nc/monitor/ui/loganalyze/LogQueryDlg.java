/*
 * Builds a condition dialog on a two-column form inside an OK/Cancel option pane. It can show a
 * preselected checkbox per loganalyze resource of the current domain, then start and end time
 * fields followed by subclass-defined fields. Subclasses read fields by index through getText and
 * extend getWherePart with addCond, which builds an and-joined SQL condition from the non-empty
 * values.
 */
package nc.monitor.ui.loganalyze;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

/**
 * 日志抽取的条件对话框：可选的服务器（当前监控域的日志分析资源），开始时间、结束时间及其它输入框
 */
public class LogQueryDlg extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Protected so subclasses can append rows after this constructor, then pack again.
	 */
	protected JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));

	private JTextField[] fields;

	private ServiceResource[] resources = new ServiceResource[0];

	private JCheckBox[] boxes = new JCheckBox[0];

	private boolean ok = false;

	/**
	 * labels为开始时间、结束时间之后的输入框，values为其初值
	 */
	public LogQueryDlg(Frame owner, String title, boolean withResource, String[] labels, String[] values) {
		super(owner, title);
		if (withResource) {
			resources = ResourceManager.getInstance().getResourcesByService(
					StatContext.getInstance().getCurStat().getDomain(), "loganalyze");
			boxes = new JCheckBox[resources.length];
			JPanel p = new JPanel(new GridLayout(0, 1));
			for (int i = 0; i < boxes.length; i++) {
				boxes[i] = new JCheckBox(resources[i].getDisplayName(), true);
				p.add(boxes[i]);
			}
			form.add(new JLabel("服务器："));
			form.add(p);
		}
		// The two fixed fields come first, so labels[k] is field k+2, and values needs at least
		// labels.length entries. Start time defaults to midnight of the current day, built from
		// the first 10 characters of the current time, and end time starts empty.
		fields = new JTextField[labels.length + 2];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new JTextField(i == 0 ? Toolkit.getCurTime().substring(0, 10) + " 00:00:00"
					: i == 1 ? "" : values[i - 2], 20);
			form.add(new JLabel(i == 0 ? "开始时间：" : i == 1 ? "结束时间：" : labels[i - 2]));
			form.add(fields[i]);
		}
		JOptionPane pane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
			// Hides instead of disposing, so the caller can still read ok and the fields.
			ok = Integer.valueOf(JOptionPane.OK_OPTION).equals(e.getNewValue());
			setVisible(false);
		});
		setContentPane(pane);
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean isOK() {
		return ok;
	}

	public ServiceResource[] getSeleResource() {
		List<ServiceResource> list = new ArrayList<ServiceResource>();
		for (int i = 0; i < boxes.length; i++)
			if (boxes[i].isSelected())
				list.add(resources[i]);
		return list.toArray(new ServiceResource[list.size()]);
	}

	/**
	 * 第i个输入框的内容（0开始时间，1结束时间，其后为labels的输入框）
	 */
	protected String getText(int i) {
		return fields[i].getText().trim();
	}

	/**
	 * 值非空时加上条件 expr '值'
	 */
	protected void addCond(StringBuffer sb, String expr, String value) {
		if (Toolkit.isEmpty(value))
			return;
		if (sb.length() > 0)
			sb.append(" and ");
		// Single quotes are doubled; e.g. expr server = with value a'b appends server = 'a''b',
		// preceded by and when a condition already exists.
		sb.append(expr).append(" '").append(value.replace("'", "''")).append('\'');
	}

	/**
	 * 查询条件（不含where），没有条件时为空串
	 */
	public String getWherePart() {
		StringBuffer sb = new StringBuffer();
		addCond(sb, "ts >=", getText(0));
		addCond(sb, "ts <=", getText(1));
		return sb.toString();
	}
}
