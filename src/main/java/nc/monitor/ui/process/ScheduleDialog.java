/*
 * Modal dialog that collects a restart time and a repeat interval for one server and turns them
 * into a "clock" command line, which ClientStub.command(String) parses. The caller sets the server
 * name, shows the dialog, checks isCloseOK and then reads getcmd. OK and Cancel only hide the
 * dialog, so the fields stay readable after it closes. The dialog uses a null layout, so every
 * component is placed by fixed bounds.
 */
package nc.monitor.ui.process;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nc.monitor.pub.Toolkit;

/**
 * 设置定时重启的对话框
 * 
 */
public class ScheduleDialog extends JDialog {

	/**
	 * 确定按钮是否被按下
	 */
	private boolean isOk = false;

	private static final long serialVersionUID = 1L;
	private JPanel jPanel = null;
	private JLabel jLabel = null;
	private JTextField jTextServerName = null;
	private JLabel jLabel1 = null;
	private JTextField jTextTime = null;
	private JButton jButtonOK = null;
	private JButton jButtonCancel = null;
	/**
	 * The "run once" box. While it is ticked, the days field stays locked at 0.
	 */
	private JCheckBox jCheckBox = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel21 = null;
	private JTextField jTextFieldDays = null;

	/**
	 * 是否确认关闭
	 */
	public boolean isCloseOK() {
		return isOk;
	}

	/**
	 * This is the default constructor
	 */
	public ScheduleDialog() {
		super();
		initialize();
	}

	/**
	 * Builds all components at once. The owner frame and modal flag go to JDialog unchanged.
	 */
	public ScheduleDialog(JFrame owner, boolean modal)
			throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	/**
	 * Only this method fills the server field, since the user cannot edit it.
	 */
	public void setServer(String server) {
		getJTextServerName().setText(server);
	}

	/**
	 * 执行的指令
	 */
	public String getcmd() {
		// Blank or whitespace-only days count as 0.
		String strDays=getJTextFieldDays().getText();
		if(Toolkit.isEmpty(strDays)){
			strDays="0";
		}
		// The result has the form "clock <server> <time>$<days>". Server "s1", time "02:00" and
		// blank days give "clock s1 02:00$0". The time and days travel together as the single
		// third token. Text left in the time field, including the "hh:mm" hint, is sent as typed.
		return "clock " + getJTextServerName().getText() + " "
				+ getJTextTime().getText()+"$"+strDays.trim();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(new Dimension(362, 236));
		this.setTitle("定时重启设置");
		this.setResizable(false);
		this.setContentPane(getJPanel());
		// Closing with the window control disposes the dialog without touching isOk. On a fresh
		// dialog that leaves isCloseOK false.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setLocation(250, 200);
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jLabel21 = new JLabel();
			jLabel21.setBounds(new Rectangle(139, 120, 84, 16));
			jLabel21.setText("天执行一次");
			jLabel2 = new JLabel();
			jLabel2.setBounds(new Rectangle(58, 120, 38, 16));
			jLabel2.setText("每隔");
			jLabel1 = new JLabel();
			jLabel1.setBounds(new Rectangle(58, 53, 61, 18));
			jLabel1.setText("重启定时");
			jLabel = new JLabel();
			jLabel.setBounds(new Rectangle(54, 19, 76, 18));
			jLabel.setText("serverName");
			jPanel = new JPanel();
			// With no layout manager, any new component needs explicit setBounds, or it will not
			// appear.
			jPanel.setLayout(null);
			jPanel.add(jLabel, null);
			jPanel.add(getJTextServerName(), null);
			jPanel.add(jLabel1, null);
			jPanel.add(getJTextTime(), null);
			jPanel.add(getJButtonOK(), null);
			jPanel.add(getJButtonCancel(), null);
			jPanel.add(getJCheckBox(), null);
			jPanel.add(jLabel2, null);
			jPanel.add(jLabel21, null);
			jPanel.add(getJTextFieldDays(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jTextServerName
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextServerName() {
		if (jTextServerName == null) {
			jTextServerName = new JTextField();
			jTextServerName.setBounds(new Rectangle(133, 17, 101, 22));
			jTextServerName.setEnabled(false);
			// The field is both disabled and read-only, so the server can only be set through
			// setServer.
			jTextServerName.setEditable(false);
		}
		return jTextServerName;
	}

	/**
	 * This method initializes jTextTime
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextTime() {
		if (jTextTime == null) {
			jTextTime = new JTextField();
			jTextTime.setBounds(new Rectangle(133, 53, 101, 22));
			// Starts with a format hint rather than a time. getcmd does not check what the user
			// types.
			jTextTime.setText("hh:mm");
		}
		return jTextTime;
	}

	/**
	 * This method initializes jButtonOK
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOK() {
		if (jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setBounds(new Rectangle(68, 153, 67, 25));
			jButtonOK.setText("确定");
			// Hides the dialog instead of disposing it, so the caller can still read isCloseOK and
			// getcmd afterwards.
			jButtonOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ScheduleDialog.this.setVisible(false);
					ScheduleDialog.this.isOk = true;
				}
			});
		}
		return jButtonOK;
	}

	/**
	 * This method initializes jButtonCancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setBounds(new Rectangle(160, 154, 68, 24));
			jButtonCancel.setText("取消");
			// Sets the flag before hiding, so a Cancel after an earlier OK still reads as not
			// confirmed.
			jButtonCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ScheduleDialog.this.isOk = false;
					ScheduleDialog.this.setVisible(false);
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBox() {
		if (jCheckBox == null) {
			jCheckBox = new JCheckBox();
			jCheckBox.setBounds(new Rectangle(55, 86, 121, 21));
			// Starts ticked, which matches the days field starting read-only with value 0.
			jCheckBox.setSelected(true);
			jCheckBox.setText("仅执行一次");
			jCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Unticking unlocks the days field, and ticking locks it again. Either way the
					// value resets to "0", so switching back to "run once" always sends 0 days.
					getJTextFieldDays().setEditable(!jCheckBox.isSelected());
					getJTextFieldDays().setText("0");
				}
			});
		}
		return jCheckBox;
	}

	/**
	 * This method initializes jTextFieldDays
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldDays() {
		if (jTextFieldDays == null) {
			jTextFieldDays = new JTextField();
			jTextFieldDays.setText("0");
			jTextFieldDays.setBounds(new Rectangle(99, 119, 34, 20));
			// Read-only until the "run once" box is unticked.
			jTextFieldDays.setEditable(false);
		}
		return jTextFieldDays;
	}

}
