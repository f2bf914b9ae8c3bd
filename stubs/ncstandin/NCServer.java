/*
 * Reads its server and data-source settings from the propfile's XML, then answers HTTP on a cached
 * thread pool, with each path handled by one method over shared maps. start must follow the
 * constructor: it first deletes this server's leftover v$session rows, retrying up to three times
 * a second apart while db returns -1, and only then opens the port. A request thread is put in
 * requests before it starts; when it ends, it removes itself and adds its end time to finished,
 * which throughput trims to the last minute. The lock table and its failures change only while
 * holding the locks monitor.
 */
package ncstandin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nc.bs.framework.lock.FailInfo;
import nc.bs.framework.mx.thread.RequestEntry;
import nc.bs.framework.mx.thread.SqlEntry;
import nc.bs.framework.mx.thread.SqlHistory;
import nc.bs.framework.mx.thread.ThreadEntry;

/**
 * Stand-in for an NC application server, the program the monitor watches. It serves the monitor
 * servlet at /service/monitorservlet (a Java-serialized RequestEntry in, the serialized answer
 * out) from its own live state: its request threads and service threads, a pk-lock table with its
 * failures, its debug switches and the modules each user has open.
 *
 * Its other paths make that state for tries and tests:
 * /request?user=&amp;addr=&amp;method=&amp;sql=&amp;count=&amp;ms=&amp;hold=&amp;busi=&amp;module=&amp;ds=&amp;garbage=true
 * starts a request thread that runs count statements of ms each, then works hold ms more
 * (garbage=true: the request has been answered and the thread goes on alone);
 * /lock?user=&amp;lock=&amp;ds= asks for a pk lock, and a lock held by another user is a lock failure.
 * Each finished request is a line of its plain log, logs/&lt;server&gt;/nc.log.
 *
 * NC clients (stand-in: ncstandin.NCClient) log in at /login?user=&amp;host= as a user of the NC
 * database's sm_user (the answer is the session id), send their figures to /report?id= (the body,
 * k=v&amp;..., gzip-compressed when Content-Encoding says so) and end at /logout?id=; the command
 * CLIENTS lists them.
 *
 * While a request thread runs its SQL, its connection shows in the data source's database (the NC
 * database stand-in, stubs/ncdb) as a v$session row with client_identifier "server#thread"; when
 * alter system kill session removes that row, its SQL fails and the request ends.
 *
 * Start: java ncstandin.NCServer &lt;propfile&gt; &lt;server name&gt;; the &lt;server&gt; record of
 * that name gives its port, the &lt;dataSource&gt; records its connection pools and their databases.
 * Dumps go to logs/&lt;server&gt; beside the folder of the propfile.
 */
public class NCServer {
	private final String name;
	private final File logDir;
	private final String threadPool;
	private final List<String> dataSources = new ArrayList<String>();
	private final Map<String, String> maxCon = new HashMap<String, String>();
	private final Map<String, String[]> dbAccess = new HashMap<String, String[]>();
	private final String host;
	private final Map<Thread, Request> requests = new ConcurrentHashMap<Thread, Request>();
	private final List<Thread> serviceThreads = new ArrayList<Thread>();
	private final List<Long> finished = new ArrayList<Long>();
	private final Map<String, String[]> locks = new LinkedHashMap<String, String[]>();
	private final List<FailInfo> lockFailures = new ArrayList<FailInfo>();
	private final Map<String, Set<String>> openModules = new ConcurrentHashMap<String, Set<String>>();
	private final AtomicInteger connectionIds = new AtomicInteger();
	/** The logged-in clients by session id: ts (last report), user, address, host, then their figures. */
	private final Map<String, LinkedHashMap<String, String>> clients = new ConcurrentHashMap<String, LinkedHashMap<String, String>>();
	private volatile boolean debugGlobal;
	private volatile String debugUser;
	private volatile boolean debugService;
	private volatile int sqlBufferSize = 50;
	private HttpServer http;

	/** One request being served by a thread. */
	class Request {
		String user, addr, method, busi, event = "开始";
		long begin = System.currentTimeMillis();
		boolean garbage;
		SqlHistory history = new SqlHistory();
	}

