/*
 * Sends one mail through SMTP with a UTF-8 text body and optional file attachments, configured
 * entirely from a MailSenderInfo. Each call builds its own Session from fresh properties, so
 * settings never carry over between calls.
 */
package nc.monitor.service.message;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import nc.monitor.pub.Toolkit;

/**
 * 通过SMTP发送文本邮件（带附件），validate时先登录
 */
public class SimpleMailSender {

	/**
	 * 发送失败时抛出RuntimeException
	 */
	public void sendTextMail(final MailSenderInfo info) {
		Properties p = new Properties();
		p.put("mail.smtp.host", info.getMailServerHost());
		// The port is set only when given, and is trimmed; otherwise the JavaMail default port
		// applies.
		if (!Toolkit.isEmpty(info.getMailServerPort()))
			p.put("mail.smtp.port", info.getMailServerPort().trim());
		p.put("mail.smtp.auth", String.valueOf(info.isValidate()));
		// An authenticator is attached only when validation is on, matching mail.smtp.auth. It
		// hands back the user name and password from info.
		Authenticator auth = !info.isValidate() ? null : new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(info.getUserName(), info.getPassword());
			}
		};
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(p, auth));
			msg.setFrom(new InternetAddress(info.getFromAddress()));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(info.getToAddress()));
			msg.setSubject(info.getSubject(), "UTF-8");
			msg.setSentDate(new Date());
			// The text part comes first, followed by one part per attachment path; a null
			// attachment list sends just the text.
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(info.getContent(), "UTF-8");
			mp.addBodyPart(text);
			for (int i = 0; info.getAttachFileNames() != null && i < info.getAttachFileNames().length; i++) {
				MimeBodyPart file = new MimeBodyPart();
				file.attachFile(info.getAttachFileNames()[i]);
				mp.addBodyPart(file);
			}
			msg.setContent(mp);
			Transport.send(msg);
		} catch (Exception e) {
			// Any failure, such as an unreadable attachment or a rejected send, surfaces as an
			// unchecked exception that keeps the original as its cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
