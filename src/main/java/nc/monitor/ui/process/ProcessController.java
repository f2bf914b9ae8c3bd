/*
 * Supplies the process-monitor window's toolbar buttons, right-click functions and icon, and holds
 * one shared event handler. The handler's resource decides which toolbar the window gets.
 */
package nc.monitor.ui.process;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.DefaultController;
import nc.ui.pub.ButtonObject;

/**
 * 进程监控控制器
 *
 */
public class ProcessController extends DefaultController {
	/**
	 * Created on first use by getEventHandler and reused after that.
	 */
	private ProcessMonitorEventHandler eventHandler = null;

	/**
	 * 获得按钮
	 */
	public ButtonObject[] getButtons() {
		// A resource whose display name starts with "DB" is treated as a database source. It gets
		// a plain query button instead of the management and monitoring menus.
		boolean isMw = !getEventHandler().getResource().getDisplayName()
				.startsWith("DB");
		ButtonObject bomanager = getBtn("管理");
		addChildButton(bomanager, getBtns(new String[] { "启动", "停止", "重启",
				"定时", "DUMPTHREAD", "DUMPHEAP", "ncsnapshot" }));
		ButtonObject boview = getBtn("监控");
		addChildButton(boview, getBtns(new String[] { "线程监控", "全局线程监控",
				 "连接池详细" }));
		if (isMw) {
			return new ButtonObject[] { BOCONFIG, BOTOOL,
					bomanager,boview,
					getBtn("自动刷新设置"), getBtn("刷新"), BOEXIT };
		} else {
			return new ButtonObject[] { BOCONFIG, BOTOOL, getBtn("查询"),
					getBtn("自动刷新设置"), getBtn("刷新"), BOEXIT };
		}
	}

	/**
	 * 获得事件处理器
	 */
	public ProcessMonitorEventHandler getEventHandler() {
		// Lazy creation keeps a single handler per controller, so the button layout and the
		// handler share the same resource.
		if (eventHandler == null) {
			eventHandler = new ProcessMonitorEventHandler();
		}
		return eventHandler;
	}

	/**
	 * 获得弹出子功能
	 */
	public String[] getPopFunctions(ServiceResource resource) {
		resource.getInstanceName();
		// The same function list is returned whatever resource is passed.
		return new String[] { "启动", "停止", "重启", "定时", "DUMPTHREAD",
				"DUMPHEAP", "线程监控", "全局线程监控","gc", "ncsnapshot", "SQL堆栈设置","连接池详细"};
	}

	/**
	 * 获得窗体图标
	 */
	public Icon getIcon() {
		return Toolkit.getIcon("image/jc.png");
	}
}