	public NCServer(String propfile, String name) throws Exception {
		this.name = name;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(propfile));
		Element server = null;
		NodeList servers = doc.getElementsByTagName("server");
		for (int i = 0; i < servers.getLength(); i++)
			if (name.equals(text((Element) servers.item(i), "name")))
				server = (Element) servers.item(i);
		if (server == null)
			throw new IllegalArgumentException("no <server> record named " + name);
		String pool = text(server, "threadpool");
		threadPool = pool == null ? "10-50" : pool;
		NodeList ds = doc.getElementsByTagName("dataSource");
		for (int i = 0; i < ds.getLength(); i++) {
			String dsName = text((Element) ds.item(i), "dataSourceName");
			dataSources.add(dsName);
			maxCon.put(dsName, text((Element) ds.item(i), "maxCon"));
			dbAccess.put(dsName, new String[] { text((Element) ds.item(i), "url"),
					text((Element) ds.item(i), "user"), text((Element) ds.item(i), "password") });
		}
		logDir = new File(new File(propfile).getAbsoluteFile().getParentFile().getParentFile(),
				"logs/" + name);
		host = text(server, "host");
		int port = Integer.parseInt(text(server, "port"));
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/service/monitorservlet", this::monitorServlet);
		http.createContext("/request", this::startRequest);
		http.createContext("/lock", this::lock);
		http.createContext("/login", this::login);
		http.createContext("/report", this::report);
		http.createContext("/logout", this::report);
		http.setExecutor(Executors.newCachedThreadPool());
	}

	private static String text(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public void start() throws InterruptedException {
		// sessions left in the database by an earlier run of this server (its file lock may still be
		// settling when servers start together)
		for (String ds : dataSources)
			for (int i = 0; i < 3 && db(ds, "delete from v$session where client_identifier like ?",
					name + "#%") < 0; i++)
				Thread.sleep(1000);
		http.start();
		Thread timer = new Thread("NC-Service-Timer") {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		timer.setDaemon(true);
		timer.start();
		serviceThreads.add(timer);
		System.out.println("NC server stand-in " + name + " listening on "
				+ http.getAddress().getPort());
	}

	public void stop() {
		http.stop(0);
	}

	// ---------------------------------------------------------------- the monitor servlet

	private void monitorServlet(HttpExchange ex) throws IOException {
		Object reply;
		boolean shutdown = false;
		try (ObjectInputStream in = new ObjectInputStream(ex.getRequestBody())) {
			RequestEntry entry = (RequestEntry) in.readObject();
			shutdown = "SHUTDOWN".equals(entry.getCmd());
			reply = command(entry);
		} catch (Exception e) {
			reply = e instanceof IllegalArgumentException ? e : new IllegalStateException(e.toString());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(reply);
		}
		ex.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = ex.getResponseBody()) {
			bytes.writeTo(out);
		}
		if (shutdown) {
			new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				System.exit(0);
			}).start();
		}
	}

	Object command(RequestEntry entry) throws Exception {
		String cmd = entry.getCmd();
		if (cmd.startsWith("OPENMODULE-")) {
			Set<String> modules = openModules.get(cmd.substring("OPENMODULE-".length()));
			return modules == null ? "" : String.join(";", modules);
		}
		switch (cmd) {
		case "CLIENTS":
			return new ArrayList<LinkedHashMap<String, String>>(clients.values());
		case "QUERY":
			return threads(false);
		case "GARBAGE":
			return threads(true);
		case "CHECK":
			return check(entry);
		case "listlock":
			synchronized (locks) {
				return lockFailures.toArray(new FailInfo[lockFailures.size()]);
			}
		case "releaselock":
			releaseLock(String.valueOf(entry.getParameter()));
			return Boolean.TRUE;
		case "DEBUG_GLOBAL":
			debugGlobal = entry.isDebugOn();
			return Boolean.TRUE;
		case "DEBUG_USER":
			debugUser = entry.getUserid();
			return Boolean.TRUE;
		case "REMOVE_DEBUG_USER":
			debugUser = null;
			return Boolean.TRUE;
		case "DEBUG_SERVICE":
			debugService = entry.isDebugService();
			return Boolean.TRUE;
		case "INFO":
			return info();
		case "GC":
			long before = usedMB();
			System.gc();
			return "gc: " + before + "M -> " + usedMB() + "M";
		case "DUMPTHREAD":
			return dumpThreads();
		case "HEAPDUMP":
			File heap = newLogFile("heapdump", ".hprof");
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
					.dumpHeap(heap.getPath(), true);
			return heap.getAbsolutePath();
		case "SNAPSHOT":
			return snapshot();
		case "SHUTDOWN":
			return "shutdown " + name;
		case "GETSQLBUFFER":
			return Integer.valueOf(sqlBufferSize);
		case "SETSQLBUFFER":
			try {
				sqlBufferSize = Integer.parseInt(String.valueOf(entry.getParameter()).trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Sql堆栈大小不是整数：" + entry.getParameter());
			}
			return Integer.valueOf(sqlBufferSize);
		case "JDBCPOOL":
			return jdbcPool();
		case "SHOWJVM":
			return jvm();
		case "SERVERDETAIL":
			return "server=" + name + "\nport=" + http.getAddress().getPort() + "\nthreadpool="
					+ threadPool + "\nrequests=" + requests.size() + "\nthroughput=" + throughput()
					+ "/min\n" + jdbcPool() + jvm();
		default:
			throw new IllegalArgumentException("unknown command " + cmd);
		}
	}

	private ThreadEntry[] threads(boolean garbageOnly) {
		List<ThreadEntry> list = new ArrayList<ThreadEntry>();
		for (Map.Entry<Thread, Request> e : requests.entrySet())
			if (!garbageOnly || e.getValue().garbage)
				list.add(entry(e.getKey(), e.getValue()));
		if (!garbageOnly)
			for (Thread t : serviceThreads)
				list.add(entry(t, null));
		return list.toArray(new ThreadEntry[list.size()]);
	}

	private ThreadEntry entry(Thread t, Request r) {
		ThreadEntry te = new ThreadEntry(name, t.getName());
		te.setStats(t.getState().name());
		StringBuffer stack = new StringBuffer(t.getName()).append('\n');
		for (StackTraceElement st : t.getStackTrace())
			stack.append("\tat ").append(st).append('\n');
		te.setStackTrace(stack.toString());
		if (r == null) {
			te.setService(true);
			te.setThreadEvent("后台任务");
			te.setDebug(debugGlobal || debugService);
			return te;
		}
		SqlHistory history = r.history.snapshot();
		te.setBusiAction(r.busi);
		te.setThreadEvent(r.event);
		te.setCostTime(System.currentTimeMillis() - r.begin);
		te.setRemoteCall(r.method, r.addr, r.user);
		te.setSqlHistory(history);
		te.setStatistics("sql=" + history.getCountOfSql() + ";sqlcost="
				+ history.getSnapShottotalCostTime() + "ms;conn=" + history.getCountOfConn());
		te.setDebug(debugGlobal || (r.user != null && r.user.equals(debugUser)));
		return te;
	}

	/**
	 * The request threads over any of the three limits, one line each; null when none is.
	 */
	private String check(RequestEntry limits) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<Thread, Request> e : requests.entrySet()) {
			ThreadEntry te = entry(e.getKey(), e.getValue());
			long maxSql = 0;
			for (SqlEntry s : te.getSqlHistory().getSqlEntrys())
				maxSql = Math.max(maxSql, s.getCostTime());
			List<String> broken = new ArrayList<String>();
			if (te.getCostTime() > limits.getCheckCosttime())
				broken.add("耗时" + te.getCostTime() + "ms超过" + limits.getCheckCosttime() + "ms");
			if (maxSql > limits.getCheckMaxCostSql())
				broken.add("单条sql耗时" + maxSql + "ms超过" + limits.getCheckMaxCostSql() + "ms");
			if (te.getSqlHistory().getCountOfSql() > limits.getCheckMaxCountofSql())
				broken.add("sql数量" + te.getSqlHistory().getCountOfSql() + "超过"
						+ limits.getCheckMaxCountofSql());
			if (!broken.isEmpty())
				sb.append(name).append(' ').append(te.getThreadName()).append(" 操作员=")
						.append(te.getRemoteUser()).append(" 方法=").append(te.getRemoteCallMethod())
						.append(": ").append(String.join(", ", broken)).append('\n');
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private HashMap<String, String> info() {
		Runtime rt = Runtime.getRuntime();
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("jvmmax", String.valueOf(rt.maxMemory() >> 20));
		m.put("jvmtotal", String.valueOf(rt.totalMemory() >> 20));
		m.put("jvmfree", String.valueOf(rt.freeMemory() >> 20));
		m.put("jvmused", String.valueOf(usedMB()));
		m.put("throughput", String.valueOf(throughput()));
		m.put("threadpoolrange", threadPool);
		m.put("threadpoolused", String.valueOf(requests.size()));
		m.put("servicenum", String.valueOf(serviceThreads.size()));
		return m;
	}

	private static long usedMB() {
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;
	}

	/** Requests finished in the last minute. */
	private int throughput() {
		long since = System.currentTimeMillis() - 60000;
		synchronized (finished) {
			finished.removeIf(t -> t < since);
			return finished.size();
		}
	}

	private File newLogFile(String kind, String suffix) {
		logDir.mkdirs();
		return new File(logDir, kind + "-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + suffix);
	}

	private String dumpThreads() throws IOException {
		File file = newLogFile("threaddump", ".txt");
		try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				w.println("\"" + e.getKey().getName() + "\" " + e.getKey().getState());
				for (StackTraceElement st : e.getValue())
					w.println("\tat " + st);
				w.println();
			}
		}
		return file.getAbsolutePath();
	}

	private String snapshot() throws IOException {
		File file = newLogFile("ncsnapshot", ".txt");
		try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
			w.println(jvm());
			w.println(jdbcPool());
			for (ThreadEntry te : threads(false))
				w.println(te);
		}
		return file.getAbsolutePath();
	}

	private String jdbcPool() {
		Map<String, Integer> active = new HashMap<String, Integer>();
		for (Request r : requests.values())
			for (SqlEntry s : r.history.snapshot().getSqlEntrys())
				if (s.getEndTime() == 0)
					active.merge(s.getDataSource(), 1, Integer::sum);
		StringBuffer sb = new StringBuffer();
		for (String ds : dataSources)
			sb.append("dataSource=").append(ds).append(" maxCon=").append(maxCon.get(ds))
					.append(" active=").append(active.getOrDefault(ds, 0)).append('\n');
		return sb.toString();
	}

	private String jvm() {
		Runtime rt = Runtime.getRuntime();
		return "jvm=" + System.getProperty("java.vm.name") + " " + System.getProperty("java.version")
				+ "\nmax=" + (rt.maxMemory() >> 20) + "M total=" + (rt.totalMemory() >> 20)
				+ "M free=" + (rt.freeMemory() >> 20) + "M\nthreads="
				+ Thread.activeCount() + "\nuptime="
				+ ManagementFactory.getRuntimeMXBean().getUptime() + "ms\n";
	}

	// ---------------------------------------------------------------- making state

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		return parse(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> parse(String q) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (q != null)
			for (String pair : q.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return params;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		answer(ex, 200, text);
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void startRequest(HttpExchange ex) throws IOException {
		final Map<String, String> p = query(ex);
		final Request r = new Request();
		r.user = p.getOrDefault("user", "N/A");
		r.addr = p.getOrDefault("addr", "n/a");
		r.method = p.getOrDefault("method", "n/a");
		r.busi = p.get("busi");
		r.garbage = Boolean.parseBoolean(p.get("garbage"));
		if (p.containsKey("module"))
			openModules.computeIfAbsent(r.user, u -> new LinkedHashSet<String>()).add(p.get("module"));
		final String sql = p.get("sql");
		final int count = Integer.parseInt(p.getOrDefault("count", sql == null ? "0" : "1"));
		final long ms = Long.parseLong(p.getOrDefault("ms", "0"));
		final long hold = Long.parseLong(p.getOrDefault("hold", "0"));
		final String ds = p.getOrDefault("ds", dataSources.isEmpty() ? "design" : dataSources.get(0));
		Thread t = new Thread("NC-Request-" + name + "-" + connectionIds.incrementAndGet()) {
			public void run() {
				try {
					String conn = "conn-" + connectionIds.incrementAndGet();
					if (count > 0)
						db(ds, "insert into v$session (username,status,machine,program,client_identifier)"
								+ " values (current_user,'ACTIVE',?,'NCServer',?)", host, name + "#" + getName());
					for (int i = 0; i < count; i++) {
						r.event = "执行sql";
						SqlEntry s = new SqlEntry(sql, ds, conn, System.currentTimeMillis());
						r.history.add(s, sqlBufferSize);
						sql(ds, ms);
						s.finish(System.currentTimeMillis(), i + 1);
						r.history.finished(s);
					}
					if (count > 0)
						db(ds, "delete from v$session where client_identifier=?", name + "#" + getName());
					r.event = "业务处理";
					Thread.sleep(hold);
				} catch (InterruptedException e) {
				} catch (SQLException e) {
					System.out.println(getName() + ": " + e.getMessage());
				} finally {
					log(r);
					requests.remove(this);
					synchronized (finished) {
						finished.add(System.currentTimeMillis());
					}
				}
			}
		};
		requests.put(t, r);
		t.start();
		answer(ex, t.getName());
	}

	/** Appends a line for a finished request to the server's plain log, logs/&lt;server&gt;/nc.log. */
	private synchronized void log(Request r) {
		logDir.mkdirs();
		try (FileWriter w = new FileWriter(new File(logDir, "nc.log"), StandardCharsets.UTF_8, true)) {
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " INFO ["
					+ Thread.currentThread().getName() + "] user=" + r.user + " addr=" + r.addr + " method="
					+ r.method + " cost=" + (System.currentTimeMillis() - r.begin) + "ms\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex);
		ex.getRequestBody().readAllBytes();
		String[] user = user(p.get("user"));
		if (user == null) {
			answer(ex, 403, "unknown user " + p.get("user"));
			return;
		}
		LinkedHashMap<String, String> c = new LinkedHashMap<String, String>();
		c.put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		c.put("usercode", p.get("user"));
		c.put("userid", user[0]);
		c.put("username", user[1]);
		c.put("clientip", ex.getRemoteAddress().getAddress().getHostAddress());
		c.put("clienthost", p.get("host"));
		String id = name + "-client-" + connectionIds.incrementAndGet();
		clients.put(id, c);
		answer(ex, id);
	}

	/** /report: the client's new figures and the time; /logout: the session ends. */
	private void report(HttpExchange ex) throws IOException {
		String id = query(ex).get("id");
		boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
		byte[] body = (gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
		LinkedHashMap<String, String> c = clients.get(id);
		if (c == null) {
			answer(ex, 404, "no client " + id);
		} else if (ex.getRequestURI().getPath().equals("/logout")) {
			clients.remove(id);
			answer(ex, "logged out");
		} else {
			c = new LinkedHashMap<String, String>(c);
			c.put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			c.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			clients.put(id, c);
			answer(ex, "reported " + c.get("ts"));
		}
	}

	/** cuserid and user_name of a user code in the first data source's database; null when none. */
	private String[] user(String code) {
		String[] access = dbAccess.get(dataSources.get(0));
		try (Connection c = DriverManager.getConnection(access[0], access[1], access[2]);
				PreparedStatement ps = c.prepareStatement(
						"select cuserid, user_name from sm_user where user_code=?")) {
			ps.setString(1, code);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
		} catch (Exception e) {
			System.out.println("sm_user: " + e);
			return null;
		}
	}

	private void lock(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex);
		String ds = p.getOrDefault("ds", "design");
		String key = ds + "/" + p.get("lock");
		String user = p.get("user");
		synchronized (locks) {
			String[] holder = locks.get(key);
			if (holder == null) {
				locks.put(key, new String[] { user, ds, p.get("lock") });
				answer(ex, "locked");
			} else if (holder[0].equals(user)) {
				answer(ex, "locked");
			} else {
				lockFailures.add(new FailInfo(name, ds, System.currentTimeMillis(), holder[0], user,
						p.get("lock")));
				answer(ex, "held by " + holder[0]);
			}
		}
	}

	/**
	 * Releases, on a data source ("userid;datasource"), the locks the user holds and the locks the
	 * user was refused; their failures are cleared.
	 */
	private void releaseLock(String param) {
		int i = param.indexOf(';');
		String user = i < 0 ? param : param.substring(0, i);
		String ds = i < 0 ? null : param.substring(i + 1);
		synchronized (locks) {
			for (FailInfo f : lockFailures)
				if (f.getRequireUser().equals(user) && (ds == null || ds.equals(f.getDs())))
					locks.remove(f.getDs() + "/" + f.getLock());
			locks.values().removeIf(h -> h[0].equals(user) && (ds == null || h[1].equals(ds)));
			lockFailures.removeIf(f -> (f.getHoldUser().equals(user) || f.getRequireUser().equals(user))
					&& (ds == null || ds.equals(f.getDs())));
		}
	}

	/**
	 * A statement of ms in the request thread's session; it fails when the session is killed (its
	 * v$session row is gone).
	 */
	private void sql(String ds, long ms) throws InterruptedException, SQLException {
		for (long left = ms; left > 0; left -= 200) {
			Thread.sleep(Math.min(left, 200));
			if (db(ds, "update v$session set status='ACTIVE' where client_identifier=?",
					name + "#" + Thread.currentThread().getName()) == 0)
				throw new SQLException("ORA-00028: your session has been killed");
		}
	}

	/**
	 * One statement on the database of a data source: the rows it changed, -1 when it fails (the
	 * failure is only printed).
	 */
	private int db(String ds, String sql, Object... params) {
		String[] access = dbAccess.get(ds);
		if (access == null)
			return -1;
		try (Connection c = DriverManager.getConnection(access[0], access[1], access[2]);
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} catch (Exception e) {
			System.out.println("data source " + ds + ": " + e);
			return -1;
		}
	}

	public static void main(String[] args) throws Exception {
		new NCServer(args[0], args[1]).start();
	}
}
