/*
 * Describes a module: its toolbar buttons, the handler for their clicks and its tab icon.
 */
package nc.monitor.ui.pub;

import javax.swing.Icon;

import nc.ui.pub.ButtonObject;

/**
 * 模块控制：工具栏按钮、事件响应类和图标
 */
public interface IClientController {
	ButtonObject[] getButtons();

	DefaultEventHandler getEventHandler();

	Icon getIcon();
}
