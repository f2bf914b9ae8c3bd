/*
 * Tree renderer that first draws each cell the default way, then gives leaf ExTreeNode nodes that
 * carry a resource the icon of the controller configured for that resource's service. The
 * controller class is loaded and instantiated through the context class loader each time such a
 * cell is rendered. If it cannot be created or returns no icon, the default leaf icon is kept.
 */
package nc.monitor.ui.pub;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import nc.monitor.pub.ExTreeNode;

/**
 * 列表树格子渲染类
 */

public class DefTreeCellRender extends DefaultTreeCellRenderer{
	
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
				hasFocus);
		if (!(value instanceof ExTreeNode)) {
			return this;
		}else{
			ExTreeNode node = (ExTreeNode) value;
			// Non-leaf nodes and leaves without a resource keep the default rendering.
			if (leaf&&node.getResource()!=null) {
				String servicename = node.getResource().getServiceName();
				Icon icon = null;
				String implementclass = ResourceManager.getInstance().getResourceCfg(servicename).getController();
				if (implementclass == null) {
					// Without a configured controller the leaf keeps the default leaf icon.
					return this;
				}
				try {
					// The class needs a public no-argument constructor and must implement
					// IClientController; any failure is caught below.
					IClientController controller = (IClientController)Thread.currentThread().getContextClassLoader().loadClass(implementclass).newInstance();
					icon = controller.getIcon();
				} catch (Exception e) {
					e.printStackTrace();
					icon = getLeafIcon();
				}
				// Controllers whose getIcon returns null, such as DefaultController, fall back to
				// the default leaf icon.
				if (icon==null) {
					icon = getLeafIcon();
				}
				setIcon(icon);
			}
			return this;
		}
		
	}
	
	

}
