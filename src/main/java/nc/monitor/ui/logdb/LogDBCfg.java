/*
 * Holds the local log database connection settings in a Properties object: built-in defaults
 * first, overlaid by the saved config file. It also builds the DDL and table-existence SQL the
 * rest of the client uses. LogDB reads url, user and password on every reconnect. save() writes
 * the file and then closes LogDB's connection, so the next database call reconnects with the new
 * values. Every log table starts with the host and ts columns that getDdl adds.
 */
package nc.monitor.ui.logdb;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.IConfigConst;

/**
 * 本地日志数据库的配置：连接参数（保存在日志数据库配置文件）和各日志表的建表语句
 */
public class LogDBCfg {
	private static LogDBCfg m_inst = new LogDBCfg();

	private Properties prop = new Properties();

	public static LogDBCfg getInstance() {
		return m_inst;
	}

	/**
	 * Defaults are set before loading, so keys absent from the file, or a missing or unreadable
	 * file, leave them in effect; load only overrides the keys it finds.
	 */
	private LogDBCfg() {
		// The database lives under the config directory, relative to the working directory. MODE
		// selects H2's SQL Server compatibility and AUTO_SERVER lets several processes open the
		// same database file.
		prop.setProperty("url", "jdbc:h2:./" + IConfigConst.CONF_DIR + "logdb;MODE=MSSQLServer;AUTO_SERVER=TRUE");
		prop.setProperty("user", "sa");
		prop.setProperty("password", "");
		try (InputStream in = new FileInputStream(IConfigConst.LOGDB_CONFIG_FILE)) {
			prop.load(in);
		} catch (Exception e) {
		}
	}

	public String getUrl() {
		return prop.getProperty("url");
	}

	public String getUser() {
		return prop.getProperty("user");
	}

	public String getPassword() {
		return prop.getProperty("password");
	}

	/**
	 * 保存新的连接参数，日志数据库随后按新参数连接
	 */
	public void save(String url, String user, String password) throws Exception {
		prop.setProperty("url", url);
		prop.setProperty("user", user);
		prop.setProperty("password", password);
		// store rewrites the whole file with all three current properties.
		try (OutputStream out = new FileOutputStream(IConfigConst.LOGDB_CONFIG_FILE)) {
			prop.store(out, "log database");
		}
		// The connection is closed here rather than reopened, so the new settings are first tried
		// on the next LogDB call. A bad url then surfaces as that call's exception.
		LogDB.getLogDB().close();
	}

	/**
	 * 操作员表的建表语句，键为表名
	 */
	public HashVO[] getOperatorDDL() {
		// getConnection reads the DDL from element 0 of this array under the key operator.
		HashVO vo = new HashVO();
		vo.setAttributeValue("operator", "create table operator (cuserid varchar(40), "
				+ "user_name varchar(200), user_code varchar(100), domain varchar(100))");
		return new HashVO[] { vo };
	}

	/**
	 * 日志表的建表语句：host为抽取的资源，ts为记录时间，其后为各字段
	 */
	private String getDdl(String tableName, String cols) {
		// ts is 19 characters, exactly the yyyy-mm-dd hh:mm:ss text that the history charts parse
		// with Timestamp.valueOf.
		return "create table " + tableName + " (host varchar(100), ts varchar(19), " + cols + ")";
	}

	public String getDdlJVM(String tableName) {
		return getDdl(tableName, "server varchar(50), jvmmax int, jvmtotal int, jvmfree int, jvmused int, "
				+ "throughput int, threadpoolused int, servicenum int");
	}

	public String getDdlONLINEUSER(String tableName) {
		return getDdl(tableName, "usercount int");
	}

	public String getDdlCLIENT(String tableName) {
		StringBuffer cols = new StringBuffer("usercode varchar(50), userid varchar(50), "
				+ "username varchar(100), clientip varchar(50), clienthost varchar(100)");
		// These metric columns are all varchar(50), so their values are stored as text, not
		// numbers.
		for (String col : new String[] { "jvmmax", "jvmtotal", "jvmused", "network_getconn",
				"network_getconn_max", "network_getconn_min", "network_write", "network_write_max",
				"network_write_min", "network_read", "network_read_max", "network_read_min", "cpu", "io",
				"usedcache", "iscompress", "isie" })
			cols.append(", ").append(col).append(" varchar(50)");
		return getDdl(tableName, cols.toString());
	}

	public String getDdlCPU(String tableName) {
		return getDdl(tableName, "cpu decimal(5,1)");
	}

	public String getDdlMEMORY(String tableName) {
		return getDdl(tableName, "total int, used int, free int");
	}

	/**
	 * NC日志明细：服务器、日志文件和整条记录
	 */
	public String getDdlLogDetailOfNCLOG(String tableName) {
		return getDdl(tableName, "server varchar(50), filename varchar(200), record varchar(4000)");
	}

	/**
	 * NC日志汇总：每次抽取每个文件一行（ts为抽取时间），记录数和首末记录时间
	 */
	public String getDdlsummaryOfNCLOG(String tableName) {
		return getDdl(tableName, "server varchar(50), filename varchar(200), recordnum int, "
				+ "begints varchar(19), endts varchar(19)");
	}

	/**
	 * 消息表的建表语句：同步来的服务端消息，没有快照时snapshot为N/A
	 */
	public String getMessageDDL() {
		return "create table message (ts varchar(19), service varchar(50), resource varchar(200), "
				+ "msg varchar, snapshot varchar, domain varchar(100))";
	}

	/**
	 * 表存在时有结果行的查询
	 */
	public String getTableExistSql(String tableName) {
		// Both sides are lower-cased so the match works whatever case the database stores table
		// names in. Single quotes are doubled so the name stays inside the SQL literal; for
		// example message yields ...='message'.
		return "select table_name from information_schema.tables where lower(table_name)='"
				+ tableName.toLowerCase().replace("'", "''") + "'";
	}
}
