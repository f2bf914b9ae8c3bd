/*
 * Serializable value describing one monitorable resource: where to reach it (host, port, request
 * URL) and which service publishes it. For database resources it also holds the instance and user
 * name. Monitor services fill it through the setters and return it to clients.
 */
package nc.monitor.service.center;

import java.io.Serializable;

/**
 * 服务发布的一个可监控资源，客户端树上的一个叶子
 */
public class ServiceResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private String displayName;
	private String host;
	/**
	 * Zero until setPort is called.
	 */
	private int port;
	private String requestUrl;
	private String serviceName;
	private ServiceDesc serviceDesc;
	private String instanceName;
	private String userName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public ServiceDesc getServiceDesc() {
		return serviceDesc;
	}

	public void setServiceDesc(ServiceDesc serviceDesc) {
		this.serviceDesc = serviceDesc;
	}

	/** 数据库资源的实例名（含数据库类型） */
	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/** 数据库资源的用户名 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns displayName, so any list or tree that renders resources by toString shows that name;
	 * it is null until setDisplayName is called.
	 */
	public String toString() {
		return displayName;
	}
}
