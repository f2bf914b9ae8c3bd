/*
 * Answers simplified select queries over this node's log files by loading one file at a time into
 * a new in-memory H2 database and running the where clause there. parse splits the query text.
 * queryRes maps the kind and list to file names under getDir. query reads one of those files with
 * read, creates a table whose columns are the union of the record attributes, and selects through
 * a second user. A daemon thread writes cpu and memory records while running is set.
 */
package nc.monitor.service.loganalyze;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.management.OperatingSystemMXBean;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.LogTool;
import nc.monitor.pub.Text2HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceRegister;
import nc.monitor.service.center.ServiceResource;

/**
 * 日志分析服务：本节点的时间，以及对本节点日志的查询 select &lt;列表&gt; from &lt;种类&gt; [where &lt;条件&gt;]。
 * 种类nclogs为NC服务器的日志（NC home下logs/&lt;服务器&gt;/*.log），其它种类为记录文件logs/record/&lt;种类&gt;.log；
 * 列表为record时查询全部文件，否则为日志文件名的模式（*或%为通配符）。每个文件的记录装入内存H2表后执行查询。
 * 服务运行时按参数OS_RECORD_INTERVAL（秒）记录本机的cpu和内存。
 */
public class LogAnalyzer implements IServer {
	/**
	 * Group 1 is the column list, group 2 the kind (word characters only), and group 3 the
	 * optional condition; DOTALL lets the condition span lines. "select * from cpu where ts >=
	 * '1'" gives "*", "cpu" and "ts >= '1'".
	 */
	private static final Pattern SQL = Pattern.compile(
			"select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Matches a line starting with a yyyy-mm-dd hh:mm:ss timestamp. read uses it to start a new NC
	 * log record and takes the first 19 characters as ts.
	 */
	private static final Pattern TS = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*", Pattern.DOTALL);

	/**
	 * Gives each query its own in-memory database name, q1, q2 and so on, so concurrent queries in
	 * this JVM never share a table.
	 */
	private static AtomicInteger dbs = new AtomicInteger();

	private volatile boolean running = false;

	/**
	 * 服务中心发布每个监控节点（本节点和参数nodes的节点）的资源
	 */
	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		if (!ServerEnv.getInstance().isServiceCenter())
			return null;
		List<String> nodes = new ArrayList<String>();
		nodes.add(ServerEnv.getInstance().getLocalSocket().getHostString() + ":"
				+ ServerEnv.getInstance().getLocalSocket().getPort());
		// Requires a server registered as serviceregister that is a ServiceRegister; otherwise
		// this throws.
		nodes.addAll(Arrays.asList(((ServiceRegister) ServiceHolder.getInstance().getServer("serviceregister"))
				.getRemoteHost()));
		ServiceResource[] res = new ServiceResource[nodes.size()];
		for (int i = 0; i < res.length; i++) {
			String node = nodes.get(i);
			res[i] = new ServiceResource();
			res[i].setDisplayName(i == 0 ? ServerEnv.getHostName() : node);
			// Index 0 is this node and uses the local address. A remote entry is split at its last
			// colon, so h:9080 gives host h and port 9080; an entry without a colon throws.
			res[i].setHost(i == 0 ? ServerEnv.getLocalAddr() : node.substring(0, node.lastIndexOf(':')));
			res[i].setPort(Integer.parseInt(node.substring(node.lastIndexOf(':') + 1)));
			res[i].setRequestUrl("http://" + node + "/monitor");
			res[i].setServiceName(serviceDesc.getServiceName());
			res[i].setServiceDesc(serviceDesc);
		}
		return res;
	}

	@Override
	public void refreshEnv() {
	}

