/*
 * Opens a settings window on the Swing event thread with one tab for server addresses and one for
 * mail; its single save button writes the address file through DataObject and then the mail
 * settings.
 */
package nc.monitor.ui.serviceconfig;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import nc.monitor.ui.pub.ExceptionHandler;

/**
 * 服务中心的设置窗口：地址（ServerPanel）和邮件（Mailconfig），保存时写回各自的文件
 */
public class ServiceConfig {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			try {
				// If the parameter file cannot be read, the error goes to ExceptionHandler and no
				// window opens.
				final DataObject data = new DataObject();
				final ServerPanel server = new ServerPanel(data);
				final Mailconfig mail = new Mailconfig();
				final JFrame frame = new JFrame("服务中心设置");
				JTabbedPane tabs = new JTabbedPane();
				tabs.addTab("服务中心", server);
				tabs.addTab("邮件", mail);
				JButton save = new JButton("保存");
				save.addActionListener(e -> {
					try {
						// Addresses are saved first; if that throws, mail is not saved and no
						// confirmation shows.
						data.save(server);
						mail.save();
						JOptionPane.showMessageDialog(frame, "已保存");
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				});
				frame.add(tabs, BorderLayout.CENTER);
				frame.add(save, BorderLayout.SOUTH);
				frame.setSize(720, 520);
				// Closing disposes only this window.
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setVisible(true);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		});
	}
}
