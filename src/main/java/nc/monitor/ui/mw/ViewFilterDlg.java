/*
 * A filter dialog that collects criteria for a thread view: a minimum cost time in milliseconds,
 * operator code, operator name, client address, remote method, a thread state from a fixed list,
 * and a show-services flag. Each widget is built once by a lazy getter, and getJPanel places them
 * at fixed pixel positions on a null-layout panel. The buttons record the outcome in isOK and hide
 * the dialog, so a caller shows it and then reads isOK() and the public getters, which read
 * straight from the widgets. The same widgets are reused, so entered values remain when the dialog
 * is shown again.
 */
package nc.monitor.ui.mw;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nc.monitor.pub.Toolkit;

/**
 * <p>
 * Title: 视图过虑选项页面
 */

public class ViewFilterDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JPanel jPanel = null;

	private JTextField jTextCostTime = null;

	private JLabel jLabelCostTime = null;

	private JLabel jLabel = null;

	private JCheckBox jCheckBoxShowService = null;

	private JButton jButtonOK = null;

	private JButton jButtonCancel = null;

	/**
	 * Outcome of the last button press: true for OK or Default, false for Close. Hiding the window
	 * from its title bar leaves it unchanged, so it keeps the value from the previous showing.
	 */
	private boolean isOK = false;

	private JLabel jLabelUsercode = null;

	private JTextField jTextUsercode = null;

	private JLabel jLabel1 = null;

	private JTextField jTextUsername = null;

	private JLabel jLabelAddress = null;

	private JTextField jTextAddress = null;

	private JButton jButtonDefault = null;

	private JLabel jLblThreadStatus = null;
	private JComboBox jCbxThreadStatus = null;

	private JLabel jLblRemoteMethod = null;
	private JTextField jTxtRemoteMethod = null;

	/**
	 * Creates the dialog for the given owner frame
	 */
	public ViewFilterDlg(Frame owner) {
		// The single-argument JDialog constructor makes a non-modal dialog, and setLocation then
		// puts its top-left corner at screen point (250, 100) wherever the owner is.
		super(owner);
		initialize();
		this.setLocation(250, 100);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// 364 by 310 pixels has to hold the fixed layout, whose lowest widgets are the buttons at
		// y 238 with heights up to 27, ending near y 265.
		this.setSize(364, 310);
		this.setContentPane(getJContentPane());
		this.setTitle("过虑条件设置");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Built on the first call only, so later calls return the same pane with the single field
		// panel in its centre.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanel(), java.awt.BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		// Labels are built here, and each input comes from its lazy getter, so the panel and the
		// public value getters share the same widget instances whichever runs first.
		if (jPanel == null) {
			jLabelAddress = new JLabel();
			jLabelAddress.setBounds(new Rectangle(63, 114, 71, 17));
			jLabelAddress.setText("客户端地址:");
			jLabel1 = new JLabel();
			jLabel1.setBounds(new Rectangle(62, 83, 70, 17));
			jLabel1.setText("操作员姓名:");
			jLabelUsercode = new JLabel();
			jLabelUsercode.setBounds(new Rectangle(59, 53, 72, 17));
			jLabelUsercode.setText("操作员编码:");
			jLabel = new JLabel();
			jLabel.setBounds(new Rectangle(263, 24, 38, 17));
			jLabel.setText(" ms");
			jLabelCostTime = new JLabel();
			jLabelCostTime.setBounds(new Rectangle(62, 23, 66, 17));
			jLabelCostTime.setText("线程耗时>=");

			jLblThreadStatus = new JLabel("线程状态:");
			jLblThreadStatus.setBounds(new Rectangle(62, 179, 66, 17));

			jLblRemoteMethod = new JLabel("远程方法:");
			jLblRemoteMethod.setBounds(new Rectangle(62, 147, 66, 17));

			jPanel = new JPanel();
			// With a null layout every child needs explicit bounds, or a size and a location,
			// because a widget left at zero size does not show.
			jPanel.setLayout(null);
			jPanel.add(getJTextCostTime(), null);
			jPanel.add(jLabelCostTime, null);
			jPanel.add(jLabel, null);
			jPanel.add(getJCheckBoxShowService(), null);
			jPanel.add(getJButtonOK(), null);
			jPanel.add(getJButtonCancel(), null);
			jPanel.add(jLabelUsercode, null);
			jPanel.add(getJTextUsercode(), null);
			jPanel.add(jLabel1, null);
			jPanel.add(getJTextUsername(), null);
			jPanel.add(jLabelAddress, null);
			jPanel.add(getJTextAddress(), null);
			jPanel.add(getJButtonDefault(), null);

			jPanel.add(jLblThreadStatus, null);
			jPanel.add(getJCbxThreadStatus(), null);

			jPanel.add(jLblRemoteMethod, null);
			jPanel.add(getJTextRemoteMethod(), null);

		}
		return jPanel;
	}

	/**
	 * This method initializes jCbxThreadStatus
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJCbxThreadStatus() {
		if (jCbxThreadStatus == null) {
			jCbxThreadStatus = new JComboBox();
			// The leading single-space item means no state filter and is the default selection;
			// getThreadStatus returns it as " ", not as null or an empty string. The other entries
			// match names of java.lang.Thread.State constants.
			jCbxThreadStatus.addItem(" ");
			jCbxThreadStatus.addItem("RUNNABLE");
			jCbxThreadStatus.addItem("BLOCKED");
			jCbxThreadStatus.addItem("TIMED_WAITING");
			jCbxThreadStatus.addItem("WAITING");

			jCbxThreadStatus.setSelectedIndex(0);

			jCbxThreadStatus.setSize(new Dimension(125, 21));
			jCbxThreadStatus.setLocation(new Point(132, 179));
		}
		return jCbxThreadStatus;
	}

	/**
	 * This method initializes jTxtRemoteMethod
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextRemoteMethod() {
		if (jTxtRemoteMethod == null) {
			jTxtRemoteMethod = new JTextField();
			jTxtRemoteMethod.setSize(new Dimension(125, 21));
			jTxtRemoteMethod.setLocation(new Point(132, 146));
		}
		return jTxtRemoteMethod;
	}

	/**
	 * This method initializes jTextCostTime
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextCostTime() {
		if (jTextCostTime == null) {
			jTextCostTime = new JTextField();
			jTextCostTime.setBounds(new Rectangle(132, 21, 126, 21));
			// Starts at 0, so an untouched field gives a cost time of 0 milliseconds.
			jTextCostTime.setText("0");
		}
		return jTextCostTime;
	}

	/**
	 * This method initializes jCheckBoxShowService
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBoxShowService() {
		if (jCheckBoxShowService == null) {
			jCheckBoxShowService = new JCheckBox();
			jCheckBoxShowService.setBounds(new Rectangle(65, 208, 111, 21));
			jCheckBoxShowService.setSelected(false);
			jCheckBoxShowService.setText("显示服务");
		}
		return jCheckBoxShowService;
	}

	/**
	 * This method initializes jButtonOK
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOK() {
		if (jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setBounds(new Rectangle(67, 238, 69, 26));
			jButtonOK.setText("确 定");
			jButtonOK.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// isOK is set before hiding, so a caller reading isOK() once the dialog is
					// gone sees true.
					isOK = true;
					setVisible(false);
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
			jButtonCancel.setBounds(new Rectangle(151, 238, 66, 27));
			jButtonCancel.setText("关闭");
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Close hides the dialog without clearing any field and only turns isOK false.
					isOK = false;
					setVisible(false);
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * 是否已经选择过
	 * 
	 * @return
	 */
	public boolean isOK() {
		return this.isOK;
	}

	/**
	 * 线程耗时
	 * 
	 * @return
	 */
	public long getCostTime() {
		// Blank text gives 0. Any other text goes to Long.parseLong, which throws
		// NumberFormatException for input that is not a plain integer, such as "10 ms", "1.5" or "
		// 10".
		String txt = getJTextCostTime().getText();
		return Toolkit.isEmpty(txt) ? 0 : Long.parseLong(txt);
	}

	/**
	 * 是否显示服务
	 * 
	 * @return
	 */
	public boolean isShowService() {
		return getJCheckBoxShowService().isSelected();
	}

	/**
	 * The text getters return the raw field content, untrimmed.
	 */
	public String getUserCode() {
		return getJTextUsercode().getText();
	}

	public String getUserName() {
		return getJTextUsername().getText();
	}

	public String getAddress() {
		return getJTextAddress().getText();
	}

	public String getThreadStatus() {
		// The box is not editable and only strings are added, so the cast holds. Because index 0
		// is selected at creation, the result is one of the five added items.
		Object obj = getJCbxThreadStatus().getSelectedItem();
		return obj == null ? null : (String) obj;
	}

	public String getRemoteMethod() {
		return getJTextRemoteMethod().getText();
	}

	/**
	 * This method initializes jTextUsercode
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextUsercode() {
		if (jTextUsercode == null) {
			jTextUsercode = new JTextField();
			jTextUsercode.setName("jTextUsercode");
			jTextUsercode.setLocation(new Point(132, 51));
			jTextUsercode.setSize(new Dimension(126, 21));
		}
		return jTextUsercode;
	}

	/**
	 * This method initializes jTextUsername
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextUsername() {
		if (jTextUsername == null) {
			jTextUsername = new JTextField();
			jTextUsername.setSize(new Dimension(125, 21));
			jTextUsername.setLocation(new Point(132, 80));
		}
		return jTextUsername;
	}

	/**
	 * This method initializes jTextAddress
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextAddress() {
		if (jTextAddress == null) {
			jTextAddress = new JTextField();
			jTextAddress.setSize(new Dimension(125, 21));
			jTextAddress.setLocation(new Point(132, 113));
		}
		return jTextAddress;
	}

	/**
	 * This method initializes jButtonDefault
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonDefault() {
		if (jButtonDefault == null) {
			jButtonDefault = new JButton();
			jButtonDefault.setBounds(new Rectangle(232, 238, 63, 26));
			jButtonDefault.setText("默 认");
			jButtonDefault.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Default puts every field back to its initial value (empty texts, cost 0, box
					// unchecked, blank thread state). It then closes with isOK true, so the caller
					// applies the cleared filter at once.
					getJTextAddress().setText("");
					getJTextCostTime().setText("0");
					getJTextUsercode().setText("");
					getJTextUsername().setText("");
					getJCheckBoxShowService().setSelected(false);
					getJCbxThreadStatus().setSelectedIndex(0);
					getJTextRemoteMethod().setText("");

					isOK = true;
					setVisible(false);
				}
			});
		}
		return jButtonDefault;
	}

}
