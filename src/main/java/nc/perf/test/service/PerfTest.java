/*
 * Service-center side of a network test. It registers one local resource on the center and answers
 * traffic calls by turning the client's upload packet into a download packet of the requested
 * size.
 */
package nc.perf.test.service;

import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;
import nc.perf.test.vo.NetworkTestVO;

/**
 * 性能测试服务：客户端到服务中心的网络测试
 */
public class PerfTest implements IServer {
	private ServiceResource[] resources = null;

	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		// Away from the service center this returns null, and the check repeats on every call
		// until a resource has been built.
		if (resources == null && ServerEnv.getInstance().isServiceCenter())
			resources = new ServiceResource[] { ServerEnv.getInstance().getLocalResource(serviceDesc,
					ServerEnv.getHostName()) };
		return resources;
	}

	public void refreshEnv() {
	}

	public void startServer() {
	}

	public void stopServer() {
	}

	public long getServerTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 收下上行数据，返回downloadSize字节的下行数据
	 */
	public NetworkTestVO trafficTest(NetworkTestVO vo, int downloadSize) {
		// The same object goes back, so its upload bytes are dropped and its timestamps reach the
		// client.
		vo.reply(downloadSize);
		return vo;
	}
}
