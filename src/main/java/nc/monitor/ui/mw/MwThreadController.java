/*
 * Supplies the thread-monitor page's toolbar buttons, popup function names, icon and a single
 * shared event handler, with the toolbar chosen by the current stat's command.
 */
package nc.monitor.ui.mw;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonObject;

public class MwThreadController extends nc.monitor.ui.pub.DefaultController {
	private MwThreadEventHandler eventHandler = null;
    

	/**
	 * When the current stat's command is "showncjvm", only config, refresh and exit are returned.
	 * Otherwise a "监控设置" button gets six debug-toggle children, followed by the lookup and thread
	 * buttons.
	 */
	public nc.ui.pub.ButtonObject[] getButtons() {
		String cmd = StatContext.getInstance().getCurStat().getCommand();
		if(cmd!=null && cmd.equals("showncjvm")){
			return new ButtonObject[]{
	                 BOCONFIG
	                ,BOREFRESH
	                ,BOEXIT};
		}
		
		ButtonObject boview = getBtn("监控设置");
	    addChildButton(boview
	                		, getBtns(new String[]{"全局调试开"
	                		               ,"全局调试关"
	                		               ,"选择调试用户"
	                		               ,"取消用户调试"
	                		                   ,"服务线程调试开"
	                		                ,"服务线程调试关"}));
		return new ButtonObject[]{
				 BOCONFIG
				 ,BOTOOL
				 ,boview
				 ,getBtn("汇总显示")
                ,getBtn("显示过虑")
                ,getBtn("联查数据库")
                ,getBtn("联查操作员")
                ,getBtn("垃圾线程")
                ,BOREFRESH
                ,BOEXIT};
	}

	public nc.monitor.ui.pub.DefaultEventHandler getEventHandler() {
		// Created on first call and reused afterwards, so every caller shares one
		// MwThreadEventHandler.
		if(eventHandler==null)
			eventHandler= new MwThreadEventHandler();
		return eventHandler;
	}


	public String[] getPopFunctions() {

		// Function names for the popup menu; 联查数据库 and 联查操作员 also appear as toolbar buttons.
		return new String[]{"联查数据库","联查操作员","kill","单个线程","联查业务"};
	}

	@Override
	public Icon getIcon() {
		return Toolkit.getIcon("image/thread.png");
	}
}
