/*
 * Interface constants are fixed when the interface is first initialized, so monitor.conf must be
 * set before any of them is read.
 */
package nc.monitor.pub;

/**
 * 配置文件路径。目录默认为工作目录下的conf，可用 -Dmonitor.conf 指定
 */
public interface IConfigConst {
	/**
	 * Always ends with a slash, so file names can be appended directly.
	 */
	String CONF_DIR = System.getProperty("monitor.conf", "conf") + "/";

	/** 服务端参数 */
	String SERVER_CONFIG_FILE = CONF_DIR + "server.properties";

	/** 服务端的服务列表 */
	String SERVICE_CONFIG_FILE = CONF_DIR + "services.xml";

	/** 客户端的监控域列表 */
	String DOMAIN_CONFIG_FILE = CONF_DIR + "domains.xml";

	/** 客户端本地日志数据库的连接参数 */
	String LOGDB_CONFIG_FILE = CONF_DIR + "logdb.properties";

	String PORTAL_CONFIG_FILE = CONF_DIR + "portal.xml";

	String INTERFRAME_FILE = CONF_DIR + "interframe.xml";

	String MAILCONFIGFILE = CONF_DIR + "mail.properties";

	/** 服务端的管理员及其权限 */
	String USER_CONFIG_FILE = CONF_DIR + "users.properties";
}
