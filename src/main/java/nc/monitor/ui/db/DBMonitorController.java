/*
 * Gives the DefaultController base the database monitor's toolbar buttons, the event handler that
 * handles them, and the monitor's icon.
 */
package nc.monitor.ui.db;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 数据库监控模块：在一个数据源上执行SQL
 */
public class DBMonitorController extends DefaultController {
	private DBMonitorEventHandler eventHandler = null;

	public ButtonObject[] getButtons() {
		return new ButtonObject[] { BOCONFIG, BOTOOL, getBtn("执行"), BOEXIT };
	}

	public DefaultEventHandler getEventHandler() {
		// The handler is built on the first call, and each later call returns that same instance.
		if (eventHandler == null)
			eventHandler = new DBMonitorEventHandler();
		return eventHandler;
	}

	public Icon getIcon() {
		return Toolkit.getIcon("image/db.png");
	}
}
