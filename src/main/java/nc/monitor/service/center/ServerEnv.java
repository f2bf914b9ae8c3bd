/*
 * Singleton that holds server.properties and runs the service center. start loads and starts the
 * listed services, publishes their resources in the background, and opens an HTTP server with
 * /monitor, /remotecall and a static /bpr handler. getLocalSocket is the basis for every URL and
 * resource address given out here. stop closes HTTP first, then stops the services.
 */
package nc.monitor.service.center;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Toolkit;
import nc.monitor.servlet.MonitorServlet;

/**
 * 监控服务端的运行环境：参数文件、本机地址，以及服务中心的启动
 */
public class ServerEnv {
	private static ServerEnv m_inst = null;

	private Properties prop = new Properties();

	private HttpServer httpServer;

	public static synchronized ServerEnv getInstance() {
		if (m_inst == null)
			m_inst = new ServerEnv();
		return m_inst;
	}

	/**
	 * A missing file is only printed, and every getter then falls back to its default.
	 */
	private ServerEnv() {
		try (InputStream in = new FileInputStream(IConfigConst.SERVER_CONFIG_FILE)) {
			prop.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Properties getProp() {
		return prop;
	}

	public String getProperty(String key) {
		return prop.getProperty(key);
	}

	public boolean isServiceCenter() {
		// Any value other than "true", ignoring case, is false; an absent value means true.
		return Boolean.parseBoolean(prop.getProperty("servicecenter", "true"));
	}

	public boolean isDev() {
		return Boolean.parseBoolean(prop.getProperty("dev", "false"));
	}

	/**
	 * 本节点对外的地址：参数host（默认localhost）和port
	 */
	public InetSocketAddress getLocalSocket() {
		// createUnresolved does no DNS lookup, so the host is kept as typed; a non-numeric port
		// throws NumberFormatException.
		return InetSocketAddress.createUnresolved(prop.getProperty("host", "localhost"),
				Integer.parseInt(prop.getProperty("port", "8088")));
	}

	public String getLocalUrl() {
		return "http://" + getLocalSocket().getHostString() + ":" + getLocalSocket().getPort()
				+ "/monitor";
	}

	public static String getHostName() {
		try {
			// Falls back to the configured host when the local name cannot be found.
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return getInstance().getLocalSocket().getHostString();
		}
	}

	public static String getLocalAddr() {
		try {
			// Resolves the configured host to IP text and falls back to the name itself on
			// failure.
			return InetAddress.getByName(getInstance().getLocalSocket().getHostString())
					.getHostAddress();
		} catch (Exception e) {
			return getInstance().getLocalSocket().getHostString();
		}
	}

	/**
	 * 本节点上服务的一个资源
	 */
	public ServiceResource getLocalResource(ServiceDesc desc, String displayName) {
		// The host is the resolved address, while the request URL uses the configured name.
		ServiceResource r = new ServiceResource();
		r.setDisplayName(displayName);
		r.setHost(getLocalAddr());
		r.setPort(getLocalSocket().getPort());
		r.setRequestUrl(getLocalUrl());
		r.setServiceName(desc.getServiceName());
		r.setServiceDesc(desc);
		return r;
	}

	/**
	 * 建立并启动所有配置的服务，打开请求入口
	 */
	public void start() throws Exception {
		// Services must be created and started before their resources are published and requests
		// are accepted.
		ServiceHolder.getInstance().loadServices(IConfigConst.SERVICE_CONFIG_FILE);
		ServiceHolder.getInstance().startAll();
		// 服务启动后即发布资源，定时检查等依赖资源的工作不必等客户端来取
		new Thread(() -> ServiceHolder.getInstance().getAllResource(), "publish-resource").start();
		// Binds all interfaces on the configured port; the host setting is not used for binding.
		httpServer = HttpServer.create(new InetSocketAddress(getLocalSocket().getPort()), 0);
		httpServer.createContext("/monitor", new MonitorServlet(false));
		httpServer.createContext("/remotecall", new MonitorServlet(true));
		// BPR报告：webapps/bpr下的文件
		httpServer.createContext("/bpr", ex -> {
			// The request path already starts with /bpr, so it maps into ./webapps/bpr.
			File f = new File("./webapps" + ex.getRequestURI().getPath());
			// Only regular files whose canonical path lies inside webapps/bpr are read; folders
			// and paths that lead outside it get 404.
			byte[] b = f.isFile() && f.getCanonicalPath().startsWith(new File("./webapps/bpr").getCanonicalPath() + File.separator)
					? Toolkit.getFileBytes(f.getPath()) : null;
			// Other file types are sent without a content type.
			if (f.getName().endsWith(".html"))
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// -1 tells HttpServer that no body follows.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null)
				ex.getResponseBody().write(b);
			ex.close();
		});
		// A cached pool runs requests in parallel instead of on the dispatcher thread.
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
		System.out.println("monitor service center started at " + getLocalUrl());
	}

	public void stop() {
		if (httpServer != null)
			httpServer.stop(0);
		ServiceHolder.getInstance().stopAll();
	}

	public static void main(String[] args) throws Exception {
		getInstance().start();
	}
}
