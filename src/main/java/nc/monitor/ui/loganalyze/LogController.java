/*
 * Controller for the log extraction module: it lists one button per log kind plus clear. It
 * returns a single static LogEventhandler shared by every controller instance, so extraction state
 * outlives any one controller.
 */
package nc.monitor.ui.loganalyze;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 日志抽取模块：各种日志的抽取按钮和清空
 */
public class LogController extends DefaultController {
	private static LogEventhandler eventHandler = new LogEventhandler();

	public ButtonObject[] getButtons() {
		return new ButtonObject[] { BOCONFIG, BOTOOL, getBtn("NCLOG"), getBtn("CPU"), getBtn("MEMORY"),
				getBtn("JVM"), getBtn("ONLINEUSER"), getBtn("CLIENT"), getBtn("清空"), BOEXIT };
	}

	public DefaultEventHandler getEventHandler() {
		return eventHandler;
	}

	public Icon getIcon() {
		return Toolkit.getIcon("image/log.png");
	}
}
