/*
 * Lets the service center control the configured middleware servers. It lists their state, starts
 * them with a configured command, stops them through their own monitor servlet, restarts them, and
 * forwards diagnostic commands. All server state lives in the shared MonitorEnv singleton.
 * startServer starts its checker plus a scheduler thread that, every 30 seconds, restarts servers
 * whose scheduled time has come. Commands go out through forward, which turns error replies into
 * RemoteException; start and stop then poll the port through waitStatus.
 */
package nc.monitor.service.process;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.db.DBSourceInfoHolder;
import nc.monitor.service.db.DbSourceInfo;

/**
 * 进程监控服务：NC中间件服务器的状态和运行数据，启动、停止、重启、定时重启，以及转给服务器自己执行的
 * 管理命令（线程和堆转储、gc、快照、Sql堆栈大小、连接池）
 */
public class ProcessMonitor implements IServer {
	private ServiceResource[] resources = null;

	private volatile boolean scheduling = false;

	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		// Resources are built once and cached. Off the service center the method returns null and
		// builds nothing, so a later call on a service center still builds them.
		if (resources == null) {
			if (!ServerEnv.getInstance().isServiceCenter())
				return null;
			// 名称以"DB-"开头的资源为数据源的进程监控
			resources = new ServiceResource[] {
					ServerEnv.getInstance().getLocalResource(serviceDesc, "中间件-" + ServerEnv.getHostName()),
					ServerEnv.getInstance().getLocalResource(serviceDesc, "DB-" + ServerEnv.getHostName()) };
		}
		return resources;
	}

	@Override
	public void refreshEnv() {
	}

	@Override
	public void startServer() {
		MonitorEnv.getInstance().startCheck();
		// The flag is set before the thread starts, so its first loop test passes. stopServer
		// clears it, and the thread ends after its current sleep.
		scheduling = true;
		Thread scheduler = new Thread("mw-schedule") {
			public void run() {
				while (scheduling) {
					runSchedules();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		scheduler.setDaemon(true);
		scheduler.start();
	}

	@Override
	public void stopServer() {
		scheduling = false;
		MonitorEnv.getInstance().stopCheck();
	}

	public MwServerInfo[] queryServerInfo() {
		return MonitorEnv.getInstance().getAllServerInfo();
	}

	/**
	 * NC数据源及其连接池大小、活动会话数和最近检查
	 */
	public DbSourceInfo[] queryDBInfo() {
		return DBSourceInfoHolder.getInstance().getAllDBserverInfo();
	}

	/**
	 * 执行参数NC_STARTUP_CMD配置的启动命令，服务器名作为最后一个参数，等待端口打开
	 */
	public void startup(String serverName) throws RemoteException {
		MwServerInfo info = getServer(serverName);
		String cmd = ServerEnv.getInstance().getProperty("NC_STARTUP_CMD");
		if (Toolkit.isEmpty(cmd))
			throw new RemoteException("没有配置启动命令NC_STARTUP_CMD");
		List<String> command = new ArrayList<String>();
		// The command is split on whitespace, so a path or argument containing spaces cannot be
		// given. NC_STARTUP_CMD sh start.sh with server s1 runs [sh, start.sh, s1].
		StringTokenizer st = new StringTokenizer(cmd);
		while (st.hasMoreTokens())
			command.add(st.nextToken());
		command.add(serverName);
		try {
			// The started process's output and errors are appended to logs/nc/<server>.out under
			// the working directory. The process itself is not waited on.
			new File("./logs/nc").mkdirs();
			File out = new File("./logs/nc/" + serverName + ".out");
			new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
		} catch (Exception e) {
			throw new RemoteException("启动" + serverName + "失败：" + e.getMessage());
		}
		// Returns once the port answers or after the 20-second wait, with no error either way, so
		// callers must read the status to know which happened.
		waitStatus(info, 1);
	}

	/**
	 * 让服务器自己停止，等待端口关闭
	 */
	public void shutdown(String serverName) throws RemoteException {
		MwServerInfo info = getServer(serverName);
		// The server is asked to stop itself, so a server that cannot answer is not stopped. An
		// error reply is thrown before any waiting.
		forward(serverName, "SHUTDOWN", null);
		waitStatus(info, 0);
	}

	public void restart(String serverName) throws RemoteException {
		MwServerInfo info = getServer(serverName);
		// Shutdown is skipped when the last check saw the server stopped. restarted is recorded
		// whenever startup returns, even if the wait ran out.
		if (info.getStatus() == 1)
			shutdown(serverName);
		startup(serverName);
		info.restarted(Toolkit.getCurTime());
	}

	/**
	 * 定时重启，参数为 hh:mm$天数，天数为0时只执行一次
	 */
	public void scheduleRestart(String serverName, String param) throws RemoteException {
		MwServerInfo info = getServer(serverName);
		// For 02:30$7 the time is 02:30 and days is 7. Without '$' the whole text is the time and
		// days is 0, a one-time run.
		int idx = param.indexOf('$');
		String time = idx < 0 ? param : param.substring(0, idx);
		String days = idx < 0 ? "0" : param.substring(idx + 1);
		info.setSchedule(time, days);
	}

	public String dumpThreads(String serverName) throws RemoteException {
		return (String) forward(serverName, "DUMPTHREAD", null);
	}

	public String generateHeapDump(String serverName) throws RemoteException {
		return (String) forward(serverName, "HEAPDUMP", null);
	}

	public String showJvm(String serverName) throws RemoteException {
		return (String) forward(serverName, "SHOWJVM", null);
	}

	public String showServerDetail(String serverName) throws RemoteException {
		return (String) forward(serverName, "SERVERDETAIL", null);
	}

	public String gc(String serverName) throws RemoteException {
		return (String) forward(serverName, "GC", null);
	}

	public Integer getSqlBufferSize(String serverName) throws RemoteException {
		return (Integer) forward(serverName, "GETSQLBUFFER", null);
	}

	public void setSqlBufferSize(String serverName, String size) throws RemoteException {
		forward(serverName, "SETSQLBUFFER", size);
	}

	public String snapshot(String serverName) throws RemoteException {
		return (String) forward(serverName, "SNAPSHOT", null);
	}

	public String getJDBCPool(String serverName) throws RemoteException {
		return (String) forward(serverName, "JDBCPOOL", null);
	}

	private MwServerInfo getServer(String serverName) throws RemoteException {
		MwServerInfo info = MonitorEnv.getInstance().getServerInfo(serverName);
		if (info == null)
			throw new RemoteException("服务器不存在：" + serverName);
		return info;
	}

	/**
	 * 命令由服务器自己执行，服务器返回的异常作为RemoteException抛出
	 */
	private Object forward(String serverName, String cmd, Object parameter) throws RemoteException {
		// An unknown server name throws before anything is sent.
		Object reply = MonitorEnv.getInstance().call(getServer(serverName), cmd, parameter);
		// A RemoteException reply is rethrown as is. Any other Throwable becomes a RemoteException
		// prefixed with the server name. All other replies, including null, are returned for the
		// caller to cast.
		if (reply instanceof RemoteException)
			throw (RemoteException) reply;
		if (reply instanceof Throwable)
			throw new RemoteException(serverName + "：" + ((Throwable) reply).getMessage());
		return reply;
	}

	/**
	 * 等待服务器到达指定状态，最多20秒
	 */
	private void waitStatus(MwServerInfo info, int status) {
		// 40 checks 500 ms apart give the 20-second limit. An interrupt ends the wait early,
		// without error.
		for (int i = 0; i < 40; i++) {
			MonitorEnv.getInstance().check(info);
			if (info.getStatus() == status)
				return;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * 到时间的定时重启：每隔天数执行，天数为0时执行一次后取消
	 */
	private void runSchedules() {
		// HH:mm strings are zero-padded, so comparing them as text orders them by time: 02:31
		// passes a 02:30 schedule and 02:29 does not.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (MwServerInfo info : MonitorEnv.getInstance().getAllServerInfo()) {
			if (Toolkit.isEmpty(info.getScheduleTime()) || now.compareTo(info.getScheduleTime()) < 0)
				continue;
			String last = info.getLastScheduleWorkDate();
			int days = (int) Toolkit.getdouble(info.getScheduleDays());
			// Without a previous run, a schedule set today after its own time is skipped today.
			// This relies on the set time starting with today's date and holding HH:mm at
			// positions 11 to 16.
			if (!Toolkit.isEmpty(last)) {
				// With a previous run, days 0 means the one-time run is done. Otherwise the
				// restart waits until the date difference reaches days, so 3 days after a run with
				// days 7 it is skipped. Only the first 10 characters of the stored time, the date,
				// are compared.
				if (days == 0 || daysBetween(last.substring(0, 10), today) < days)
					continue;
			} else if (info.getScheduleSetTime().startsWith(today)
					&& info.getScheduleSetTime().substring(11, 16).compareTo(info.getScheduleTime()) > 0)
				continue; // 设置时当天的时间已过，首次在次日执行
			try {
				// The run is recorded before restarting, so a restart that throws is not retried
				// on the next 30-second pass.
				info.setLastScheduleWorkDate(Toolkit.getCurTime());
				restart(info.getServerName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static long daysBetween(String from, String to) {
		// Whole calendar days between two yyyy-MM-dd dates; negative if from is later.
		return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(from),
				java.time.LocalDate.parse(to));
	}
}
