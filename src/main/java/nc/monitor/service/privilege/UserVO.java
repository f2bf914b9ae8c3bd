/*
 * A serializable administrator record: user name, password, and the service names the user may
 * call.
 */
package nc.monitor.service.privilege;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * 管理员：用户、密码和拥有权限的服务名
 */
public class UserVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String user;
	private String password;
	/**
	 * TreeSet keeps service names sorted and drops duplicates. getResources returns this live set,
	 * so changes made through it affect PrivilegeManager.hasPrivilege directly.
	 */
	private Set<String> resources = new TreeSet<String>();

	public UserVO(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Set<String> getResources() {
		return resources;
	}

	public void addResource(String serviceName) {
		resources.add(serviceName);
	}
}
