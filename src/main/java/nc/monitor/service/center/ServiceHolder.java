/*
 * Eagerly created registry that maps service names to their IServer and ServiceDesc in load order.
 * ServerEnv.start fills it from the service list, then calls startAll, and getAllResource gathers
 * what each service publishes.
 */
package nc.monitor.service.center;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Xml2HashVO;

/**
 * 服务中心上运行的服务，按服务名查找
 */
public class ServiceHolder {
	private static ServiceHolder m_inst = new ServiceHolder();

	private LinkedHashMap<String, IServer> servers = new LinkedHashMap<String, IServer>();

	private LinkedHashMap<String, ServiceDesc> descs = new LinkedHashMap<String, ServiceDesc>();

	public static ServiceHolder getInstance() {
		return m_inst;
	}

	/**
	 * 按服务列表文件建立每个服务
	 */
	public void loadServices(String file) throws Exception {
		HashVO[] vos = Xml2HashVO.convertToVO(file, "service");
		// A bad class name or a failing constructor aborts loading; services registered before it
		// stay.
		for (int i = 0; i < vos.length; i++) {
			ServiceDesc desc = new ServiceDesc(vos[i]);
			IServer server = (IServer) Class.forName(desc.getServerClass()).getDeclaredConstructor()
					.newInstance();
			register(desc, server);
		}
	}

	public synchronized void register(ServiceDesc desc, IServer server) {
		// A repeated name replaces the earlier service but keeps its original position.
		descs.put(desc.getServiceName(), desc);
		servers.put(desc.getServiceName(), server);
	}

	/**
	 * Returns Object, so callers cast to the interface they need; unknown names give null.
	 */
	public Object getServer(String serviceName) {
		return servers.get(serviceName);
	}

	public ServiceDesc getServiceDesc(String serviceName) {
		return descs.get(serviceName);
	}

	public String[] getServiceNames() {
		return servers.keySet().toArray(new String[servers.size()]);
	}

	/**
	 * Runs in registration order; an exception from one service stops the rest.
	 */
	public void startAll() {
		for (IServer server : servers.values())
			server.startServer();
	}

	public void stopAll() {
		for (IServer server : servers.values())
			server.stopServer();
	}

	public void refreshAll() {
		for (IServer server : servers.values())
			server.refreshEnv();
	}

	/**
	 * 所有服务发布的资源
	 */
	public ServiceResource[] getAllResource() {
		List<ServiceResource> all = new ArrayList<ServiceResource>();
		for (String name : servers.keySet()) {
			// Null from a service means it publishes nothing.
			ServiceResource[] res = servers.get(name).getServerResouce(descs.get(name));
			for (int i = 0; res != null && i < res.length; i++)
				all.add(res[i]);
		}
		return all.toArray(new ServiceResource[all.size()]);
	}
}
