/*
 * Builds new outgoing-mail settings from MailConf and the POP_REMOTECALL_EMAILADDR property,
 * through one eagerly created instance.
 */
package nc.monitor.service.message;

import nc.monitor.connector.mail.MailConf;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServerEnv;

/**
 * 服务端发信：发送参数取自邮件配置文件，发信地址为参数POP_REMOTECALL_EMAILADDR
 */
public class MailSender {
	private static MailSender m_inst = new MailSender();

	public static MailSender getInstance() {
		return m_inst;
	}

	/**
	 * 新的发送参数，调用方再设主题、收信人、内容和附件
	 */
	public MailSenderInfo getMailInfo() {
		MailConf conf = MailConf.getInstance();
		// A new object on each call, so one caller's recipient or subject never carries over to
		// another.
		MailSenderInfo info = new MailSenderInfo();
		info.setMailServerHost(conf.getSmtpServer());
		info.setMailServerPort(conf.getSmtpPort());
		info.setUserName(conf.getUsername());
		info.setPassword(conf.getPassword());
		// SMTP login is switched on exactly when a username is configured.
		info.setValidate(!Toolkit.isEmpty(conf.getUsername()));
		info.setFromAddress(ServerEnv.getInstance().getProperty("POP_REMOTECALL_EMAILADDR"));
		return info;
	}
}
