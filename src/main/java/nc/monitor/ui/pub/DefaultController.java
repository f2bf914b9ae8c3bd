/*
 * Default IClientController that supplies the monitor toolbar buttons and a DefaultEventHandler. A
 * static initializer builds the shared ButtonObject tree once, at class load. It reads ClientEnv
 * at that moment, so the debug flag then decides whether "文件下载" is included. getButtons chooses
 * among these shared buttons on each call, using ClientEnv's patch and dev flags.
 */
package nc.monitor.ui.pub;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.ui.pub.ButtonObject;

/**
 * 默认UI配置和事件处理。 约定：一定要在静态方法里初始化所有监控控件
 */

public class DefaultController implements IClientController {

	/**
	 * Static and shared by every instance, so child buttons added anywhere are seen by all of
	 * them.
	 */
	public static ButtonObject BOCONFIG, BOEXIT,BOREFRESH,BOTOOL;
	
	static {
		BOCONFIG = new ButtonObject("配置", "配置", "config");
		BOEXIT = new ButtonObject("退出", "退出", "exit");
		   
		BOCONFIG.addChildButton(new ButtonObject("增加监控域", "增加监控域", "add"));
		BOCONFIG.addChildButton(new ButtonObject("删除配置", "删除配置", "del"));
		BOCONFIG.addChildButton(new ButtonObject("刷新配置", "刷新配置", "refresh"));

		BOREFRESH = new ButtonObject("刷新", "刷新", "refresh");
		
		BOTOOL = new ButtonObject("工具", "工具", "tool");
		BOTOOL.addChildButton(new ButtonObject("日志数据库","日志数据库", "日志数据库"));
		BOTOOL.addChildButton(new ButtonObject("历史性能图表", "历史性能图表", "历史性能图表"));
		BOTOOL.addChildButton(new ButtonObject("在线用户图表", "在线用户图表", "在线用户图表"));
		BOTOOL.addChildButton(new ButtonObject("客户端实时监控", "客户端实时监控", "客户端实时监控"));
		BOTOOL.addChildButton(new ButtonObject("文件查找", "文件查找", "文件查找"));
		BOTOOL.addChildButton(new ButtonObject("分析缓存快照", "分析缓存快照", "分析缓存快照"));
		// Evaluated only once, when the class is initialized.
		if (ClientEnv.getInstance().isDebug()) {
			BOTOOL.addChildButton(new ButtonObject("文件下载", "文件下载", "文件下载"));
		}
		BOTOOL.addChildButton(new ButtonObject("OVERVIEW", "OVERVIEW", "OVERVIEW"));
		
	}
	

	public ButtonObject[] getButtons() {
		// The patch flag wins over dev: with both true, the result is {BOCONFIG, BOEXIT}.
		if (ClientEnv.getInstance().isPatchVersion()) {
			return new ButtonObject[] { BOCONFIG, BOEXIT };
		}
		if (ClientEnv.getInstance().isDev()) {
			return new ButtonObject[] { BOTOOL, BOEXIT };
			} else {
			   return new ButtonObject[] { BOCONFIG, BOTOOL, BOEXIT };
		}
		
	}

	/**
	 * 获得模块事件响应类
	 * 
	 * @return 默认事件响应类
	 */
	public DefaultEventHandler getEventHandler() {
		// A new handler is created on each call.
		return new DefaultEventHandler();
	}
	
	/**
	 * 封装ButtonObject里面addChildButton
	 */
	public static void addChildButton(ButtonObject b1,ButtonObject[] bs) {
		if (bs == null || b1 == null) {
			return ;
		}
		for (int i = 0; i < bs.length; i++) {
			b1.addChildButton(bs[i]);
		}
	}
	
	public ButtonObject getBtn(String name) {
		// The name is used for all three constructor arguments.
		return new ButtonObject(name, name, name);
	}
	
	public ButtonObject[] getBtns(String[] names) {
		// Returns a zero-length array, never null, when Toolkit.isEmpty reports no names.
		if (Toolkit.isEmpty(names)) {
			return new ButtonObject[0];
		}
		ButtonObject[] btns = new ButtonObject[names.length];
		for (int i = 0; i < btns.length; i++) {
			btns[i] = getBtn(names[i]);
		}
		return btns;
	}


	public Icon getIcon() {
		// Null makes DefTreeCellRender show the default leaf icon.
		return null;
	}

}
