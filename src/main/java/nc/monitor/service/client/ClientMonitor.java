/*
 * Collects the clients logged in to every NC server known to MonitorEnv and counts them.
 * queryClientData asks each server for its CLIENTS list and turns each client map into a HashVO;
 * getOnlineUsers and the periodic record both build on it. startServer starts a daemon thread that
 * writes client and onlineuser lines once per interval while the shared running flag is set, and
 * stopServer clears that flag.
 */
package nc.monitor.service.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.LogTool;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.service.process.MwServerInfo;

/**
 * 客户端监控服务：各NC服务器上登录的客户端及其上报的运行数据，在线用户数。
 * 每隔参数CLIENT_RECORD_INTERVAL秒（默认60）记入client和onlineuser记录，供日志抽取查询
 */
public class ClientMonitor implements IServer {
	/**
	 * Built on the first call, and only on the service center; on other nodes getServerResouce
	 * keeps returning null and rechecks each time.
	 */
	private ServiceResource[] resources = null;

	private volatile boolean running = false;

	/**
	 * 名称以"client-"开头的资源为客户端列表，另一个为在线用户图表
	 */
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		if (resources == null && ServerEnv.getInstance().isServiceCenter())
			resources = new ServiceResource[] {
					ServerEnv.getInstance().getLocalResource(serviceDesc, "在线用户-" + ServerEnv.getHostName()),
					ServerEnv.getInstance().getLocalResource(serviceDesc, "client-" + ServerEnv.getHostName()) };
		return resources;
	}

	public void refreshEnv() {
	}

	public void startServer() {
		running = true;
		Thread t = new Thread("client-record") {
			public void run() {
				while (running) {
					try {
						// Sleeps before recording, so the first sample comes one interval after
						// start, and a stop still lets the current sleep and record finish. The
						// property is reread every cycle: a value of 30 waits 30000 ms. An
						// interrupt just ends the sleep early.
						Thread.sleep(Long.parseLong(ServerEnv.getInstance().getProp().getProperty(
								"CLIENT_RECORD_INTERVAL", "60")) * 1000);
					} catch (InterruptedException e) {
					}
					record();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stopServer() {
		running = false;
	}

	/**
	 * 每个客户端一行：ts（最近上报时间）、usercode、userid、username、clientip、clienthost，
	 * 以及客户端上报的jvm、network_*、cpu、io、usedcache、iscompress、isie
	 */
	public HashVO[] queryClientData() {
		List<HashVO> rows = new ArrayList<HashVO>();
		for (MwServerInfo info : MonitorEnv.getInstance().getAllServerInfo()) {
			Object reply = MonitorEnv.getInstance().call(info, "CLIENTS", null);
			// A server whose reply is not a List, null included, adds no rows; each list element
			// must be a Map with String keys.
			if (!(reply instanceof List))
				continue;
			for (Object client : (List<?>) reply) {
				HashVO vo = new HashVO();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) client).entrySet())
					vo.setAttributeValue((String) e.getKey(), e.getValue());
				rows.add(vo);
			}
		}
		return rows.toArray(new HashVO[rows.size()]);
	}

	/**
	 * 在线用户数：登录的客户端数
	 */
	public HashVO getOnlineUsers() {
		return count(queryClientData());
	}

	private static HashVO count(HashVO[] clients) {
		HashVO vo = new HashVO();
		vo.setAttributeValue("ts", Toolkit.getCurTime());
		vo.setAttributeValue("usercount", String.valueOf(clients.length));
		return vo;
	}

	/**
	 * 一次采样：每个客户端一条client记录，一条onlineuser记录
	 */
	void record() {
		// One query feeds both logs, so the onlineuser count always equals the number of client
		// lines written in the same sample.
		HashVO[] clients = queryClientData();
		for (HashVO vo : clients)
			LogTool.createLogger("record", "client", "client").info(vo.toString0());
		LogTool.createLogger("record", "onlineuser", "onlineuser").info(count(clients).toString0());
	}
}
