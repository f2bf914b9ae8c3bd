/*
 * Reads the dataSource records from the propfile once, when the lazily created singleton is built.
 * Afterwards it hands out DbSourceInfo objects by name and opens new JDBC connections for them.
 */
package nc.monitor.service.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServerEnv;

/**
 * NC数据源：参数propfile所指文件的&lt;dataSource&gt;记录，按数据源名称
 */
public class DBSourceInfoHolder {
	private static DBSourceInfoHolder m_inst = null;

	/**
	 * Keeps file order. A repeated dataSourceName replaces the earlier value but keeps the earlier
	 * position.
	 */
	private LinkedHashMap<String, DbSourceInfo> infos = new LinkedHashMap<String, DbSourceInfo>();

	public static synchronized DBSourceInfoHolder getInstance() {
		if (m_inst == null)
			m_inst = new DBSourceInfoHolder();
		return m_inst;
	}

	private DBSourceInfoHolder() {
		try {
			HashVO[] vos = Xml2HashVO.convertToVO(ServerEnv.getInstance().getProperty("propfile"),
					"dataSource");
			for (int i = 0; i < vos.length; i++)
				infos.put(vos[i].getStringValue("dataSourceName"), new DbSourceInfo(vos[i]));
		} catch (Exception e) {
			// A read or parse failure is printed and leaves the map holding whatever records were
			// put before it; the file is not read again.
			e.printStackTrace();
		}
	}

	public DbSourceInfo getDBserverInfo(String dataSourceName) {
		return infos.get(dataSourceName);
	}

	public DbSourceInfo[] getAllDBserverInfo() {
		return infos.values().toArray(new DbSourceInfo[infos.size()]);
	}

	/**
	 * 数据源的JDBC连接，由调用方关闭
	 */
	public Connection getConnection(String dataSourceName) throws Exception {
		// An unknown name raises RemoteException rather than returning null.
		DbSourceInfo info = getDBserverInfo(dataSourceName);
		if (info == null)
			throw new RemoteException("数据源不存在：" + dataSourceName);
		return DriverManager.getConnection(info.getUrl(), info.getUsername(), info.getPassword());
	}
}
