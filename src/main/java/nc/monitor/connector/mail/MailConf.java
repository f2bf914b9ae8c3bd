/*
 * The mail properties file is read again on every getInstance call, so edits take effect on next
 * use. A missing or unreadable file leaves every getter returning null.
 */
package nc.monitor.connector.mail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Toolkit;
import nc.vo.framework.rsa.Encode;

/**
 * 邮件配置文件（smtphost、smtpport、pophost、username、password编码保存），每次取时读文件的当前内容
 */
public class MailConf {
	private Properties prop = new Properties();

	public static MailConf getInstance() {
		return new MailConf();
	}

	private MailConf() {
		try (InputStream in = new FileInputStream(IConfigConst.MAILCONFIGFILE)) {
			prop.load(in);
		} catch (Exception e) {
		}
	}

	private String get(String key) {
		String value = prop.getProperty(key);
		// Blank values count as absent and give null; other values are trimmed.
		return Toolkit.isEmpty(value) ? null : value.trim();
	}

	public String getSmtpServer() {
		return get("smtphost");
	}

	public String getSmtpPort() {
		return get("smtpport");
	}

	/** 没有配置时为null */
	public String getPopServer() {
		return get("pophost");
	}

	public String getUsername() {
		return get("username");
	}

	public String getPassword() {
		String password = get("password");
		// The stored value is passed through Encode.decode; an absent password stays null and is
		// not decoded.
		return password == null ? null : new Encode().decode(password);
	}
}
