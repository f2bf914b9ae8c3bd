/*
 * Carries one remote call from a client to MonitorServlet: the service, the public method, the
 * arguments with their declared types, and the caller's monitoring domain for the privilege check.
 * It travels as a serialized object, so every field value must itself be serializable.
 */
package nc.monitor.servlet;

import java.io.Serializable;

import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.Domain;

/**
 * 远程调用请求：服务名、方法名、参数及其类型，发起调用的监控域和资源。参数为null表示无参数方法
 */
public class RequestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String methodName;
	/**
	 * Arguments in declared order; they must line up one to one with parametertypes.
	 */
	private Object[] parameter;
	/**
	 * Looked up with getMethod, so these must be the exact declared parameter classes, such as
	 * int.class rather than Integer.class for an int parameter.
	 */
	private Class<?>[] parametertypes;
	private Domain domain;
	private ServiceResource resource;
	/**
	 * Honoured only by a MonitorServlet built for node-to-node calls; anywhere else it is reset to
	 * false.
	 */
	private boolean server2Server = false;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Object[] getParameter() {
		return parameter;
	}

	public void setParameter(Object[] parameter) {
		this.parameter = parameter;
	}

	public Class<?>[] getParametertypes() {
		return parametertypes;
	}

	public void setParametertypes(Class<?>[] parametertypes) {
		this.parametertypes = parametertypes;
	}

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	public ServiceResource getResource() {
		return resource;
	}

	public void setResource(ServiceResource resource) {
		this.resource = resource;
	}

	/** 监控节点之间的调用 */
	public boolean isServer2Server() {
		return server2Server;
	}

	public void setServer2Server(boolean server2Server) {
		this.server2Server = server2Server;
	}
}
