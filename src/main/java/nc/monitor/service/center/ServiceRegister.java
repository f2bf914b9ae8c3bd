/*
 * Serves clients two lists: the other monitor nodes named in the nodes property, and the resources
 * of every registered service taken from ServiceHolder. As a server it publishes no resources of
 * its own, and its lifecycle methods do nothing.
 */
package nc.monitor.service.center;

import java.util.StringTokenizer;

import nc.monitor.pub.Toolkit;

/**
 * 服务注册：列出集群中的其它监控节点（参数nodes，host:port以";"分隔），把所有服务的资源交给客户端
 */
public class ServiceRegister implements IServer {

	/**
	 * Splits the nodes property on ';'. StringTokenizer drops empty pieces, so "a:1;;b:2;" gives
	 * two hosts, and a missing or empty property gives an empty array.
	 */
	public String[] getRemoteHost() {
		String nodes = ServerEnv.getInstance().getProperty("nodes");
		if (Toolkit.isEmpty(nodes))
			return new String[0];
		StringTokenizer st = new StringTokenizer(nodes, ";");
		String[] hosts = new String[st.countTokens()];
		for (int i = 0; i < hosts.length; i++)
			hosts[i] = st.nextToken().trim();
		return hosts;
	}

	public ServiceResource[] getAllResource() {
		return ServiceHolder.getInstance().getAllResource();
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
