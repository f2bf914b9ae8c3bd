/*
 * Supplies the toolbar and event handler for the performance-test view, with a button named for
 * the network test that PerfTestEventHandler matches by that name.
 */
package nc.perf.test.ui;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

public class PerfTestController extends DefaultController {
	private PerfTestEventHandler eventHandler = null;
	
	@Override
	public ButtonObject[] getButtons() {
		return new ButtonObject[]{BOCONFIG,BOTOOL,getBtn("网络测试"),BOREFRESH,BOEXIT};
	}

	@Override
	public DefaultEventHandler getEventHandler() {
		// The handler is created on first request and then reused, so its cached dialog and table
		// model persist between clicks.
		if(eventHandler == null){
			eventHandler = new PerfTestEventHandler();
		}
		return eventHandler;
	}

	@Override
	public Icon getIcon() {
		return Toolkit.getIcon("image/mem.png");
	}

}
