package nc.npr.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import nc.monitor.service.db.DBSourceInfoHolder;

/**
 * Stand-in for the NPR report engine's global settings (another program): the NC operators (sm_user
 * of the propfile's first data source), and the report's time range and filter, taken from the
 * system properties npr.begin, npr.end (yyyy-MM-dd HH:mm:ss) and npr.filter.
 */
public class NPRGlobalControl {
	private static NPRGlobalControl m_inst = null;

	private Map<String, String> users = new HashMap<String, String>();

	public static synchronized NPRGlobalControl getInstance() {
		if (m_inst == null)
			m_inst = new NPRGlobalControl();
		return m_inst;
	}

	private NPRGlobalControl() {
		DBSourceInfoHolder holder = DBSourceInfoHolder.getInstance();
		try (Connection con = holder.getConnection(holder.getAllDBserverInfo()[0].getDatasourcename());
				ResultSet rs = con.createStatement().executeQuery("select cuserid, user_code, user_name from sm_user")) {
			while (rs.next())
				users.put(rs.getString(1), rs.getString(2) + "(" + rs.getString(3) + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 操作员编码(名称)，不认识的主键原样返回
	 */
	public String getUserCodeByPK(String userPK) {
		String code = users.get(userPK);
		return code == null ? userPK : code;
	}

	public String getBeginTime() {
		return System.getProperty("npr.begin");
	}

	public String getEndTime() {
		return System.getProperty("npr.end");
	}

	public String getFilter() {
		return System.getProperty("npr.filter");
	}
}
