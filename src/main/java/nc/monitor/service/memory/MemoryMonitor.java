/*
 * Reports this machine's physical memory and swap-in and swap-out rates as a one-row result.
 * getCurStat compares the /proc/vmstat counters with those kept in last by the previous call, so
 * the rates cover the time between two calls. The method is synchronized because it shares last.
 */
package nc.monitor.service.memory;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.management.OperatingSystemMXBean;

import nc.monitor.pub.HashVO;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;

/**
 * 内存监控服务：运行本服务的机器的物理内存和换页情况
 */
public class MemoryMonitor implements IServer {
	private ServiceResource[] resources = null;

	/** 上次查询的时间和换入、换出的累计页数 */
	private long[] last = null;

	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		if (resources == null && ServerEnv.getInstance().isServiceCenter())
			resources = new ServiceResource[] { ServerEnv.getInstance().getLocalResource(serviceDesc, "内存-"
					+ ServerEnv.getHostName()) };
		return resources;
	}

	public void refreshEnv() {
	}

	public void startServer() {
	}

	public void stopServer() {
	}

	/**
	 * 每台主机一行：host（主机名，小写），total、free（物理内存总量、空闲，M），
	 * pi、po（上次查询以来平均每秒换入、换出的页数）
	 */
	public synchronized HashVO[] getCurStat() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		// Index 0 is the time in ms; 1 and 2 are the pswpin and pswpout totals.
		long[] now = { System.currentTimeMillis(), vmstat("pswpin"), vmstat("pswpout") };
		// On the first call, or if the clock has not moved, secs is 0 and both rates are 0.
		// Example: 600 minus 100 pages over 10 s gives pi = 50.
		double secs = last == null ? 0 : (now[0] - last[0]) / 1000.0;
		HashVO vo = new HashVO();
		vo.setAttributeValue("host", ServerEnv.getHostName().toLowerCase());
		vo.setAttributeValue("total", String.valueOf(os.getTotalMemorySize() >> 20));
		vo.setAttributeValue("free", String.valueOf(os.getFreeMemorySize() >> 20));
		vo.setAttributeValue("pi", String.valueOf(secs <= 0 ? 0 : Math.round((now[1] - last[1]) / secs)));
		vo.setAttributeValue("po", String.valueOf(secs <= 0 ? 0 : Math.round((now[2] - last[2]) / secs)));
		last = now;
		return new HashVO[] { vo };
	}

	/**
	 * /proc/vmstat中的计数，没有该文件（非Linux）时为0
	 */
	private static long vmstat(String key) {
		try {
			// A read or parse error, or a missing key, also yields 0.
			for (String line : Files.readAllLines(Paths.get("/proc/vmstat")))
				if (line.startsWith(key + " "))
					return Long.parseLong(line.substring(key.length() + 1).trim());
		} catch (Exception e) {
		}
		return 0;
	}
}
