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

	private LogDBCfg() {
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
		try (OutputStream out = new FileOutputStream(IConfigConst.LOGDB_CONFIG_FILE)) {
			prop.store(out, "log database");
		}
		LogDB.getLogDB().close();
	}

	/**
	 * 操作员表的建表语句，键为表名
	 */
	public HashVO[] getOperatorDDL() {
		HashVO vo = new HashVO();
		vo.setAttributeValue("operator", "create table operator (cuserid varchar(40), "
				+ "user_name varchar(200), user_code varchar(100), domain varchar(100))");
		return new HashVO[] { vo };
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
		return "select table_name from information_schema.tables where lower(table_name)='"
				+ tableName.toLowerCase().replace("'", "''") + "'";
	}
}
