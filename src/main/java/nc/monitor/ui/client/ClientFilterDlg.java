/*
 * A modal dialog collects the client-row filter: three free-text fields and two combos offering
 * any, yes or no. OK and Cancel record isOk and hide the dialog. Because it is modal, the caller's
 * setVisible(true) returns only after that, and the caller can then read isOk and the getters. The
 * text getters return the raw field text. The combo getters return "true", "false" or an empty
 * string for no restriction.
 */
package nc.monitor.ui.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nc.monitor.ui.pub.ImageLoader;
import nc.monitor.ui.pub.MonitorBgPnl;

public class ClientFilterDlg extends JDialog implements ActionListener {
    private static final long serialVersionUID = -2540775690391185166L;
    private JTextField ipTxt = null;
    private JTextField userIdTxt = null;
    private JTextField userCodeTxt = null;
    private JComboBox compressCbx = null;
    private JComboBox cacheCbx = null;
    
    private JButton okBtn = null;
    private JButton cancelBtn = null;

	/**
	 * Content is built before the dialog is made modal. The position is fixed at 250,100.
	 */
	public ClientFilterDlg(Frame owner) {
		super(owner);
		initialize();
		setLocation(250, 100);
		setModal(true);
	}

	private void initialize() {
		this.setContentPane(getJContentPane());
		this.setTitle("过滤条件设置");
	}

	private Container getJContentPane() {
		JPanel panel = new MonitorBgPnl(ImageLoader.loadImage("login/bg.gif").getImage());
		panel.setLayout(new BorderLayout());
		panel.add(getCenterPanel(), BorderLayout.NORTH);
		panel.add(getBtnPanel(), BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Also creates the five input fields, so the getters work only after initialize has run.
	 * Labels and inputs sit in two parallel columns that line up only by order, so a new row must
	 * be added to both boxes at the same position.
	 */
	private Component getCenterPanel() {
		
		ipTxt = getTxt();
		userIdTxt = getTxt();
		userCodeTxt = getTxt();
		compressCbx = getCbx();
		cacheCbx = getCbx();
		
		int lh = 20;
		int th = 14;
		
		Box lbox = Box.createVerticalBox();
		lbox.setAlignmentX(Component.RIGHT_ALIGNMENT);
		lbox.add(getLb("IP地址"));
		lbox.add(Box.createVerticalStrut(lh));
		lbox.add(getLb("用户ID"));
		lbox.add(Box.createVerticalStrut(lh));
		lbox.add(getLb("启用编码"));
		lbox.add(Box.createVerticalStrut(lh));
		lbox.add(getLb("启用压缩"));
		lbox.add(Box.createVerticalStrut(lh));
		lbox.add(getLb("启用缓存"));
		
		Box tbox = Box.createVerticalBox();
		tbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		tbox.add(ipTxt);
		tbox.add(Box.createVerticalStrut(th));
		tbox.add(userIdTxt);
		tbox.add(Box.createVerticalStrut(th));
		tbox.add(userCodeTxt);
		tbox.add(Box.createVerticalStrut(th));
		tbox.add(compressCbx);
		tbox.add(Box.createVerticalStrut(th));
		tbox.add(cacheCbx);

		Box box = Box.createHorizontalBox();
		box.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 40));
		box.add(lbox);
		box.add(Box.createHorizontalStrut(15));
		box.add(tbox);

		return box;
	}

	private JPanel getBtnPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		okBtn = getBtn("确定");
		cancelBtn = getBtn("取消");

		panel.add(okBtn);
		panel.add(cancelBtn);
		
		return panel;
	}
	
	private JLabel getLb(String name) {
		JLabel lb = new JLabel(name);
		lb.setAlignmentX(Component.RIGHT_ALIGNMENT);
		return lb;
	}
	
	/**
	 * Setting both preferred and maximum size keeps the vertical box from stretching the field
	 * beyond 130 by 20.
	 */
	private JTextField getTxt(){
	    JTextField	txt = new JTextField();
	    Dimension dimension = new Dimension(130, 20);// 长度,高
	    txt.setSize(dimension);
	    txt.setMaximumSize(dimension);
	    txt.setPreferredSize(dimension);
	    txt.setAlignmentX(Component.LEFT_ALIGNMENT);
		return txt;
	}
	/**
	 * Index 0 is the no-restriction choice, so getCompress and getCache return an empty string
	 * until the user picks another.
	 */
	private JComboBox getCbx(){
		JComboBox	cbx = new JComboBox();
	    Dimension dimension = new Dimension(130, 20);// 长度,高
	    cbx.setSize(dimension);
	    cbx.setMaximumSize(dimension);
	    cbx.setPreferredSize(dimension);
	    cbx.setAlignmentX(Component.LEFT_ALIGNMENT);
	    cbx.addItem("不限");
	    cbx.addItem("是");
	    cbx.addItem("否");
	    cbx.setSelectedIndex(0);
		return cbx;
	}

	private JButton getBtn(String name) {
		JButton btn = new JButton(name);
		Dimension dimension = new Dimension(80, 20);// 长度,高

		btn.setSize(dimension);
		btn.setPreferredSize(dimension);
		btn.addActionListener(this);
		return btn;
	}
	/**
	 * Matches the event source by identity against the two buttons this dialog created.
	 */
	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if(okBtn == obj){
			isOk = true;
			setVisible(false);
		}
		else if(cancelBtn == obj){
			isOk = false;
			setVisible(false);
		}
	}
	
	public String getIp(){
		return ipTxt.getText();
	}
	
	public String getUserId(){
		return userIdTxt.getText();
	}
	
	public String getUserCode(){
		return userCodeTxt.getText();
	}
	
	/**
	 * "是" gives "true", "否" gives "false", and anything else gives an empty string, which filter
	 * skips.
	 */
	public String getCompress(){
		Object obj =compressCbx.getSelectedItem();
		String result = "";
		if("是".equals(obj)){
			result = "true";
		}else if("否".equals(obj)){
			result = "false";
		}
		return result;
	}
	
	public String getCache(){
		Object obj = cacheCbx.getSelectedItem();
		String result = "";
		if("是".equals(obj)){
			result = "true";
		}else if("否".equals(obj)){
			result = "false";
		}
		return result;
	}
	
	/**
	 * Changed only by OK or Cancel, so closing the window from its title bar keeps the value from
	 * the last close.
	 */
	private boolean isOk = false;
	public boolean isOk(){
		return isOk;
	}
}
