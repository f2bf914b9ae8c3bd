/*
 * Checks the mail side of the service center against a GreenMail server that has an account
 * monitor/secret and starts after the shared center. The first test drives the settings window: it
 * fills the Mailconfig fields, sends a test mail and saves. It then reads the values back through
 * a new DataObject, a new Mailconfig and the mail config file. The second test writes the mail
 * config file itself and runs MailListener on the POP3 box to see which senders get an answer.
 * Both tests use that file, which stop deletes.
 */
package nc.monitor.service;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.IConfigConst;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.mailreceiver.MailListener;
import nc.monitor.ui.serviceconfig.DataObject;
import nc.monitor.ui.serviceconfig.Mailconfig;
import nc.monitor.ui.serviceconfig.ServerPanel;
import nc.monitor.ui.serviceconfig.ServiceConfig;
import nc.vo.framework.rsa.Encode;

/**
 * The service center's settings window and remote calls by mail, with GreenMail as the mail server.
 */
public class MailTest {
	static GreenMail mail;

	@BeforeAll
	static void start() throws Exception {
		TestEnv.startCenter();
		mail = TestEnv.startMail();
		// MailListener logs into this account over POP3 with the username and encoded password
		// that the tests store.
		mail.setUser("monitor@localhost", "monitor", "secret");
	}

	@AfterAll
	static void stop() {
		mail.stop();
		// Removes the mail config file that both tests write, so it does not carry over into other
		// classes.
		new java.io.File(IConfigConst.MAILCONFIGFILE).delete();
	}

	static String smtpPort() {
		return String.valueOf(mail.getSmtp().getPort());
	}

	@Test
	void settingsWindowSavesAddressesAndMailAndSendsATestMail() throws Exception {
		System.setProperty("mailtest", "on");
		ServiceConfig.main(null);
		// An empty invokeAndWait waits until the events queued so far have run, so the frame that
		// main shows is visible before it is searched for.
		SwingUtilities.invokeAndWait(() -> {});
		JFrame frame = null;
		// The frame is found by its title, and the last match wins. If no frame matches, frame
		// stays null and the next line throws.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && "服务中心设置".equals(f.getTitle()))
				frame = (JFrame) f;
		ServerPanel server = Dialogs.find(frame.getContentPane(), ServerPanel.class).get(0);
		Mailconfig mc = Dialogs.find(frame.getContentPane(), Mailconfig.class).get(0);
		// The port field must show the center's running port.
		assertEquals(ServerEnv.getInstance().getProperty("port"), server.getCport().getText());
		server.getPjserver().setText("pqm1");
		// 发送测试 sends on the stored smtpport, whatever the POP field holds
		List<JTextField> fields = Dialogs.find(mc, JTextField.class);
		String[] values = { "localhost", "localhost", "monitor", "secret", "boss@localhost", "hello" };
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		JButton test = Dialogs.find(mc, JButton.class).get(0);
		// message waits for the result dialog, reads it and closes it.
		assertTrue(Dialogs.message(test::doClick).startsWith("测试成功！"));
		assertEquals("hello", mail.getReceivedMessagesForDomain("boss@localhost")[0].getSubject());

		JButton save = Dialogs.find(frame.getContentPane(), JButton.class).stream()
				.filter(b -> b.getText().equals("保存")).findFirst().get();
		assertEquals("已保存", Dialogs.message(save::doClick));
		frame.dispose();
		// Fresh DataObject instances read what was saved, not what the window still holds.
		assertEquals("pqm1", new DataObject().getPqmhost());
		assertEquals(ServerEnv.getInstance().getProperty("port"), new DataObject().getServiceCenter().getPort());
		List<JTextField> again = Dialogs.find(new Mailconfig(), JTextField.class);
		// Only the first four fields are compared after reloading.
		for (int i = 0; i < 4; i++)
			assertEquals(values[i], again.get(i).getText());
		Properties p = new Properties();
		p.load(new FileInputStream(IConfigConst.MAILCONFIGFILE));
		// The file keeps the Encode form of the password, so it is compared with "secret" encoded
		// again.
		assertEquals(new Encode().encode("secret"), p.getProperty("password"));
		assertEquals(smtpPort(), p.getProperty("smtpport"));
	}

	@Test
	void mailFromAnAllowedAddressIsAnsweredAndOtherMailIsDeleted() throws Exception {
		Properties p = new Properties();
		p.setProperty("smtphost", "localhost");
		p.setProperty("smtpport", smtpPort());
		p.setProperty("pophost", "localhost");
		p.setProperty("username", "monitor");
		p.setProperty("password", new Encode().encode("secret"));
		p.store(new FileOutputStream(IConfigConst.MAILCONFIGFILE), null);
		// The file has no POP port, so the JavaMail property mail.pop3.port points the listener at
		// GreenMail's POP3 port.
		System.setProperty("mail.pop3.port", String.valueOf(mail.getPop3().getPort()));
		// The rule lists Boss2 with a capital B, yet the assertions below expect boss2@localhost
		// to be answered.
		ServerEnv.getInstance().getProp().setProperty("MAIL_ACCESS_RULE", "chief@localhost;Boss2@localhost");
		ServerEnv.getInstance().getProp().setProperty("DelMail_OutOfRule", "true");
		ServerSetup smtp = mail.getSmtp().getServerSetup();
		// Both mails go to the monitor box, with service.method as the subject and the server name
		// as the body.
		GreenMailUtil.sendTextEmail("monitor@localhost", "boss2@localhost", "processmonitor.showJvm", "srv1\n", smtp);
		GreenMailUtil.sendTextEmail("monitor@localhost", "eve@localhost", "processmonitor.showJvm", "srv1\n", smtp);
		MailListener listener = new MailListener();
		listener.getServerResouce(null);
		listener.startServer();
		try {
			// Waits up to 90 s for the reply to the allowed sender.
			TestEnv.until(() -> mail.getReceivedMessagesForDomain("boss2@localhost").length > 0);
			MimeMessage[] answer = mail.getReceivedMessagesForDomain("boss2@localhost");
			assertEquals("Re: processmonitor.showJvm", answer[0].getSubject());
			assertTrue(GreenMailUtil.getBody(answer[0]).contains("max="));
			// After half a second more, the checks expect both incoming mails to be gone from the
			// monitor box and no reply to eve.
			Thread.sleep(500);
			assertEquals(0, mail.getReceivedMessagesForDomain("monitor@localhost").length);
			assertEquals(0, mail.getReceivedMessagesForDomain("eve@localhost").length);
		} finally {
			// Stops the listener even when an assertion fails, so it does not keep polling.
			listener.stopServer();
		}
	}
}
