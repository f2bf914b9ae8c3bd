/*
 * Serves remote calls to the service center over the JDK HTTP server. handle reads one serialized
 * RequestInfo, and dispatch resolves the service in ServiceHolder, checks the caller with
 * PrivilegeManager and invokes the named public method reflectively. The result or error is then
 * written back serialized. Errors never change the HTTP status; the caller receives a
 * RemoteException or SecurityNotPermissionException object as the result. The constructor flag
 * sets whether one instance serves ordinary or node-to-node requests.
 */
package nc.monitor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import nc.monitor.Exception.RemoteException;
import nc.monitor.Exception.SecurityNotPermissionException;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.privilege.PrivilegeManager;

/**
 * 服务中心的请求入口：读入序列化的RequestInfo，按服务名找到服务，按方法名和参数类型反射调用，
 * 写回序列化的结果。监控域的用户没有该服务的权限时拒绝。服务抛出的异常作为结果返回：RemoteException原样，其它包装成RemoteException
 */
public class MonitorServlet implements HttpHandler {
	/** /remotecall：监控节点之间的调用 */
	private boolean remoteCall;

	public MonitorServlet(boolean remoteCall) {
		this.remoteCall = remoteCall;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Object result;
		try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
			RequestInfo request = (RequestInfo) in.readObject();
			// A request counts as node-to-node only when it claims so and arrives on an instance
			// built with remoteCall true. On any other instance the flag is cleared and privileges
			// are checked.
			request.setServer2Server(remoteCall && request.isServer2Server());
			result = dispatch(request);
		} catch (Throwable e) {
			// Any failure while reading or dispatching, Errors included, becomes a reply object
			// rather than a failed exchange.
			result = toRemoteException(e);
		}
		byte[] reply;
		try {
			reply = serialize(result);
		} catch (IOException e) {
			// If the result cannot be serialized, the serialization error is sent instead.
			reply = serialize(toRemoteException(e));
		}
		// The status is always 200, with the exact byte length.
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	public Object dispatch(RequestInfo request) {
		Object server = ServiceHolder.getInstance().getServer(request.getServiceName());
		if (server == null)
			return new RemoteException("服务不存在：" + request.getServiceName());
		// 监控节点之间的调用和license检查不检查权限
		Object privilege = ServiceHolder.getInstance().getServer("privilegemanager");
		// Privileges are checked only when the registered privilegemanager is a PrivilegeManager.
		// Node-to-node calls and checkLicense skip the check.
		if (privilege instanceof PrivilegeManager && !request.isServer2Server()
				&& !"checkLicense".equals(request.getMethodName())
				&& !((PrivilegeManager) privilege).hasPrivilege(request.getDomain(),
						request.getServiceName()))
			return new SecurityNotPermissionException("用户没有服务" + request.getServiceName() + "的权限");
		// Null types and parameters mean a no-argument method. getMethod does no widening or
		// boxing, so the types must match the declared parameter types exactly, and only public
		// methods are found.
		Class<?>[] types = request.getParametertypes() == null ? new Class<?>[0]
				: request.getParametertypes();
		Object[] params = request.getParameter() == null ? new Object[0] : request.getParameter();
		Method method;
		try {
			method = server.getClass().getMethod(request.getMethodName(), types);
		} catch (NoSuchMethodException e) {
			return new RemoteException("服务" + request.getServiceName() + "没有方法："
					+ request.getMethodName());
		}
		try {
			return method.invoke(server, params);
		} catch (InvocationTargetException e) {
			// The service's own exception is unwrapped from InvocationTargetException, so its
			// message reaches the caller.
			return toRemoteException(e.getCause());
		} catch (Exception e) {
			return toRemoteException(e);
		}
	}

	private static RemoteException toRemoteException(Throwable e) {
		if (e instanceof RemoteException)
			return (RemoteException) e;
		// Exceptions without a message fall back to toString, so the caller still sees the class
		// name.
		return new RemoteException(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}
}
