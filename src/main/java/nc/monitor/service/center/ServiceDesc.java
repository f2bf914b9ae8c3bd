/*
 * Built from one service record of the service list; name, server, controller and group may come
 * from attributes or child elements of that record, and any that are missing stay null.
 */
package nc.monitor.service.center;

import java.io.Serializable;

import nc.monitor.pub.HashVO;

/**
 * 服务描述：服务名、服务端实现类、客户端控制类、在客户端树上所属的分组
 */
public class ServiceDesc implements Serializable {
	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String serverClass;
	private String controller;
	private String group;

	public ServiceDesc(HashVO vo) {
		serviceName = vo.getStringValue("name");
		// Must name an IServer class with a no-argument constructor, since ServiceHolder creates
		// it by reflection.
		serverClass = vo.getStringValue("server");
		controller = vo.getStringValue("controller");
		group = vo.getStringValue("group");
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServerClass() {
		return serverClass;
	}

	public String getController() {
		return controller;
	}

	public String getGroup() {
		return group;
	}
}
