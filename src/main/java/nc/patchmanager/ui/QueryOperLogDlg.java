/*
 * Modal dialog that lays out two time fields, plus any extra condition components, as a two-column
 * form inside an OK/Cancel option pane. Subclasses add conditions through the protected
 * constructor and read them back by index. Callers show the dialog, then check isOk before reading
 * any condition.
 */
package nc.patchmanager.ui;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 操作日志的查询条件：起止时间（yyyy-MM-dd HH:mm:ss，为空时不限）
 */
public class QueryOperLogDlg extends JDialog {
	private static final long serialVersionUID = 1L;

	/** 条件输入框：起止时间，其后是其它条件 */
	private JComponent[] fields;

	private boolean ok = false;

	public QueryOperLogDlg(Frame owner) {
		this(owner, "操作日志", new String[0]);
	}

	protected QueryOperLogDlg(Frame owner, String title, String[] labels, JComponent... others) {
		super(owner, title, true);
		// The time fields always take indexes 0 and 1, so the extras start at 2 and labels[i - 2]
		// names each one; labels must be at least as long as others.
		fields = new JComponent[others.length + 2];
		fields[0] = new JTextField(20);
		fields[1] = new JTextField(20);
		System.arraycopy(others, 0, fields, 2, others.length);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		for (int i = 0; i < fields.length; i++) {
			form.add(new JLabel(i == 0 ? "开始时间：" : i == 1 ? "结束时间：" : labels[i - 2]));
			form.add(fields[i]);
		}
		final JOptionPane pane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		// A button press sets the pane value. Only OK_OPTION as an Integer sets ok, and hiding the
		// modal dialog returns control to the code that showed it.
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
			ok = Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue());
			setVisible(false);
		});
		setContentPane(pane);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * 第i个条件的输入
	 */
	protected String getText(int i) {
		// Only valid at indexes that hold a JTextField; the input is trimmed, so spaces alone
		// count as empty.
		return ((JTextField) fields[i]).getText().trim();
	}

	protected JComponent getField(int i) {
		return fields[i];
	}

	public boolean isOk() {
		return ok;
	}

	public String getBeginTime() {
		return getText(0);
	}

	public String getEndTime() {
		return getText(1);
	}
}
