package ncstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import com.sun.management.OperatingSystemMXBean;

/**
 * Stand-in for an NC client, the desktop program of an NC user. It logs in to an NC server
 * stand-in as a user of the NC database (/login), then every 5 s reports its figures there
 * (/report): JVM memory (M), the times of its calls to the server (connect, write, read: average,
 * max and min ms), its CPU load (%), the KB its calls moved (io) and its switches; it logs out
 * (/logout) when it stops. With -compress its calls are sent gzip-compressed, with -cache it keeps
 * the server's replies in its cache.
 *
 * On its port (default 8231) it answers the client monitor's real-time commands from its own JVM,
 * one per connection, read and answered with DataInput/DataOutput UTF: thread summary, thread all,
 * thread &lt;id or name&gt;, memory, env, listcache.
 *
 * Start: java ncstandin.NCClient &lt;NC server host:port&gt; &lt;user code&gt; [-port n] [-compress] [-cache]
 */
public class NCClient {
	private final String server;
	private boolean compress, cache;
	private int port = 8231;
	/** connect, write, read: sum, max, min (ns) over the calls */
	private final long[][] times = { { 0, 0, Long.MAX_VALUE }, { 0, 0, Long.MAX_VALUE }, { 0, 0, Long.MAX_VALUE } };
	private int calls;
	private long bytes;
	private final Map<String, String> cached = new TreeMap<String, String>();
	private String id;

	public NCClient(String[] args) {
		server = args[0];
		for (int i = 2; i < args.length; i++)
			if (args[i].equals("-port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("-compress"))
				compress = true;
			else if (args[i].equals("-cache"))
				cache = true;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** One call to the NC server: the body POSTed to the path, each phase timed; the reply's text. */
	private synchronized String call(String path, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		if (compress) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(b)) {
				z.write(body);
			}
			body = b.toByteArray();
		}
		long t0 = System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + server + path).openConnection();
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(body.length);
		if (compress)
			c.setRequestProperty("Content-Encoding", "gzip");
		c.connect();
		long t1 = System.nanoTime();
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		long t2 = System.nanoTime();
		byte[] reply;
		try (InputStream in = c.getInputStream()) {
			reply = in.readAllBytes();
		}
		long[] phases = { t1 - t0, t2 - t1, System.nanoTime() - t2 };
		for (int i = 0; i < 3; i++) {
			times[i][0] += phases[i];
			times[i][1] = Math.max(times[i][1], phases[i]);
			times[i][2] = Math.min(times[i][2], phases[i]);
		}
		calls++;
		bytes += body.length + reply.length;
		if (cache)
			cached.put(path, reply.length + "\t" + now());
		return new String(reply, StandardCharsets.UTF_8);
	}

	private static String ms(long ns) {
		return String.format("%.2f", ns / 1e6);
	}

	private synchronized String figures() {
		Runtime rt = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder("jvmmax=" + (rt.maxMemory() >> 20) + "&jvmtotal="
				+ (rt.totalMemory() >> 20) + "&jvmused=" + ((rt.totalMemory() - rt.freeMemory()) >> 20));
		String[] names = { "getconn", "write", "read" };
		for (int i = 0; i < 3; i++)
			sb.append("&network_" + names[i] + "=" + ms(times[i][0] / calls) + "&network_" + names[i]
					+ "_max=" + ms(times[i][1]) + "&network_" + names[i] + "_min=" + ms(times[i][2]));
		double cpu = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
		return sb + "&cpu=" + String.format("%.1f", Math.max(0, cpu * 100)) + "&io=" + (bytes >> 10)
				+ "&usedcache=" + cache + "&iscompress=" + compress + "&isie=false";
	}

	/** The answer to a real-time monitoring command. */
	String answer(String cmd) {
		StringBuilder sb = new StringBuilder();
		Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		if (cmd.equals("thread summary")) {
			sb.append("threads: " + all.size() + "\n");
			for (Thread t : all.keySet())
				sb.append(t.getId() + "\t" + t.getName() + "\t" + t.getState() + "\n");
		} else if (cmd.startsWith("thread ")) {
			String which = cmd.substring(7).trim();
			for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet())
				if (which.equals("all") || which.equals(e.getKey().getName())
						|| which.equals(String.valueOf(e.getKey().getId()))) {
					sb.append("\"" + e.getKey().getName() + "\" id=" + e.getKey().getId() + " "
							+ e.getKey().getState() + "\n");
					for (StackTraceElement st : e.getValue())
						sb.append("\tat " + st + "\n");
					sb.append("\n");
				}
			if (sb.length() == 0)
				sb.append("no thread " + which);
		} else if (cmd.equals("memory")) {
			sb.append("heap: " + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage() + "\nnon-heap: "
					+ ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage() + "\n");
			for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
				sb.append(pool.getName() + ": " + pool.getUsage() + "\n");
		} else if (cmd.equals("env")) {
			for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet())
				sb.append(e.getKey() + "=" + e.getValue() + "\n");
		} else if (cmd.equals("listcache")) {
			synchronized (this) {
				sb.append("cache " + (cache ? "on" : "off") + ": " + cached.size() + " entries\n");
				sb.append("key\tsize\tcached at\n");
				for (Map.Entry<String, String> e : cached.entrySet())
					sb.append(e.getKey() + "\t" + e.getValue() + "\n");
			}
		} else {
			sb.append("unknown command " + cmd);
		}
		return sb.toString();
	}

	public void start(String user) throws Exception {
		final ServerSocket listener = new ServerSocket(port);
		id = call("/login?user=" + user + "&host=" + InetAddress.getLocalHost().getHostName(), "");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				call("/logout?id=" + id, "");
			} catch (IOException e) {
			}
		}));
		Thread monitor = new Thread("NC-Client-Monitor") {
			public void run() {
				while (true) {
					try {
						final Socket s = listener.accept();
						new Thread(() -> {
							try (Socket sock = s) {
								String cmd = new DataInputStream(sock.getInputStream()).readUTF();
								new DataOutputStream(sock.getOutputStream()).writeUTF(answer(cmd.trim()));
							} catch (IOException e) {
							}
						}, "NC-Client-Command").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
		System.out.println("NC client stand-in " + user + " logged in to " + server + " as " + id
				+ ", monitored on port " + port);
		while (true) {
			try {
				call("/report?id=" + id, figures());
			} catch (IOException e) {
				System.out.println(e);
			}
			Thread.sleep(5000);
		}
	}

	public static void main(String[] args) throws Exception {
		new NCClient(args).start(args[1]);
	}
}
