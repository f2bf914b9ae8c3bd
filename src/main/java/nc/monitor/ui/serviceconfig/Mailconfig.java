/*
 * Provides a Swing panel that edits the mail server settings kept in the properties file at
 * IConfigConst.MAILCONFIGFILE. The constructor lays out the form, loads that file into prop, and
 * fills the SMTP, POP, account and password fields, decoding the stored password with Encode. save
 * copies the fields back into the same prop and rewrites the file. When the system property
 * mailtest is "on", a second box with recipient, subject and body fields and a send button is
 * added; the button sends a message through SimpleMailSender and reports success or failure in a
 * dialog.
 */
package nc.monitor.ui.serviceconfig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.message.MailSenderInfo;
import nc.monitor.service.message.SimpleMailSender;
import nc.monitor.ui.pub.ExceptionHandler;
import nc.vo.framework.rsa.Encode;

public class Mailconfig extends JPanel{

	private static final long serialVersionUID = 1L;
	/**
	 * These four fields are created on first use by their getters, so they are always read through
	 * the getters. The constructor, save and the test button then all work on the same instances.
	 */
	private JTextField jTextSMTP = null;
	private JTextField jTextPop = null;
	private JTextField jTextUser = null;
	private JPasswordField jPassword = null;
	/**
	 * Loaded once by the constructor and kept for the life of the panel. save writes into it, and
	 * the test button reads smtpport from it, so it holds the file's keys plus whatever was last
	 * saved.
	 */
	Properties prop =null;
	public Mailconfig() {
		super();
		// initialize runs before prop is created. This works because the layout code never reads
		// prop, and the test button reads it only when clicked.
		initialize();
		prop = new Properties();
		// A missing or unreadable file is ignored, which leaves prop empty and the fields blank.
		try (FileInputStream in = new FileInputStream(IConfigConst.MAILCONFIGFILE)) {
			prop.load(in);
		} catch (Exception e) {
			//ignore
		}
		// Each setText overwrites any preset text, so the "25" that getJTextPop puts in the POP
		// field is always replaced by the file's pophost value.
		getJTextSMTP().setText(prop.getProperty("smtphost"));
		getJTextPop().setText(prop.getProperty("pophost"));
		getJTextUser().setText(prop.getProperty("username"));
		String password = prop.getProperty("password");
		// Decoding is skipped when Toolkit.isEmpty reports the stored value as empty, leaving the
		// password field blank.
		if(!Toolkit.isEmpty(password)){
			getJPassword().setText( new Encode().decode(password) );
		}	
	}
	/**
	 * Writes back into the same Properties that were loaded, so keys this panel does not edit are
	 * kept in the file. smtpport, which the panel does not show, is kept, or written as "25" when
	 * the file has none.
	 */
	public void save(){
		prop.setProperty("smtphost", getJTextSMTP().getText());
		prop.setProperty("pophost", getJTextPop().getText());
		prop.setProperty("username", getJTextUser().getText());
		// The text is encoded with Encode, matching the decode in the constructor. A blank
		// password field stores the encoding of an empty string, not an absent key.
		prop.setProperty("password", new Encode().encode(new String(getJPassword().getPassword())));
		prop.setProperty("smtpport", prop.getProperty("smtpport", "25"));
		// store rewrites the whole file from prop. A failure here goes to ExceptionHandler,
		// whereas a failure while loading is silently ignored.
		try (FileOutputStream out = new FileOutputStream(IConfigConst.MAILCONFIGFILE)) {
			prop.store(out, "邮件配置");
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	private void initialize() {
		// A single column with as many rows as components are added, so the test box, when
		// present, gets a row the same height as the config box.
		this.setLayout(new GridLayout(0, 1));
		this.add(getConfigBox());
		// The literal comes first, so an unset mailtest property simply compares false.
		if("on".equals(System.getProperty("mailtest"))){
			this.add(getTestMailBox());
		}
		
	}

	/**
	 * Labels and fields sit in two separate vertical boxes and line up only by their order and
	 * strut spacing. A new row therefore needs a label, a field and a strut in matching positions
	 * in both boxes.
	 */
	private JPanel getConfigBox() {
		Box lbox = Box.createVerticalBox();
		Box rbox = Box.createVerticalBox();
		
		int ls = 15;
		int rs = 10;

		JLabel jLabelPwd = new JLabel("密码：");
		jLabelPwd.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JLabel jLabelAcc = new JLabel("帐号：");
		jLabelAcc.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JLabel jLabelPop = new JLabel("接收邮件服务器(POP)：");
		jLabelPop.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JLabel jLabelSmtp = new JLabel("发送邮件服务器(SMTP)：");
		jLabelSmtp.setAlignmentX(Component.RIGHT_ALIGNMENT);

		lbox.add(jLabelSmtp);
		lbox.add(Box.createVerticalStrut(ls));
		lbox.add(jLabelPop);
		lbox.add(Box.createVerticalStrut(ls));
		lbox.add(jLabelAcc);
		lbox.add(Box.createVerticalStrut(ls));
		lbox.add(jLabelPwd);
		rbox.add(getJTextSMTP());
		rbox.add(Box.createVerticalStrut(rs));
		rbox.add(getJTextPop());
		rbox.add(Box.createVerticalStrut(rs));
		rbox.add(getJTextUser());
		rbox.add(Box.createVerticalStrut(rs));
		rbox.add(getJPassword());
		lbox.setBorder(BorderFactory.createEmptyBorder(20, 40, 0, 0));
		rbox.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnl.setBorder(BorderFactory.createTitledBorder("邮件配置"));
		pnl.add(lbox);
		pnl.add(rbox);
		return pnl;
	}

	private JTextField getJTextSMTP() {
		if (jTextSMTP == null) {
			jTextSMTP = new JTextField();
			// Setting the maximum size as the preferred size keeps BoxLayout from stretching the
			// field across the column.
			jTextSMTP.setMaximumSize(new Dimension(200, 20));
			jTextSMTP.setPreferredSize(jTextSMTP.getMaximumSize());
			jTextSMTP.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return jTextSMTP;
	}
	private JButton getTestBtn(){
		JButton btn = new JButton("发送测试");
		btn.setMaximumSize(new Dimension(100, 20));
		btn.setPreferredSize(btn.getMaximumSize());
		btn.setAlignmentX(Component.RIGHT_ALIGNMENT);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The start time is taken before the message is built, so costtime covers both
				// setup and the send, in milliseconds.
				long begin = System.currentTimeMillis();
				// Sends using the current, unsaved field contents, not the stored file, so a
				// setting can be tried before save is called; the port is the loaded smtpport.
				try {
					// 这个类主要是设置邮件
			        MailSenderInfo mailInfo = new MailSenderInfo();
			        mailInfo.setValidate(true);
			        mailInfo.setMailServerHost(Mailconfig.this.getJTextSMTP().getText());
			        // The port is not shown on the panel; it comes from prop. It is null when the
			        // file had no smtpport and save has not yet run, because save is where "25"
			        // gets written.
			        mailInfo.setMailServerPort(prop.getProperty("smtpport"));
			        mailInfo.setUserName(Mailconfig.this.getJTextUser().getText());
			        mailInfo.setPassword(new String(Mailconfig.this.getJPassword().getPassword()));
			        mailInfo.setFromAddress("monitor@mail.example");
			        // The recipient, subject and body come from the test box fields, not from the
			        // stored configuration.
			        mailInfo.setToAddress(mailTx.getText());
			        mailInfo.setSubject(subTx.getText());
			        mailInfo.setContent(txtTx.getText());
			        
			        // 这个类主要来发送邮件
			        SimpleMailSender sms = new SimpleMailSender();
			        sms.sendTextMail(mailInfo);
				} catch (Throwable ex) {
					JOptionPane.showMessageDialog(null, "测试失败！ "+ex.getMessage());
					return;
				}
				long end = System.currentTimeMillis();
				JOptionPane.showMessageDialog(null, "测试成功！ \n"+"costtime="+(end-begin));
			}
		});
		return btn;
	}
	/**
	 * These are created when the panel is constructed, whether or not the test box is shown,
	 * because the button's listener reads them.
	 */
	private JTextField mailTx = new JTextField();
	private JTextField subTx = new JTextField();
	private JTextPane txtTx = new JTextPane();
	private JPanel getTestMailBox(){
		JLabel mailLb = new JLabel("邮箱：");
		mailLb.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JLabel subLb = new JLabel("主题：");
		subLb.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JLabel txtLb = new JLabel("内容：");
		txtLb.setAlignmentX(Component.RIGHT_ALIGNMENT);
		int ls = 10;
		Box lbox = Box.createVerticalBox();
		lbox.add(mailLb);
		lbox.add(Box.createVerticalStrut(ls));
		lbox.add(subLb);
		lbox.add(Box.createVerticalStrut(ls));
		lbox.add(txtLb);
		lbox.add(Box.createVerticalStrut(ls));
		// The label column ends with a 10 strut plus this 50 strut, so it reaches down beside the
		// 70-high text pane on the right.
		lbox.add(Box.createVerticalStrut(50));
		mailTx.setAlignmentX(Component.LEFT_ALIGNMENT); 
		mailTx .setMaximumSize(new Dimension(200, 20));
		
		subTx.setAlignmentX(Component.LEFT_ALIGNMENT);
		subTx .setMaximumSize(new Dimension(200, 20));
		
		txtTx.setAlignmentX(Component.LEFT_ALIGNMENT);
		txtTx .setMaximumSize(new Dimension(450, 70));
		txtTx.setPreferredSize(txtTx.getMaximumSize());
		txtTx.setBorder(BorderFactory.createEtchedBorder());
		int rs = 7;
		Box rbox = Box.createVerticalBox();
		Box mailBox = Box.createHorizontalBox();
		mailBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		mailBox.add(mailTx);
		mailBox.add(Box.createHorizontalStrut(10));
		mailBox.add(getTestBtn());
		
		rbox.add(mailBox);
		rbox.add(Box.createVerticalStrut(rs));
		rbox.add(subTx);
		rbox.add(Box.createVerticalStrut(rs));
		rbox.add(txtTx);
		rbox.add(Box.createVerticalStrut(rs));
		
		// The 145 left inset moves this label column right, relative to the 40 used by the config
		// box.
		lbox.setBorder(BorderFactory.createEmptyBorder(20, 145, 0, 0));
		rbox.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnl.setBorder(BorderFactory.createTitledBorder("邮件配置测试"));
		pnl.add(lbox);
		pnl.add(rbox);
		return pnl;
	}

	private JTextField getJTextPop() {
		if (jTextPop == null) {
			jTextPop = new JTextField();
			jTextPop.setMaximumSize(new Dimension(200, 20));
			jTextPop.setPreferredSize(jTextPop.getMaximumSize());
			jTextPop.setAlignmentX(Component.LEFT_ALIGNMENT);
			// This preset is always overwritten by the constructor's setText from the file.
			jTextPop.setText("25");
		}
		return jTextPop;
	}

	private JTextField getJTextUser() {
		if (jTextUser == null) {
			jTextUser = new JTextField();
			jTextUser.setMaximumSize(new Dimension(200, 20));
			jTextUser.setPreferredSize(jTextUser.getMaximumSize());
			jTextUser.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return jTextUser;
	}

	private JPasswordField getJPassword() {
		if (jPassword == null) {
			jPassword = new JPasswordField();
			jPassword.setMaximumSize(new Dimension(200, 20));
			jPassword.setPreferredSize(jPassword.getMaximumSize());
			jPassword.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return jPassword;
	}
}
