/*
 * Sends process-monitoring commands to a remote "processmonitor" service and turns some of its
 * replies into display rows. Either command method builds a RequestInfo naming a remote method and
 * its String arguments, attaches the domain resolved from the domain field, and sends it through
 * URLCommuniatcor. The text-command overload splits a command line into tokens and hands them to
 * the three-argument overload. getHttpServer and getDBServer query server and data-source lists
 * and map each result onto a HashVO keyed by display column labels. setDomain must be called
 * first, because every call looks up its target domain through ResourceManager.
 */
package nc.monitor.ui.process;

import java.util.StringTokenizer;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.db.DbSourceInfo;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.ResourceManager;

public class ClientStub {
	public String url = null;
	public String domain = null;

	public static final String RESTARTUP = "restart";
	public static final String SHUTDOWN = "shutdown";
	public static final String STARTUP = "startup";
	public static final String LISTSERVER = "serverstatus";
	public static final String DUMPTHREADS = "dumpThreads";
	public static final String GENERATEHEAPDUMP = "generateHeapDump";
	public static final String SERVERDETAIL = "serverdetail";
	public static final String SHOWJVM = "showjvm";
	public static final String SCHEDULE = "clock";
	public static final String SET = "set";
	public static final String GC = "gc";
	public static final String JDBCPOOL = "jdbcpool";

	/**
	 * Parses a one-line command such as the one ScheduleDialog.getcmd builds: "clock s1 02:00$0"
	 * becomes command "clock", servername "s1" and param "02:00$0".
	 */
	public Object command(String commander) throws Exception {

		// Text starting with "exec" is not tokenized; everything after the prefix, trimmed, goes
		// on as the servername argument with a null param.
		if (commander.startsWith("exec")) {
			return command("exec", commander.substring("exec".length(),
					commander.length()).trim(), null);

		}

		// StringTokenizer splits on whitespace, so a name or parameter containing spaces is cut,
		// and tokens after the third are ignored. Empty input makes nextElement throw
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(commander);
		String command = st.nextElement().toString();
		// With no server token, the command targets "all", so "gc" alone becomes gc("all").
		String servername = "all";
		if (st.hasMoreElements()) {
			servername = st.nextElement().toString();
		}
		String param = null;
		if (st.hasMoreElements()) {
			param = st.nextElement().toString();
		}
		return command(command.trim(), servername.trim(), param);
	}

