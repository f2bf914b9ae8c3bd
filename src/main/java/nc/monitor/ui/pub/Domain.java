/*
 * Holds a monitored domain's name, service center request URL, login user and password, all fixed
 * at construction since no setters exist. It is Serializable, and toString returns the name, so
 * Swing lists and dialogs display it by name.
 */
package nc.monitor.ui.pub;

import java.io.Serializable;

/**
 * 监控域：名称、服务中心的请求地址，以及登录服务中心的用户和密码
 */
public class Domain implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String requestURL;
	private String user;
	private String password;

	public Domain(String name, String requestURL, String user, String password) {
		this.name = name;
		this.requestURL = requestURL;
		this.user = user;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String toString() {
		return name;
	}
}
