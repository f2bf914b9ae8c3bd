/*
 * Plain holder of the host and login a POP3 reader needs; every field starts null and is filled
 * through the setters.
 */
package nc.monitor.connector.mail;

/**
 * 收信的POP3服务器、登录用户和邮箱地址。端口为JavaMail的mail.pop3.port（默认110）
 */
public class POPServerInfo {
	/**
	 * Host name only; no port is stored here.
	 */
	private String host;
	private String username;
	private String password;
	private String mailAddr;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMailAddr(String mailAddr) {
		this.mailAddr = mailAddr;
	}
}
