/*
 * Holds the configured middleware servers as a process-wide singleton and keeps their state
 * current. The constructor reads <server> records from the file named by the propfile property.
 * startCheck then runs checkAll on a daemon thread at a fixed interval; each check probes the
 * port, asks a reachable server for its INFO figures and logs them. ProcessMonitor and other
 * callers share the same MwServerInfo objects, so the status and figures they read are whatever
 * the last check wrote.
 */
package nc.monitor.service.process;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import nc.bs.framework.mx.thread.RequestEntry;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.LogTool;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.servlet.URLCommuniatcor;

/**
 * NC中间件集群：服务器来自参数propfile所指文件的&lt;server&gt;记录。定时检查每个服务器的端口，
 * 记录状态和检查耗时，并从运行中的服务器取得它的运行数据
 */
public class MonitorEnv {
	private static MonitorEnv m_inst = null;

	/**
	 * LinkedHashMap keeps servers in file order. That order fixes the order of getAllServerInfo
	 * and decides which master getMaster finds first.
	 */
	private LinkedHashMap<String, MwServerInfo> servers = new LinkedHashMap<String, MwServerInfo>();

	/**
	 * Set after the first full pass, so isInited separates a status that has never been checked
	 * from a checked one.
	 */
	private volatile boolean inited = false;

	private volatile boolean running = false;

	public static synchronized MonitorEnv getInstance() {
		if (m_inst == null)
			m_inst = new MonitorEnv();
		return m_inst;
	}

	private MonitorEnv() {
		try {
			HashVO[] vos = Xml2HashVO.convertToVO(ServerEnv.getInstance().getProperty("propfile"),
					"server");
			// A malformed record, such as a non-numeric port, ends the loop. Servers before it
			// stay loaded; servers after it are not loaded.
			for (int i = 0; i < vos.length; i++) {
				MwServerInfo info = new MwServerInfo(vos[i].getStringValue("name"),
						vos[i].getStringValue("host"), Integer.parseInt(vos[i].getStringValue("port")),
						Boolean.parseBoolean(vos[i].getStringValue("master")));
				// Every server gets the same WebSphere flag, taken from MW_TYPE.
				info.setWAS(isWasServer());
				servers.put(info.getServerName(), info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动定时检查，间隔为参数PROCESS_CHECK_INTERVAL秒（默认5）
	 */
	public synchronized void startCheck() {
		// The running flag makes a second call a no-op while the checker runs.
		if (running)
			return;
		running = true;
		// The property is in seconds: the default 5 gives a 5000 ms sleep between passes.
		final long interval = Long.parseLong(ServerEnv.getInstance().getProp().getProperty(
				"PROCESS_CHECK_INTERVAL", "5")) * 1000;
		Thread checker = new Thread("mw-check") {
			public void run() {
				while (running) {
					checkAll();
					inited = true;
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		checker.setDaemon(true);
		checker.start();
	}

	public void stopCheck() {
		// The checker thread sees this on its next loop test, after its current check and sleep
		// finish.
		running = false;
	}

	public void checkAll() {
		for (MwServerInfo info : getAllServerInfo())
			check(info);
	}

	/**
	 * 端口检查，运行中的服务器再取运行数据
	 */
	public void check(MwServerInfo info) {
		long begin = System.currentTimeMillis();
		boolean alive;
		try (Socket socket = new Socket()) {
			// Connect timeout is 2000 ms. The measured cost covers only this probe, not the INFO
			// call.
			socket.connect(new InetSocketAddress(info.getHost(), info.getPort()), 2000);
			alive = true;
		} catch (Exception e) {
			alive = false;
		}
		info.setLastcheckcost(System.currentTimeMillis() - begin);
		Object figures = alive ? call(info, "INFO", null) : null;
		// Only a Map reply counts as running. An open port whose INFO call fails or returns
		// anything else, such as a RemoteException object, gives status 0 and cleared figures.
		if (figures instanceof Map) {
			info.setFigures((Map<?, ?>) figures);
			info.setStatus(1);
			writeJvmRecord(info);
		} else {
			info.clearFigures();
			info.setStatus(0);
		}
	}

	/**
	 * 运行数据记入jvm记录（logs/record/jvm.log），供日志抽取查询
	 */
	private void writeJvmRecord(MwServerInfo info) {
		HashVO vo = new HashVO();
		vo.setAttributeValue("ts", Toolkit.getCurTime());
		vo.setAttributeValue("server", info.getServerName());
		vo.setAttributeValue("jvmmax", info.getJvmmax());
		vo.setAttributeValue("jvmtotal", info.getJvmtotal());
		vo.setAttributeValue("jvmfree", info.getJvmfree());
		vo.setAttributeValue("jvmused", info.getJvmused());
		vo.setAttributeValue("throughput", info.getThroughput());
		vo.setAttributeValue("threadpoolused", info.getThreadPoolUsed());
		vo.setAttributeValue("servicenum", info.getServicenum());
		// Each record is the HashVO's toString0 text, written through the record/jvm logger.
		LogTool.createLogger("record", "jvm", "jvm").info(vo.toString0());
	}

	/**
	 * 向服务器的监控servlet发送命令
	 */
	public Object call(MwServerInfo info, String cmd, Object parameter) {
		RequestEntry entry = new RequestEntry();
		entry.setCmd(cmd);
		entry.setParameter(parameter);
		// remoteCall returns errors as objects rather than throwing them, so callers must test the
		// result type.
		return URLCommuniatcor.remoteCall(entry, "http://" + info.getHost() + ":" + info.getPort()
				+ "/service/monitorservlet");
	}

	public boolean isInited() {
		return inited;
	}

	public MwServerInfo[] getAllServerInfo() {
		return servers.values().toArray(new MwServerInfo[servers.size()]);
	}

	public MwServerInfo getServerInfo(String serverName) {
		return servers.get(serverName);
	}

	public MwServerInfo getMaster() {
		for (MwServerInfo info : servers.values())
			if (info.isMaster())
				return info;
		return null;
	}

	/**
	 * 操作系统类型：0为Windows，1为其它
	 */
	public int getOStype() {
		// Any os.name that begins with windows, case ignored, gives 0.
		return System.getProperty("os.name").toLowerCase().startsWith("windows") ? 0 : 1;
	}

	/**
	 * 中间件是否WebSphere（参数MW_TYPE=was）
	 */
	public boolean isWasServer() {
		return "was".equalsIgnoreCase(ServerEnv.getInstance().getProperty("MW_TYPE"));
	}
}
