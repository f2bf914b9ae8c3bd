/*
 * Sets up the BPR monitoring view: its toolbar buttons, popup entries and icon, plus one lazily
 * created BPRCentralEventHandler reused for all events.
 */
package nc.bpr.ui;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

public class BPRCentralController extends DefaultController{
	private BPRCentralEventHandler eventHandler = null;
	
	@Override
	public ButtonObject[] getButtons() {
		// The labels passed to getBtn are the exact strings btnClick in BPRCentralEventHandler
		// compares against, so renaming one breaks its action.
		return new ButtonObject[]{BOCONFIG,BOTOOL,
				getBtn("生成报告"),
				getBtn("打开报告"),
				getBtn("下载报告"), 
				getBtn("调度配置"),
				BOREFRESH,BOEXIT} ;
	}

	@Override
	public DefaultEventHandler getEventHandler() {
		if(eventHandler == null)
			eventHandler = new BPRCentralEventHandler();
		return eventHandler;
	}

	
	@Override
	public Icon getIcon() {
		return Toolkit.getIcon("image/mem.png");
	}

	public String[] getPopFunctions(){
		return new String[]{"打开报告","下载报告"};
	}
}
