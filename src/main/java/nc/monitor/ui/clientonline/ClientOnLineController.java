/*
 * Controller for the client real-time monitoring tool: it lazily creates its single
 * ClientOnlineEventHandler on first request and supplies the client icon.
 */
package nc.monitor.ui.clientonline;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;

/**
 * 客户端实时监控（工具菜单）的控制器
 */
public class ClientOnLineController extends DefaultController {
	private ClientOnlineEventHandler eventHandler = null;

	public DefaultEventHandler getEventHandler() {
		if (eventHandler == null)
			eventHandler = new ClientOnlineEventHandler();
		return eventHandler;
	}

	public Icon getIcon() {
		return Toolkit.getIcon("image/client.png");
	}
}
