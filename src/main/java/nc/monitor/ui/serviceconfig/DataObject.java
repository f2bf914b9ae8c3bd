/*
 * Reads the server parameter file into one Properties object when constructed, throwing if it
 * cannot be read, and exposes the addresses as strings. save writes the panel's seven fields back
 * into the same object and stores it, so parameters this class does not touch are kept.
 */
package nc.monitor.ui.serviceconfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JTextField;

import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Toolkit;

/**
 * 服务中心的地址参数（服务端参数文件）：服务中心host、port，本机socket（sockethost、socketport），
 * 管理端口mport，PQM服务器pqmhost、pqmport
 */
public class DataObject {
	private Properties prop = new Properties();

	public class Addr {
		private String host, port;

		/**
		 * Values are read once here, so an Addr made before save keeps the old ones; a missing key
		 * gives null.
		 */
		Addr(String hostKey, String portKey) {
			host = prop.getProperty(hostKey);
			port = prop.getProperty(portKey);
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}
	}

	public DataObject() throws Exception {
		try (InputStream in = new FileInputStream(IConfigConst.SERVER_CONFIG_FILE)) {
			prop.load(in);
		}
	}

	public Addr getServiceCenter() {
		return new Addr("host", "port");
	}

	public Addr getSocket() {
		return new Addr("sockethost", "socketport");
	}

	public String getMport() {
		return prop.getProperty("mport");
	}

	public String getPqmhost() {
		return prop.getProperty("pqmhost");
	}

	public String getPqmport() {
		return prop.getProperty("pqmport");
	}

	/**
	 * 面板上的地址写回参数文件，其它参数不变；空的值去掉该参数
	 */
	public void save(ServerPanel p) throws Exception {
		// keys and fields are paired by index, so both arrays must keep the same order and length.
		String[] keys = { "host", "port", "sockethost", "socketport", "mport", "pqmhost", "pqmport" };
		JTextField[] fields = { p.getChost(), p.getCport(), p.getHost(), p.getPort(), p.getMport(),
				p.getPjserver(), p.getPjport() };
		// An empty field removes its key rather than storing an empty value; others are stored
		// trimmed.
		for (int i = 0; i < keys.length; i++)
			if (Toolkit.isEmpty(fields[i].getText()))
				prop.remove(keys[i]);
			else
				prop.setProperty(keys[i], fields[i].getText().trim());
		try (OutputStream out = new FileOutputStream(IConfigConst.SERVER_CONFIG_FILE)) {
			// Properties.store rewrites the whole file, headed by the comment line and a
			// timestamp.
			prop.store(out, "service center");
		}
	}
}
