package nc.monitor.service.privilege;

import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;

/**
 * 权限管理服务
 */
public class PrivilegeManager implements IServer {

	/**
	 * 没有可询问的license服务器，总是没有license
	 */
	public Boolean checkLicense() {
		return Boolean.FALSE;
	}

	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		return null;
	}

	@Override
	public void refreshEnv() {
	}

	@Override
	public void startServer() {
	}

	@Override
	public void stopServer() {
	}
}
