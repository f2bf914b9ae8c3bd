/*
 * Performs one request-response exchange with a serialized-object endpoint. The request object is
 * serialized into the POST body, and the reply body is read back as one serialized object. Every
 * failure is returned as a RemoteException naming the URL, so callers must test the result type
 * instead of catching.
 */
package nc.monitor.servlet;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nc.monitor.Exception.RemoteException;

/**
 * HTTP通讯：以POST发送Java序列化的请求，返回反序列化的应答。通讯失败时返回RemoteException对象，不抛出
 */
public class URLCommuniatcor {
	public static Object remoteCall(Object request, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Only the connect phase is limited, to 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
				out.writeObject(request);
			}
			try (ObjectInputStream in = new ObjectInputStream(conn.getInputStream())) {
				return in.readObject();
			}
		} catch (Exception e) {
			return new RemoteException("远程调用失败(" + url + "): " + e);
		} finally {
			// The connection is released on every path, success or failure.
			if (conn != null)
				conn.disconnect();
		}
	}
}
