/*
 * Supplies the overview module's toolbar buttons and lazily creates one GlobalViewEventhandlerNew
 * per controller, which setEventhandler can replace.
 */
package nc.monitor.ui.chartdirector.globalview;

import nc.monitor.ui.chartdirector.portal.GlobalViewEventhandlerNew;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 总览（OVERVIEW）的控制器
 */
public class GlobalViewController extends DefaultController {
	private GlobalViewEventhandlerNew eventhandler = null;

	public ButtonObject[] getButtons() {
		// Config, tool and exit are shared buttons; the auto-refresh settings button is looked up
		// by its label through getBtn.
		return new ButtonObject[] { BOCONFIG, BOTOOL, getBtn("自动刷新设置"), BOEXIT };
	}

	public DefaultEventHandler getEventHandler() {
		if (eventhandler == null)
			eventhandler = new GlobalViewEventhandlerNew();
		return eventhandler;
	}

	public void setEventhandler(GlobalViewEventhandlerNew eventhandler) {
		this.eventhandler = eventhandler;
	}
}
