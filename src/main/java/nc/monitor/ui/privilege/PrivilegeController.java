/*
 * Supplies the privilege screen's toolbar, icon and event handler; the "管理员设置" button carries the
 * 增加/删除/修改 children whose names PrivilegeEventHandler dispatches on.
 */
package nc.monitor.ui.privilege;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.ClientEnv;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

public class PrivilegeController extends DefaultController{

	/**
	 * Static, so every controller instance hands out this same handler and its state.
	 */
	private static PrivilegeEventHandler eventHandler = new PrivilegeEventHandler();
	@Override
	public ButtonObject[] getButtons() {
		
		ButtonObject btn = getBtn("管理员设置");
		addChildButton(btn, getBtns(new String[]{"增加","删除","修改"}));
		
		// Patch-version clients get the same bar without BOTOOL.
		if (ClientEnv.getInstance().isPatchVersion()) {
			return new ButtonObject[] { BOCONFIG, btn, BOEXIT };
		}
		return new ButtonObject[] { BOCONFIG, BOTOOL, btn, BOEXIT };
	}


	@Override
	public DefaultEventHandler getEventHandler() {
		return eventHandler;
	}
	@Override
	public Icon getIcon() {
		return Toolkit.getIcon("image/protect.png");
	}

}
