/*
 * Modal dialog that asks for the SQL stack size of one server. The caller sets the server name and
 * current size, shows the dialog, then reads isCloseOK and getSizeValue. It uses a null layout
 * with fixed component bounds, and OK and Cancel only hide it.
 */
package nc.monitor.ui.process;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 设置SQL堆栈大小的对话框
 *
 */
public class SqlBufferDialog extends JDialog{

	private boolean isOk=false;
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JTextField jTextFieldsqlsize = null;
	private JButton jButtonOK = null;
	private JButton jButtonCancel = null;
	private String servername =null;
	/**
	 * Initial value for the size field when no current size has been given.
	 */
	private int currentSize=50;

	/**
	 * 设置当前值
	 * @param size
	 */
	public void setCurrentSize(int size){
		// The field already exists here, because the constructor builds the content pane before
		// returning.
		currentSize=size;
		jTextFieldsqlsize.setText(currentSize+"");
	}

	/**
	 * 设置当前的服务名
	 * @param servername
	 */
	public void setServername(String servername){
		this.servername=servername;
		// Rewrites the label, because it was built during construction before any server name was
		// known.
		jLabel.setText("设置["+servername+"]Sql Stack Size(default 50)");
	}

	/**
	 * @param owner
	 * @param modal
	 * @throws HeadlessException
	 */
	public SqlBufferDialog(Frame owner, boolean modal)
			throws HeadlessException {
		// initialize builds every component here, so the setters can use the label and text field
		// directly.
		super(owner, modal);
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 */
	private void initialize() {
        this.setSize(377, 153);
        this.setLocation(250, 200);
        this.setResizable(false);
        this.setTitle("设置Sql堆栈的大小");
        this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabel = new JLabel();
			jLabel.setBounds(new Rectangle(9, 10, 225, 27));
			jLabel.setText("设置"+servername+"Sql Stack Size(default 50)");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jContentPane.setToolTipText("");
			jContentPane.add(jLabel, null);
			jContentPane.add(getJTextFieldsqlsize(), null);
			jContentPane.add(getJButtonOK(), null);
			jContentPane.add(getJButtonCancel(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jTextFieldsqlsize
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldsqlsize() {
		if (jTextFieldsqlsize == null) {
			jTextFieldsqlsize = new JTextField();
			jTextFieldsqlsize.setBounds(new Rectangle(239, 14, 74, 22));
			// Uses currentSize, which is still the default of 50 while the constructor runs.
			jTextFieldsqlsize.setText(currentSize+"");
		}
		return jTextFieldsqlsize;
	}

	/**
	 * This method initializes jButtonOK
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOK() {
		if (jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setBounds(new Rectangle(71, 60, 83, 28));
			jButtonOK.setText(" 确 定 ");
			jButtonOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SqlBufferDialog.this.setVisible(false);
					// The dialog is hidden, not disposed, so getSizeValue still works after OK.
					SqlBufferDialog.this.isOk=true;
				}
			});
		}
		return jButtonOK;
	}

	/**
	 * 获得填写的值
	 */
	public String getSizeValue(){
		// Returns the trimmed text as typed. Nothing here checks that it is a number or within a
		// range.
		return getJTextFieldsqlsize().getText().trim();
	}

	/**
	 * This method initializes jButtonCancel
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText(" 取 消 ");
			jButtonCancel.setSize(new Dimension(83, 28));
			jButtonCancel.setLocation(new Point(173, 60));
			jButtonCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears the flag before hiding, so an earlier OK does not carry over into
					// this close.
					SqlBufferDialog.this.isOk=false;
					SqlBufferDialog.this.setVisible(false);
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * True only when the most recent button pressed was OK.
	 */
	public boolean isCloseOK(){
		return isOk;
	}

}
