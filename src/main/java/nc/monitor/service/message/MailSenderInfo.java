/*
 * Mutable holder for one outgoing mail. MailSender fills the server, login and sender, and callers
 * add the recipient, subject, content and attachments before passing it to a sender.
 */
package nc.monitor.service.message;

/**
 * 一封邮件的发送参数：SMTP服务器、登录、收发地址、主题、内容和附件
 */
public class MailSenderInfo {
	private String mailServerHost;
	/**
	 * Stored as a string, as MailConf supplies it.
	 */
	private String mailServerPort;
	private String fromAddress;
	/**
	 * Set per mail by callers; the mail receiver puts the requesting sender here.
	 */
	private String toAddress;
	private String userName;
	private String password;
	/** 是否登录SMTP服务器 */
	private boolean validate = false;
	private String subject;
	/**
	 * In the mail receiver's replies this is the call result rendered by MessageProcessor.toText.
	 */
	private String content;
	/**
	 * Null unless setAttachFileNames is called; the array is stored as passed, not copied.
	 */
	private String[] attachFileNames;

	public String getMailServerHost() {
		return mailServerHost;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getAttachFileNames() {
		return attachFileNames;
	}

	public void setAttachFileNames(String[] attachFileNames) {
		this.attachFileNames = attachFileNames;
	}
}
