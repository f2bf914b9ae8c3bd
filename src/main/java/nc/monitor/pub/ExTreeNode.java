/*
 * Swing tree node that also carries a domain name and an optional resource; the name is the node's
 * user object, so it is what a default renderer shows.
 */
package nc.monitor.pub;

import javax.swing.tree.DefaultMutableTreeNode;

import nc.monitor.service.center.ServiceResource;

/**
 * 监控树的节点：监控域、服务分组或资源叶子，记录所属监控域
 */
public class ExTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	private String domain;

	private ServiceResource resource;

	public ExTreeNode(String name, String domain, ServiceResource resource) {
		super(name);
		this.domain = domain;
		this.resource = resource;
	}

	public String getDomain() {
		return domain;
	}

	public ServiceResource getResource() {
		return resource;
	}
}
