/*
 * Supplies the patch module's toolbar buttons, icon and popup entries to the shared controller
 * framework. Their events all go to one PatchManagerEventHandler held by this controller.
 */
package nc.patchmanager.ui;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 补丁管理模块的按钮、右键菜单和事件响应
 */
public class PatchManagerController extends DefaultController {
	private PatchManagerEventHandler eventHandler = new PatchManagerEventHandler();

	@Override
	public ButtonObject[] getButtons() {
		// Array order is toolbar order; the shared config, tool, refresh and exit buttons frame
		// the module's own buttons.
		return new ButtonObject[] { BOCONFIG, BOTOOL, getBtn("补丁上传"), getBtn("补丁下载"),
				getBtn("补丁删除"), getBtn("档案查询"), getBtn("补丁应用"), getBtn("补丁回滚"),
				getBtn("操作日志"), getBtn("部署"), getBtn("生成ncloginjar"), getBtn("服务器代码版本比较"),
				getBtn("重启NC服务器"), BOREFRESH, BOEXIT };
	}

	@Override
	public DefaultEventHandler getEventHandler() {
		return eventHandler;
	}

	@Override
	public Icon getIcon() {
		return Toolkit.getIcon("image/patch.png");
	}

	/**
	 * These are the same strings as four of the button names above.
	 */
	public String[] getPopFunctions() {
		return new String[] { "补丁下载", "补丁删除", "补丁应用", "补丁回滚" };
	}
}
