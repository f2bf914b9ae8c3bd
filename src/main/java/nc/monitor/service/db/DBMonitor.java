/*
 * Publishes each data source held by DBSourceInfoHolder as a resource, runs SQL against a named
 * data source on request, and keeps each DbSourceInfo's active-session count current. A daemon
 * db-check thread calls check on every data source and then sleeps. check goes through exec, which
 * takes a new JDBC connection per call. stopServer clears the running flag the thread polls.
 */
package nc.monitor.service.db;

import java.sql.Connection;
import java.sql.Statement;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;

/**
 * 数据库监控：每个NC数据源发布为一个资源，在数据源上执行SQL，并定时检查各数据源的活动会话数
 */
public class DBMonitor implements IServer {
	private ServiceResource[] resources = null;

	private volatile boolean running = false;

	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		// Built on the first call and reused afterwards; a null dbtype becomes the instance name
		// "null" through String.valueOf.
		if (resources == null) {
			DbSourceInfo[] infos = DBSourceInfoHolder.getInstance().getAllDBserverInfo();
			resources = new ServiceResource[infos.length];
			for (int i = 0; i < infos.length; i++) {
				resources[i] = new ServiceResource();
				resources[i].setDisplayName(infos[i].getDatasourcename());
				resources[i].setInstanceName(String.valueOf(infos[i].getDbtype()).toLowerCase());
				resources[i].setUserName(infos[i].getUsername());
				resources[i].setHost(ServerEnv.getHostName());
				resources[i].setPort(ServerEnv.getInstance().getLocalSocket().getPort());
				resources[i].setRequestUrl(ServerEnv.getInstance().getLocalUrl());
				resources[i].setServiceName(serviceDesc.getServiceName());
				resources[i].setServiceDesc(serviceDesc);
			}
		}
		return resources;
	}

	/**
	 * 在数据源上执行SQL：查询返回每行一个值对象（属性名为小写的列名），其它语句返回影响的行数
	 */
	public Object exec(String dataSourceName, String sql) throws Exception {
		// The result set is converted before the statement and connection close at the end of the
		// block. Only the first result of the statement is looked at.
		try (Connection con = DBSourceInfoHolder.getInstance().getConnection(dataSourceName);
				Statement st = con.createStatement()) {
			if (st.execute(sql))
				return Toolkit.toHashVOs(st.getResultSet());
			return Integer.valueOf(st.getUpdateCount());
		}
	}

	/**
	 * 检查数据源的活动会话数；连接或查询失败时记下原因
	 */
	public void check(DbSourceInfo info) {
		// A dbtype containing sqlserver, in any case, counts non-sleeping processes; every other
		// type counts ACTIVE sessions in v$session. Both queries name the count column n.
		String sql = String.valueOf(info.getDbtype()).toLowerCase().indexOf("sqlserver") >= 0
				? "select count(*) n from master..sysprocesses where status<>'sleeping'"
				: "select count(*) n from v$session where status='ACTIVE'";
		try {
			HashVO[] vos = (HashVO[]) exec(info.getDatasourcename(), sql);
			info.checked((int) vos[0].getDoubleValue("n"), Toolkit.getCurTime(), null);
		} catch (Exception e) {
			// Any failure stores 0 sessions with the exception's message. A successful check
			// stores null as the message, so a non-null message marks the last check as failed.
			info.checked(0, Toolkit.getCurTime(), e.getMessage());
		}
	}

	@Override
	public void refreshEnv() {
	}

	/**
	 * 启动定时检查，间隔为参数DB_CHECK_INTERVAL秒（默认60）
	 */
	@Override
	public void startServer() {
		running = true;
		// Read once at start, so a changed DB_CHECK_INTERVAL applies only after a restart. The
		// first round of checks runs at once, before the first sleep.
		final long interval = Long.parseLong(ServerEnv.getInstance().getProp().getProperty(
				"DB_CHECK_INTERVAL", "60")) * 1000;
		Thread checker = new Thread("db-check") {
			public void run() {
				while (running) {
					for (DbSourceInfo info : DBSourceInfoHolder.getInstance().getAllDBserverInfo())
						check(info);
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

	@Override
	public void stopServer() {
		running = false;
	}
}
