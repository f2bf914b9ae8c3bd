/*
 * Collects the parameters for a network traffic test in a modal Swing dialog: total upload and
 * download sizes in KB and a remote call count. The constructor lays out fixed-position fields and
 * wires the buttons and the window-close handler. OK runs onOK, which parses the three fields in
 * turn and sets isOK and disposes the dialog only when all of them pass. A caller shows the
 * dialog, then reads isOK and, when it is true, the three getters.
 */
package nc.perf.test.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import nc.monitor.pub.Toolkit;

public class NetworkTestConfDialog extends JDialog implements ActionListener{
	private static final long serialVersionUID = 7128943396868319798L;
	private JTextField txtUploadSize;
	private JTextField txtDownloadSize;
	private JTextField txtRemoteTimes;

	private JButton btnOK;
	private JButton btnCancel;
	/**
	 * Stays false until all three fields parse; Cancel and the window's close button reset it to
	 * false.
	 */
	private boolean isOK = false;
	/**
	 * Each parsed value stays at -1 until onOK accepts its field, and is overwritten as soon as
	 * that field parses, even if a later field then fails.
	 */
	private int uploadSize = -1;
	private int downloadSize = -1;
	private int callTimes = -1;
	private JTextField txtExecTimes;
	private JTextField txtUploadChg;
	private JTextField txtDownloadChg;
	
	public NetworkTestConfDialog(){
		initialize();
		initConnect();
	}

