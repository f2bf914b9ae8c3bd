package ncdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the NC database's JDBC driver, the class a &lt;dataSource&gt; record names: it takes
 * the URLs jdbc:ncdb:&lt;H2 URL&gt; of the NC database stand-in (ncdb.sql) and hands everything to
 * H2 but the one Oracle statement H2 lacks, alter system kill session 'sid,serial#' (execute or
 * executeUpdate): that session's v$session row goes, ORA-00030 when there is none. An NC server
 * stand-in's request running its SQL in that session then fails. Registered through
 * META-INF/services/java.sql.Driver.
 */
public class NCDriver implements Driver {
	private static final String PREFIX = "jdbc:ncdb:";
	/**
	 * Only the bare form 'sid,serial#' is caught. Oracle also takes an instance part and
	 * IMMEDIATE; here those go on to H2 unchanged, as does the statement when it comes through
	 * prepareStatement. Oracle may answer ORA-00031 and leave the session marked for kill, while
	 * here a matching row is simply deleted.
	 */
	private static final Pattern KILL = Pattern.compile(
			"\\s*alter\\s+system\\s+kill\\s+session\\s+'(\\d+),(\\d+)'\\s*", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new NCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection c = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
		return proxy(Connection.class, (p, m, a) -> m.getName().equals("createStatement")
				? statement(c, (Statement) call(c, m, a)) : call(c, m, a));
	}

	private static Statement statement(Connection c, Statement st) {
		return proxy(Statement.class, (p, m, a) -> {
			Matcher kill = (m.getName().equals("execute") || m.getName().equals("executeUpdate"))
					&& a[0] instanceof String ? KILL.matcher((String) a[0]) : null;
			if (kill == null || !kill.matches())
				return call(st, m, a);
			try (PreparedStatement ps = c.prepareStatement("delete from v$session where sid=? and serial#=?")) {
				ps.setString(1, kill.group(1));
				ps.setString(2, kill.group(2));
				if (ps.executeUpdate() == 0)
					throw new SQLException("ORA-00030: User session ID does not exist.", "42000", 30);
			}
			return m.getName().equals("execute") ? false : 0;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return (T) Proxy.newProxyInstance(NCDriver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	private static Object call(Object target, Method m, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
