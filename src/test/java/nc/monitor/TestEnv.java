package nc.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.MainFrame;
import nc.monitor.ui.pub.ResourceManager;

/**
 * The tests' service center: a copy of conf/ in target/test-conf (surefire points monitor.conf
 * there) with free ports, and the NC server stand-ins srv1 (master) and srv2 running as processes;
 * srv3 stays down.
 */
public class TestEnv {
	/**
	 * Relative to the working directory, like every other path here.
	 */
	public static final String CONF = "target/test-conf";

	/** The NC server stand-ins' class path: the project's classes and the NC database's driver. */
	static final String NC_CP = "target/classes" + File.pathSeparator
			+ org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().getPath();

	/**
	 * Guarded by the synchronized startCenter, so test classes share one center. It is set only
	 * after a full start, so a start that fails is tried again on the next call.
	 */
	private static boolean started = false;

	/**
	 * Set by startCenter; domain() and call() build on it.
	 */
	private static String centerUrl;

	public static synchronized void startCenter() throws Exception {
		if (started)
			return;
		Path conf = Paths.get(CONF);
		Files.createDirectories(conf);
		// Copies only plain files, not subdirectories, and overwrites earlier copies so each run
		// starts from conf/.
		for (File f : new File("conf").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), conf.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		String ncprop = new String(Files.readAllBytes(Paths.get("stubs/nchome/conf/ncprop.xml")),
				StandardCharsets.UTF_8);
		for (String port : new String[] { "18081", "18082", "18083" })
			ncprop = ncprop.replace(port, String.valueOf(freePort()));
		Files.write(conf.resolve("ncprop.xml"), ncprop.getBytes(StandardCharsets.UTF_8));
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(conf.resolve("server.properties"))) {
			p.load(in);
		}
		// The center's HTTP port, which is also baked into centerUrl below.
		int port = freePort();
		p.setProperty("port", String.valueOf(port));
		p.setProperty("propfile", CONF + "/ncprop.xml");
		p.setProperty("NC_STARTUP_CMD", "java -cp " + NC_CP + " ncstandin.NCServer " + CONF
				+ "/ncprop.xml");
		// Intervals of 1 and a maximum cost of 2 make the monitoring checks come round quickly.
		p.setProperty("PROCESS_CHECK_INTERVAL", "1");
		p.setProperty("MW_THREAD_CHECK_INTERVAL", "1");
		p.setProperty("MW_THREAD_CHECK_MAXCOSTTIME", "2");
		p.setProperty("CLIENT_RECORD_INTERVAL", "1");
		p.setProperty("NC_HOME", "target/test-nchome");
		p.setProperty("PATCH_REPOSITORY", "target/test-patches");
		try (OutputStream out = Files.newOutputStream(conf.resolve("server.properties"))) {
			p.store(out, null);
		}
		centerUrl = "http://localhost:" + port + "/monitor";
		startNC("srv1");
		startNC("srv2");
		ServerEnv.getInstance().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (MwServerInfo info : MonitorEnv.getInstance().getAllServerInfo())
				MonitorEnv.getInstance().call(info, "SHUTDOWN", null);
		}));
		// There is no timeout: this loop waits for as long as MonitorEnv takes to report inited.
		while (!MonitorEnv.getInstance().isInited())
			Thread.sleep(100);
		started = true;
	}

	/** A client window with the test domain loaded behind the licence check (MainFrame.showDomain). */
	public static MainFrame startClient() throws Exception {
		startCenter();
		// A one-element array lets the event-thread lambda hand the frame back.
		MainFrame[] mf = new MainFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			mf[0] = new MainFrame();
			mf[0].setVisible(true);
		});
		ResourceManager.getInstance().addDomain(domain());
		mf[0].showDomain("test");
		return mf[0];
	}

	public static int freePort() throws Exception {
		// Port 0 makes the system choose a free port. The socket closes on return, so the port is
		// free only at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits up to 90 s for the condition, then asserts it. */
	public static void until(BooleanSupplier condition) throws Exception {
		// 900 tries of 100 ms give 90 s, and the loop stops as soon as the condition holds. The
		// assertion evaluates the condition again, so a condition that turns false right after
		// passing still fails.
		for (int i = 0; i < 900 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** A GreenMail SMTP and POP3 server on free ports; the mail settings send through it. */
	public static GreenMail startMail() throws Exception {
		// dynamicPort gives the SMTP and POP3 setup ports that are free now.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.start();
		Properties p = new Properties();
		p.setProperty("smtphost", "localhost");
		p.setProperty("smtpport", String.valueOf(mail.getSmtp().getPort()));
		// Overwrites the mail config file with only smtphost and smtpport.
		try (OutputStream out = new FileOutputStream(IConfigConst.MAILCONFIGFILE)) {
			p.store(out, null);
		}
		return mail;
	}

	/** Starts an NC server stand-in as its own process and waits for its port. */
	public static void startNC(String name) throws Exception {
		new ProcessBuilder("java", "-cp", NC_CP, "ncstandin.NCServer", CONF + "/ncprop.xml",
				name).redirectErrorStream(true).redirectOutput(new File(CONF, name + ".out")).start();
		waitPort(ncPort(name), true);
	}

	/** Starts an NC client stand-in logged in to the NC server as the user, monitored on the port. */
	public static Process startNCClient(String server, String user, int port, String... flags) throws Exception {
		// The client's class path is only target/classes, unlike NC_CP.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", "target/classes", "ncstandin.NCClient",
				"localhost:" + ncPort(server), user, "-port", String.valueOf(port)));
		// Flags such as "-compress" come after the port.
		cmd.addAll(Arrays.asList(flags));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(CONF, user + ".out")).start();
		waitPort(port, true);
		return p;
	}

	public static int ncPort(String name) throws Exception {
		// Finds the server entry by its name attribute; an unknown name ends in
		// IllegalArgumentException.
		for (HashVO vo : Xml2HashVO.convertToVO(CONF + "/ncprop.xml", "server"))
			if (vo.getStringValue("name").equals(name))
				return Integer.parseInt(vo.getStringValue("port"));
		throw new IllegalArgumentException(name);
	}

	public static void waitPort(int port, boolean open) throws Exception {
		// Up to 100 tries of 100 ms. When open is true it returns at the first connection that
		// succeeds, and when false at the first that fails. If the port never reaches the wanted
		// state, it returns after about 10 s without an error.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				if (open)
					return;
			} catch (Exception e) {
				if (!open)
					return;
			}
			Thread.sleep(100);
		}
	}

	public static Domain domain() {
		// The name "test" is the domain under which the tests look up tree nodes.
		return new Domain("test", centerUrl, "admin", "admin");
	}

	/** A remote call to the service center, as the client makes it. */
	public static Object call(String service, String method, Class<?>[] types, Object... params) {
		RequestInfo request = new RequestInfo();
		request.setDomain(domain());
		request.setServiceName(service);
		request.setMethodName(method);
		request.setParametertypes(types);
		// Parameters are sent only when types are given; with null types the params are dropped.
		request.setParameter(types == null ? null : params);
		// Whatever remoteCall returns is passed on; ServiceCenterTest expects failures to come
		// back as RemoteException objects rather than be thrown.
		return URLCommuniatcor.remoteCall(request, centerUrl);
	}

	/** A GET on a path of an NC server stand-in, e.g. "/request?user=u1&amp;ms=100". */
	public static String nc(String server, String path) throws Exception {
		// Maps the server name to its port through ncPort and reads the whole response as UTF-8.
		try (InputStream in = new URL("http://localhost:" + ncPort(server) + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