	/**
	 * Both buttons share this dialog as their listener, so actionPerformed tells them apart by
	 * event source. Closing from the title bar only clears isOK; hiding is left to JDialog's
	 * default close operation.
	 */
	private void initConnect() {
		btnOK.addActionListener(this);
		btnCancel.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				isOK = false;
			}
		});
	}

	/**
	 * Both the content pane and the titled panel use a null layout, so every label and field is
	 * placed by explicit bounds, and moving one control means adjusting its neighbours'
	 * coordinates by hand.
	 */
	private void initialize() {
		setSize(399, 240);
		setLocation(350, 250);
		getContentPane().setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "测试参数", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(10, 10, 371, 160);
		getContentPane().add(panel);
		panel.setLayout(null);
		
		JLabel label = new JLabel("上行总流量");
		label.setBounds(10, 27, 66, 15);
		panel.add(label);
		
		txtUploadSize = new JTextField();
		txtUploadSize.setBounds(86, 24, 66, 21);
		panel.add(txtUploadSize);
		txtUploadSize.setColumns(10);
		
		JLabel lblKb = new JLabel("KB");
		lblKb.setBounds(162, 27, 23, 15);
		panel.add(lblKb);
		
		JLabel label_1 = new JLabel("调用次数");
		label_1.setBounds(20, 88, 54, 15);
		panel.add(label_1);
		
		txtRemoteTimes = new JTextField();
		txtRemoteTimes.setBounds(86, 85, 36, 21);
		panel.add(txtRemoteTimes);
		txtRemoteTimes.setColumns(10);
		
		JLabel lblNewLabel = new JLabel("次");
		lblNewLabel.setBounds(132, 88, 12, 15);
		panel.add(lblNewLabel);
		
		JLabel lblNewLabel_1 = new JLabel("下行总流量");
		lblNewLabel_1.setBounds(10, 57, 66, 15);
		panel.add(lblNewLabel_1);
		
		txtDownloadSize = new JTextField();
		txtDownloadSize.setBounds(86, 55, 66, 21);
		panel.add(txtDownloadSize);
		txtDownloadSize.setColumns(10);
		
		JLabel label_2 = new JLabel("KB");
		label_2.setBounds(162, 57, 23, 15);
		panel.add(label_2);
		
		JLabel label_3 = new JLabel("执行次数");
		label_3.setBounds(192, 91, 54, 15);
		panel.add(label_3);
		
		txtExecTimes = new JTextField();
		txtExecTimes.setBounds(256, 88, 36, 21);
		panel.add(txtExecTimes);
		txtExecTimes.setColumns(10);
		
		JLabel label_4 = new JLabel("次");
		label_4.setBounds(301, 91, 17, 15);
		panel.add(label_4);
		
		JLabel label_5 = new JLabel("上行流量调整");
		label_5.setBounds(184, 23, 72, 15);
		panel.add(label_5);
		
		txtUploadChg = new JTextField();
		txtUploadChg.setBounds(260, 20, 36, 21);
		panel.add(txtUploadChg);
		txtUploadChg.setColumns(10);
		
		JLabel label_6 = new JLabel("%");
		label_6.setBounds(306, 23, 12, 15);
		panel.add(label_6);
		
		JLabel label_7 = new JLabel("下行流量调整");
		label_7.setBounds(184, 58, 72, 15);
		panel.add(label_7);
		
		txtDownloadChg = new JTextField();
		txtDownloadChg.setBounds(260, 55, 36, 21);
		panel.add(txtDownloadChg);
		txtDownloadChg.setColumns(10);
		
		JLabel label_8 = new JLabel("%");
		label_8.setBounds(305, 58, 13, 15);
		panel.add(label_8);
		
		btnOK = new JButton("确定");
		btnOK.setBounds(127, 180, 65, 23);
		getContentPane().add(btnOK);
		
		btnCancel = new JButton("取消");
		btnCancel.setBounds(202, 180, 65, 23);
		getContentPane().add(btnCancel);

	}

	/**
	 * @return the isOK
	 */
	public boolean isOK() {
		return isOK;
	}

	public void actionPerformed(ActionEvent e) {
		// OK does not close the dialog here; onOK decides, and keeps the dialog open when any
		// field is rejected.
		if(e.getSource().equals(btnOK)){
			onOK();
		}else if(e.getSource().equals(btnCancel)){
			isOK = false;
			// Disposing ends the caller's modal setVisible call, which then reads isOK as false.
			this.dispose();
		}
	}

	/**
	 * Checks upload, download and call count in that order and stops at the first empty or invalid
	 * field with a message, so the user fixes one field at a time. Example: upload "2048",
	 * download "abc" and calls "5" set uploadSize to 2048, report the download field, leave
	 * callTimes untouched and leave isOK false.
	 */
	private void onOK() {
		String s = txtUploadSize.getText();
		if(Toolkit.isEmpty(s)) {
			JOptionPane.showConfirmDialog(this, "请设置上行流量");
			return;
		}
		try{
			// Integer.valueOf accepts a leading sign. Text outside the int range, or a size whose
			// bytes pass it, throws NumberFormatException and is reported like any other bad input.
			uploadSize = Integer.valueOf(s);
			if(uploadSize > Integer.MAX_VALUE / 1024) throw new NumberFormatException(s);
		}catch(NumberFormatException e){
			JOptionPane.showConfirmDialog(this, "上行流量录入不正确，请重新录入");
			return;
		}
		
		String s1 = txtDownloadSize.getText();
		if(Toolkit.isEmpty(s1)) {
			JOptionPane.showConfirmDialog(this, "请设置下行流量");
			return;
		}
		try{
			downloadSize = Integer.valueOf(s1);
			// Same bound as for upload, because procTest multiplies this value by 1024 into an
			// int.
			if(downloadSize > Integer.MAX_VALUE / 1024) throw new NumberFormatException(s1);
		}catch(NumberFormatException e){
			JOptionPane.showConfirmDialog(this, "下行流量录入不正确，请重新录入");
			return;
		}
		
		String s2 = txtRemoteTimes.getText();
		if(Toolkit.isEmpty(s2)) {
			JOptionPane.showConfirmDialog(this, "请设置远程调用次数");
			return;
		}
		try{
			callTimes = Integer.valueOf(s2);
			// Zero and negative counts are rejected because procTest divides both byte totals by
			// this count and makes one remote call per unit of it.
			if(callTimes <= 0) throw new NumberFormatException(s2);
		}catch(NumberFormatException e){
			JOptionPane.showConfirmDialog(this, "远程调用次数录入不正确，请重新录入");
			return;
		}
		
		// isOK is set only after all three values are stored, and dispose then releases the
		// caller's modal wait.
		isOK = true;
		this.dispose();
	}

	/**
	 * @return the upload size in KB
	 */
	public int getUploadSize() {
		return uploadSize;
	}

	/**
	 * @return the download size in KB
	 */
	public int getDownloadSize() {
		return downloadSize;
	}

	/**
	 * @return the callTimes
	 */
	public int getCallTimes() {
		return callTimes;
	}
}
