/*
 * Keeps administrators and the services each may use in a name-sorted map. startServer loads the
 * map from USER_CONFIG_FILE, and the file is rewritten in full after every add or remove.
 * hasPrivilege is what MonitorServlet consults before dispatching a call. All access to the map is
 * synchronized on this instance.
 */
package nc.monitor.service.privilege;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.Domain;

/**
 * 权限管理服务：管理员及其拥有的服务，保存在管理员文件中，每行 用户=密码;服务名,服务名（*为所有服务）
 */
public class PrivilegeManager implements IServer {
	private Map<String, UserVO> users = new TreeMap<String, UserVO>();

	/**
	 * 没有可询问的license服务器，总是没有license
	 */
	public Boolean checkLicense() {
		return Boolean.FALSE;
	}

	public synchronized Map<String, UserVO> getAllUser() {
		// Returns a copy, so callers can iterate without holding the lock; the UserVO objects
		// themselves are shared.
		return new TreeMap<String, UserVO>(users);
	}

	public String[] getAllService() {
		return ServiceHolder.getInstance().getServiceNames();
	}

	/**
	 * 增加管理员，同名的管理员被替换
	 */
	public synchronized void addUser(UserVO vo) throws Exception {
		// The map changes before save, so if writing the file throws, the change stays in memory
		// while the file keeps its old content.
		users.put(vo.getUser(), vo);
		save();
	}

	public synchronized void removeUser(String user) throws Exception {
		users.remove(user);
		save();
	}

	/**
	 * 监控域的用户和密码是否对应一个拥有该服务的管理员
	 */
	public synchronized boolean hasPrivilege(Domain domain, String service) {
		// False for a null domain, an unknown user, a password mismatch, or a service not in the
		// user's set.
		UserVO vo = domain == null ? null : users.get(domain.getUser());
		return vo != null && Toolkit.isEqual(vo.getPassword(), domain.getPassword())
				&& vo.getResources().contains(service);
	}

	private void save() throws Exception {
		Properties prop = new Properties();
		for (UserVO vo : users.values())
			prop.setProperty(vo.getUser(), vo.getPassword() + ";"
					+ String.join(",", vo.getResources()));
		try (OutputStream out = new FileOutputStream(IConfigConst.USER_CONFIG_FILE)) {
			prop.store(out, "user=password;services");
		}
	}

	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		return new ServiceResource[] { ServerEnv.getInstance().getLocalResource(serviceDesc,
				"privilege-" + ServerEnv.getHostName()) };
	}

	@Override
	public void refreshEnv() {
	}

	/**
	 * 读入管理员文件，*换成所有服务
	 */
	@Override
	public synchronized void startServer() {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(IConfigConst.USER_CONFIG_FILE)) {
			prop.load(in);
		} catch (Exception e) {
			// A missing or unreadable file is only printed; loading goes on with no users from it.
			e.printStackTrace();
		}
		for (String user : prop.stringPropertyNames()) {
			String value = prop.getProperty(user);
			// Splitting at the last ';' lets the password itself contain ';'. For admin=pw;a,b the
			// password is pw and the services are a and b. A value without ';' gives idx -1, an
			// empty password, and the whole value as the services.
			int idx = value.lastIndexOf(';');
			UserVO vo = new UserVO(user, value.substring(0, Math.max(idx, 0)));
			String services = value.substring(idx + 1).trim();
			// * expands to the services registered at this moment; blank names from doubled commas
			// are skipped.
			for (String s : services.equals("*") ? getAllService() : services.split(","))
				if (!Toolkit.isEmpty(s))
					vo.addResource(s.trim());
			users.put(user, vo);
		}
	}

	@Override
	public void stopServer() {
	}
}
