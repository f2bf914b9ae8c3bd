/*
 * Supplies the message screen with its toolbar buttons, its alert icon and one
 * MessageEventHandler. The buttons are sync, filter, delete on server, delete locally and take
 * snapshot, placed between the config/tool buttons and exit. The handler is created on first
 * request and then reused.
 */
package nc.monitor.ui.message;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 消息模块相关的控制器，继承DefaultController
 * 
 */
public class MessageController extends DefaultController
{

	private DefaultEventHandler eventHandler = null;

	public ButtonObject[] getButtons()
	{
		return new ButtonObject[]
		{ BOCONFIG, BOTOOL, getBtn("同步消息"), getBtn("过滤消息"), getBtn("删除服务器端消息"), getBtn("删除本地消息"), getBtn("执行快照"), BOEXIT };
	}

	/**
	 * 获取消息模块的event handler，首次调用时创建
	 */
	public DefaultEventHandler getEventHandler()
	{
		// Created once, so every later call shares the same handler and its state.
		if (eventHandler == null) eventHandler = new MessageEventHandler();
		return eventHandler;
	}

	/**
	 * 返回消息模块的图标
	 */
	public Icon getIcon()
	{
		return Toolkit.getIcon("image/alert.png");
	}
}