	/**
	 * 执行具体命令
	 */
	public Object command(String command, String servername, String param)
			throws Exception {
		// Each branch only fills in the method name and the argument values and types. The shared
		// tail after the chain sets the domain and makes the single remote call.
		try {
			RequestInfo entry = new RequestInfo();
			entry.setServiceName("processmonitor");
			System.out.println("\n\nbegin to exec " + command + " "
					+ servername);
			// A null command returns before any remote call, but only after the trace line above
			// has printed it.
			if (command == null) {
				return null;
			} else if (command.equals(RESTARTUP)) {
				entry.setMethodName("restart");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(SHUTDOWN)) {
				entry.setMethodName("shutdown");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(STARTUP)) {
				entry.setMethodName("startup");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(LISTSERVER)) {
				entry.setMethodName("queryServerInfo");
			} else if (command.equals(DUMPTHREADS)) {
				entry.setMethodName("dumpThreads");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(GENERATEHEAPDUMP)) {
				entry.setMethodName("generateHeapDump");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(SHOWJVM)) {
				entry.setMethodName("showJvm");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(SERVERDETAIL)) {
				entry.setMethodName("showServerDetail");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(GC)) {
				entry.setMethodName("gc");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals("sqlbuffersize")) {
				entry.setMethodName("setSqlBufferSize");
				entry.setParameter(new Object[] { servername, param });
				entry.setParametertypes(new Class[] { String.class,
						String.class });
			} else if (command.equals("getsqlbuffersize")) {
				entry.setMethodName("getSqlBufferSize");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals("snapshot")) {
				entry.setMethodName("snapshot");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(JDBCPOOL)) {
				entry.setMethodName("getJDBCPool");
				entry.setParameter(new Object[] { servername });
				entry.setParametertypes(new Class[] { String.class });
			} else if (command.equals(SCHEDULE)) {
				// The schedule branch needs both a server and a time parameter. Without either it
				// returns null and sends nothing, unlike unknown commands, which throw.
				if (servername == null || param == null) {
					return null;
				}
				entry.setMethodName("scheduleRestart");
				entry.setParameter(new Object[] { servername, param });
				entry.setParametertypes(new Class[] { String.class,
						String.class });
			} else {
				throw new Exception("command :" + command
						+ " is not supported!");
			}
			// The target domain is looked up afresh on every call from the domain field. The
			// request URL then comes from that resolved domain.
			entry.setDomain(ResourceManager.getInstance().getDomain(domain));
			Object o = URLCommuniatcor.remoteCall(entry, entry.getDomain()
					.getRequestURL());
			// The service can answer with a RemoteException object instead of throwing. It is
			// rethrown here so callers never receive it as a normal result.
			if (o instanceof RemoteException)
				throw (RemoteException) o;

			System.out.println("exec over!");
			return o;
		} catch (Exception e) {
			// Every failure is printed here and then rethrown unchanged, so callers still see the
			// original exception.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 获得所有Http服务
	 */
	public HashVO[] getHttpServer() throws Exception {
		// No arguments are sent, so the service is asked for its whole server list, the same call
		// the LISTSERVER command makes.
		RequestInfo entry = new RequestInfo();
		entry.setServiceName("processmonitor");
		entry.setMethodName("queryServerInfo");
		entry.setDomain(ResourceManager.getInstance().getDomain(domain));
		MwServerInfo[] vos = (MwServerInfo[]) URLCommuniatcor.remoteCall(
				entry, entry.getDomain().getRequestURL());
		// Builds one HashVO row per server, in the order the service returned them.
		HashVO[] vosH = new HashVO[vos.length];
		for (int i = 0; i < vos.length; i++) {
			vosH[i] = new HashVO();
			vosH[i].setAttributeValue("服务名", vos[i].getServerName());
			// The numeric status is used as an index into MwServerInfo.SERVERSTATUSALL to get its
			// display text.
			vosH[i].setAttributeValue("状态", MwServerInfo.SERVERSTATUSALL[vos[i]
					.getStatus()]);
			vosH[i].setAttributeValue("主机", vos[i].getHostName());
			vosH[i].setAttributeValue("端口", vos[i].getPort());
			// Joins the interval in days, the time and the last run date into one sentence. Days 2
			// with time 03:00 reads as "every 2 days at 03:00", followed by the last run time.
			vosH[i].setAttributeValue("重启定时", "每隔"
					+ vos[i].getScheduleDays() + "天"
					+ vos[i].getScheduleTime() + "时执行,上次定时执行时间："
					+ vos[i].getLastScheduleWorkDate());
			vosH[i].setAttributeValue("吞吐量", vos[i].getThroughput());
			vosH[i].setAttributeValue("WEB线程池", vos[i].getThreadPoolRange());
			// Empty counters and JVM sizes, as judged by Toolkit.isEmpty, show as "0" so table
			// cells are never blank.
			vosH[i].setAttributeValue("远程调用", Toolkit.isEmpty(vos[i].getThreadPoolUsed()) ? "0" : vos[i].getThreadPoolUsed());
			vosH[i].setAttributeValue("后台服务", Toolkit.isEmpty(vos[i].getServicenum()) ? "0" : vos[i].getServicenum());
			vosH[i].setAttributeValue("JVMMAX(M)", Toolkit.isEmpty(vos[i].getJvmmax()) ? "0" : vos[i].getJvmmax());
			vosH[i].setAttributeValue("JVMTOTAL(M)", Toolkit.isEmpty(vos[i].getJvmtotal()) ? "0" : vos[i].getJvmtotal());
			vosH[i].setAttributeValue("JVMFREE(M)", Toolkit.isEmpty(vos[i].getJvmfree()) ? "0" : vos[i].getJvmfree());
			vosH[i].setAttributeValue("JVMUSED(M)", Toolkit.isEmpty(vos[i].getJvmused()) ? "0" : vos[i].getJvmused());
			vosH[i].setAttributeValue("重启次数", vos[i].getRestartTimes());
			vosH[i].setAttributeValue("上次重启时间", vos[i].getLastRestartDate());
			vosH[i].setAttributeValue("端口检查耗时", vos[i].getLastcheckcost() + "ms");

			// The "manageable" column is yes only when the server reports isWAS().
			vosH[i].setAttributeValue("可管理", vos[i].isWAS() ? "是" : "否");
		}
		return vosH;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Sets the domain key that every remote call in this class resolves through ResourceManager.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * 获得所有数据源信息
	 */
	public HashVO[] getDBServer() {
		// Unlike getHttpServer, this method declares no checked exception.
		RequestInfo entry = new RequestInfo();
		entry.setServiceName("processmonitor");
		entry.setMethodName("queryDBInfo");
		entry.setDomain(ResourceManager.getInstance().getDomain(domain));
		DbSourceInfo[] vos = (DbSourceInfo[]) URLCommuniatcor.remoteCall(entry,
				entry.getDomain().getRequestURL());
		HashVO[] vosH = new HashVO[vos.length];
		for (int i = 0; i < vosH.length; i++) {
			vosH[i] = new HashVO();
			vosH[i].setAttributeValue("数据源", vos[i].getDatasourcename());
			vosH[i].setAttributeValue("数据库类型", vos[i].getDbtype());
			vosH[i].setAttributeValue("连接字符串", vos[i].getUrl());
			// The pool size shows as "min~max": a minimum of 5 and a maximum of 50 gives "5~50".
			vosH[i].setAttributeValue("连接池大小", vos[i].getMinCon() + "~"
					+ vos[i].getMaxCon());
			vosH[i].setAttributeValue("DBActiveSessions", vos[i].getActiveSession());
			// A missing check time or warning message is shown as "n/a".
			vosH[i].setAttributeValue("最近检查时间",
					vos[i].getLastcheckts() == null ? "n/a" : vos[i]
							.getLastcheckts());
			vosH[i].setAttributeValue("最新警告",
					vos[i].getLastcheckMsg() == null ? "n/a" : vos[i]
							.getLastcheckMsg());
		}

		return vosH;
	}

}
