/*
 * Builds the monitoring tree under a fixed root: a node per domain, group nodes beneath it, and a
 * leaf per resource labelled by the resource's toString. Nodes are found by comparing their user
 * object with a name, which is how addDomain replaces a domain and getNode walks domain, group and
 * resource. A double click on a node that carries a resource goes to the main frame's button
 * handler.
 */
package nc.monitor.ui.pub;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;

/**
 * 监控树：监控域 → 服务分组 → 资源。双击资源打开它的模块
 */
public class TreePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private ExTreeNode root = new ExTreeNode("监控域", null, null);

	private DefaultTreeModel model = new DefaultTreeModel(root);

	private JTree tree = new JTree(model);

	public TreePanel() {
		super(new BorderLayout());
		tree.setCellRenderer(new DefTreeCellRender());
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Domain and group nodes carry no resource, so only resource leaves react.
				if (e.getClickCount() == 2 && getSelNode() != null && getSelNode().getResource() != null)
					StatContext.getInstance().getMf().getButtonHandler().doDoubleclickTree(getSelNode());
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public JTree getTree() {
		return tree;
	}

	/**
	 * 监控域的资源按服务分组挂到树上；没有分组的服务不显示
	 */
	public void addDomain(String domain, ServiceResource[] resources) {
		// Removing first lets a reload of the same domain replace its subtree instead of adding a
		// second copy.
		removeDomain(domain);
		ExTreeNode domainNode = new ExTreeNode(domain, domain, null);
		for (ServiceResource r : resources) {
			ServiceDesc desc = r.getServiceDesc();
			// Resources with no description or an empty group are skipped, so a domain with only
			// such resources shows as an empty node.
			if (desc == null || Toolkit.isEmpty(desc.getGroup()))
				continue;
			// Groups are made on first use, so resources of the same group share one node.
			ExTreeNode group = child(domainNode, desc.getGroup());
			if (group == null) {
				group = new ExTreeNode(desc.getGroup(), domain, null);
				domainNode.add(group);
			}
			group.add(new ExTreeNode(r.toString(), domain, r));
		}
		root.add(domainNode);
		// Nodes were changed directly rather than through the model, so the model is reloaded to
		// make the tree redraw.
		model.reload();
		tree.expandPath(new TreePath(domainNode.getPath()));
	}

	public void removeDomain(String domain) {
		ExTreeNode node = child(root, domain);
		if (node != null) {
			root.remove(node);
			model.reload();
		}
	}

	private static ExTreeNode child(ExTreeNode parent, String name) {
		for (Enumeration<TreeNode> e = parent.children(); e.hasMoreElements();) {
			ExTreeNode node = (ExTreeNode) e.nextElement();
			// The first match wins, so among resources with equal labels in a group getNode finds
			// the first.
			if (node.getUserObject().equals(name))
				return node;
		}
		return null;
	}

	public ExTreeNode getNode(String domain, String group, String resourceName) {
		ExTreeNode node = child(root, domain);
		node = node == null ? null : child(node, group);
		return node == null ? null : child(node, resourceName);
	}

	public ExTreeNode getSelNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (ExTreeNode) path.getLastPathComponent();
	}
}
