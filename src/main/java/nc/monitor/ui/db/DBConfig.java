/*
 * Holds per-database SQL templates, filled once in the constructor by database type. It expands a
 * named template by substituting each HashVO attribute into its {name} placeholder.
 */
package nc.monitor.ui.db;

import java.util.HashMap;
import java.util.Map;

import nc.monitor.pub.HashVO;

/**
 * 数据库监控的SQL模板，按名称和数据库类型（0为Oracle，2为SQL Server）。
 * 模板中的{属性名}换成值对象中该属性的值（单引号转义）
 */
public class DBConfig {
	private Map<String, String> sqls = new HashMap<String, String>();

	/**
	 * Any type other than 2 gets the v$session query.
	 */
	public DBConfig(int dbType) {
		if (dbType == 2) {
			// 线程的标识以十六进制记在SQL Server连接的context_info中
			sqls.put("link", "select spid,status,loginame,hostname,program_name,cmd,lastwaittype,"
					+ "login_time,last_batch from master..sysprocesses where loginame='{username}'"
					+ " and convert(varchar(256),context_info,2) like upper('{client_identifier}')+'%'");
		} else {
			sqls.put("link", "select sid,serial#,username,status,machine,program,logon_time,"
					+ "client_identifier from v$session where client_identifier='{client_identifier}'"
					+ " and username=upper('{username}')");
		}
	}

	/**
	 * 名称对应的SQL，没有该模板时为null
	 */
	public String getSql(String name, HashVO vo) {
		String sql = sqls.get(name);
		for (int i = 0; sql != null && i < vo.getAttributeNames().length; i++) {
			String key = vo.getAttributeNames()[i];
			// Each value has its single quotes doubled so it stays one SQL literal, e.g. O'Neil
			// becomes O''Neil. A null value becomes the text null, and placeholders with no
			// matching attribute stay as written.
			sql = sql.replace("{" + key + "}", String.valueOf(vo.getStringValue(key)).replace("'", "''"));
		}
		return sql;
	}
}
