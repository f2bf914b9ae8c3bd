package nc.monitor.ui.clientonline;

import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;

/**
 * 客户端实时监控
 */
public class ClientOnlineEventHandler extends DefaultEventHandler {
	
	@Override
	public void setServiceResource(String domain, ServiceResource resource, IClientController controller) {
		String title = "客户端实时监控";
		title = StatContext.getInstance().getTitle(title);

		// The panel gets this handler so that command replies reach updateMsg.
		graghPanel = new ClientMonitorPanel(this);
		StatContext.getInstance().getWorkPane().insertPanel(graghPanel, "客户端实时监控",true);
		StatContext.getInstance().getWorkPane().getFootTabbedPane().insertText("","监控结果",false,controller == null ? null : controller.getIcon());
		// A 100-pixel divider leaves room for the 91-pixel-high command panel.
		StatContext.getInstance().getWorkPane().getSplit().setDividerLocation(100);
		
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setHelpMsg(title);
		stat.setController(controller == null ? new ClientOnLineController() : controller);
		StatContext.getInstance().refreshStat(stat);
	}
		
		/**
		 * Replaces the text of the current result tab, then moves the caret to 0 so the view
		 * starts at the top.
		 */
		public void updateMsg(String msg){
			StatContext.getInstance().getWorkPane().getFootTabbedPane().updateTextCurIdex(msg);
			StatContext.getInstance().getWorkPane().getFootTabbedPane().getEditor().getJTextArea().setCaretPosition(0);
		}
}