	@Override
	public void startServer() {
		running = true;
		Thread t = new Thread("os-record") {
			public void run() {
				while (running) {
					writeOSRecord();
					try {
						Thread.sleep(Long.parseLong(ServerEnv.getInstance().getProp().getProperty(
								"OS_RECORD_INTERVAL", "60")) * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void stopServer() {
		running = false;
	}

	/**
	 * 本机cpu负载（%）和内存（M）记入cpu、memory记录
	 */
	private void writeOSRecord() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		HashVO cpu = new HashVO();
		cpu.setAttributeValue("ts", Toolkit.getCurTime());
		// getCpuLoad gives a fraction from 0 to 1, or a negative value when unavailable, which is
		// clamped to 0. For example, 0.1234 becomes 123.4, rounds to 123 and divides to 12.3
		// percent.
		cpu.setAttributeValue("cpu", Math.round(Math.max(0, os.getCpuLoad()) * 1000) / 10.0);
		LogTool.createLogger("record", "cpu", "cpu").info(cpu.toString0());
		HashVO mem = new HashVO();
		mem.setAttributeValue("ts", cpu.getStringValue("ts"));
		// Shifting right by 20 turns bytes into MiB, e.g. 8589934592 >> 20 = 8192; used is derived
		// as total minus free.
		long total = os.getTotalMemorySize() >> 20, free = os.getFreeMemorySize() >> 20;
		mem.setAttributeValue("total", total);
		mem.setAttributeValue("used", total - free);
		mem.setAttributeValue("free", free);
		LogTool.createLogger("record", "memory", "memory").info(mem.toString0());
	}

	/**
	 * 本节点的时间（毫秒），加上参数CLOCK_OFFSET（毫秒，默认0）
	 */
	public long getCurTs() {
		return System.currentTimeMillis()
				+ Long.parseLong(ServerEnv.getInstance().getProp().getProperty("CLOCK_OFFSET", "0"));
	}

	private static Matcher parse(String sql) throws RemoteException {
		Matcher m = SQL.matcher(sql == null ? "" : sql.trim());
		if (!m.matches())
			throw new RemoteException("不能识别的查询：" + sql);
		return m;
	}

	private static File getDir(String kind) {
		// Any kind other than nclogs reads ./logs/record, relative to the working directory.
		// nclogs uses the logs directory that sits beside the propfile's parent directory.
		if (!kind.equalsIgnoreCase("nclogs"))
			return new File("./logs/record");
		File propfile = new File(ServerEnv.getInstance().getProperty("propfile")).getAbsoluteFile();
		return new File(propfile.getParentFile().getParentFile(), "logs");
	}

	/**
	 * 查询涉及的日志文件（相对于该种类的目录）
	 */
	public String[] queryRes(String sql) throws RemoteException {
		Matcher m = parse(sql);
		String kind = m.group(2), list = m.group(1).trim();
		List<String> files = new ArrayList<String>();
		File dir = getDir(kind);
		// Each NC server has its own subdirectory, so names come out as server/file.log. listFiles
		// and list return null for a missing directory, which both loops check.
		if (kind.equalsIgnoreCase("nclogs")) {
			File[] servers = dir.listFiles(File::isDirectory);
			for (int i = 0; servers != null && i < servers.length; i++) {
				String[] logs = servers[i].list((d, name) -> name.endsWith(".log"));
				for (int j = 0; logs != null && j < logs.length; j++)
					files.add(servers[i].getName() + "/" + logs[j]);
			}
		} else if (new File(dir, kind + ".log").exists()) {
			files.add(kind + ".log");
		}
		// The list is quoted literally and each * or % becomes .*, so nc*.log turns into
		// \Qnc\E.*\Q.log\E and matches nc-1.log. The pattern is tested against the part after the
		// last slash.
		if (!list.equalsIgnoreCase("record")) {
			String regex = ("\\Q" + list + "\\E").replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q");
			files.removeIf(f -> !f.substring(f.lastIndexOf('/') + 1).matches(regex));
		}
		files.sort(null);
		return files.toArray(new String[files.size()]);
	}

	/**
	 * 一个日志文件中符合查询条件的记录，键为小写的列名：record（整条记录），nclogs另有server、filename、ts，
	 * 记录文件另有记录的各字段
	 */
	public HashVO[] query(String sql, String file) throws RemoteException {
		Matcher m = parse(sql);
		// The file must be one that queryRes lists for the same query, so no name outside that
		// listing is read.
		if (!Arrays.asList(queryRes(sql)).contains(file))
			throw new RemoteException("没有日志文件：" + file);
		String kind = m.group(2).toUpperCase();
		try {
			List<HashVO> rows = read(new File(getDir(kind), file), kind.equals("NCLOGS"));
			if (rows.isEmpty())
				return new HashVO[0];
			LinkedHashSet<String> cols = new LinkedHashSet<String>();
			for (HashVO vo : rows)
				cols.addAll(Arrays.asList(vo.getAttributeNames()));
			// Table and column names are upper-cased and quoted, which matches how H2 folds
			// unquoted identifiers, so a where clause may name columns in any case.
			StringBuffer ddl = new StringBuffer("create table \"" + kind + "\" (");
			StringBuffer insert = new StringBuffer("insert into \"" + kind + "\" values (");
			for (String col : cols) {
				ddl.append('"').append(col.toUpperCase()).append("\" varchar,");
				insert.append("?,");
			}
			// Replaces the trailing comma. cols is never empty here, because every row carries
			// record.
			ddl.setCharAt(ddl.length() - 1, ')');
			insert.setCharAt(insert.length() - 1, ')');
			String url = "jdbc:h2:mem:q" + dbs.incrementAndGet();
			try (Connection conn = DriverManager.getConnection(url, "sa", "");
					Statement st = conn.createStatement()) {
				st.execute(ddl.toString());
				try (PreparedStatement ps = conn.prepareStatement(insert.toString())) {
					for (HashVO vo : rows) {
						int i = 1;
						for (String col : cols)
							ps.setString(i++, vo.getStringValue(col));
						ps.addBatch();
					}
					ps.executeBatch();
				}
				// 条件来自客户端，以没有管理权限的用户查询
				st.execute("create user q password 'q'");
				st.execute("grant select on \"" + kind + "\" to q");
				String where = m.group(3) == null ? "" : " where " + m.group(3);
				// Opened while conn is still open, so the in-memory database still exists when q
				// runs the select.
				try (Connection q = DriverManager.getConnection(url, "q", "q")) {
					return Toolkit.toHashVOs(q.createStatement().executeQuery(
							"select * from \"" + kind + "\"" + where));
				}
			}
		} catch (Exception e) {
			// Any failure, including an error in the client's where clause, is rethrown as
			// RemoteException with only its message.
			throw new RemoteException("查询" + file + "出错：" + e.getMessage());
		}
	}

	/**
	 * NC日志：以时间开头的行开始一条记录，其它行并入上一条；记录文件：每行一条记录
	 */
	private static List<HashVO> read(File file, boolean nclog) throws Exception {
		List<HashVO> rows = new ArrayList<HashVO>();
		if (!nclog) {
			for (HashVO vo : new Text2HashVO().convertToVO(file.getPath(), Text2HashVO.SEPARATOR)) {
				vo.setAttributeValue("record", vo.toString0());
				rows.add(vo);
			}
			return rows;
		}
		HashVO last = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// The first line always opens a record, with ts null if it has no timestamp; later
			// lines without one are appended after a newline.
			if (last == null || TS.matcher(line).matches()) {
				last = new HashVO();
				last.setAttributeValue("server", file.getParentFile().getName());
				last.setAttributeValue("filename", file.getName());
				last.setAttributeValue("ts", TS.matcher(line).matches() ? line.substring(0, 19) : null);
				last.setAttributeValue("record", line);
				rows.add(last);
			} else {
				last.setAttributeValue("record", last.getStringValue("record") + "\n" + line);
			}
		}
		return rows;
	}
}
