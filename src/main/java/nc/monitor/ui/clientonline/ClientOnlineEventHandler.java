/*
 * Handles events for the client real-time monitor: it places a ClientMonitorPanel wired back to
 * itself into the workspace and shows each reply in the foot text tab. It can also run a cache
 * analysis through a separate panel whose handler keeps the reply instead of displaying it.
 */
package nc.monitor.ui.clientonline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import javax.swing.JTextField;

import nc.monitor.pub.Toolkit;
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

		// The panel reports replies back to this handler's updateMsg.
		graphPanel = new ClientMonitorPanel(this);
		StatContext.getInstance().getWorkPane().insertPanel(graphPanel, "客户端实时监控",true);
		StatContext.getInstance().getWorkPane().getFootTabbedPane().insertText("","监控结果",false,controller == null ? null : controller.getIcon());
		StatContext.getInstance().getWorkPane().getSplit().setDividerLocation(100);
		
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setHelpMsg(title);
		// Falls back to a new ClientOnLineController when no controller is given.
		stat.setController(controller == null ? new ClientOnLineController() : controller);
		StatContext.getInstance().refreshStat(stat);
	}
		
	/**
	 * 分析缓存快照：按客户端实时监控的连接取客户端的缓存列表（前两行为标题，其后每项一行，以tab分隔），
	 * 在文本页签显示项数、总大小（标题中size一列）和按大小从大到小的各项
	 */
	public void analyzeCache() {
		JTextField host = new JTextField("127.0.0.1"), port = new JTextField("8231");
		if (!showForm("分析缓存快照", new String[] { "客户端地址：", "端口：" }, new JTextField[] { host, port }))
			return;
		// A one-element array lets the anonymous handler hand the reply back to this method.
		String[] list = new String[1];
		ClientMonitorPanel panel = new ClientMonitorPanel(new ClientOnlineEventHandler() {
			public void updateMsg(String msg) {
				list[0] = msg;
			}
		});
		if (!panel.connect(host.getText(), port.getText(), "缓存"))
			return;
		// connect already ran a thread summary that landed in list[0]; clearing it keeps only the
		// cache reply, and null afterwards means cmd failed.
		list[0] = null;
		panel.cmd("缓存");
		if (list[0] == null)
			return;
		String[] lines = list[0].split("\n");
		// For example, header "name\tsize" gives col 1, so item "a\t2048" sizes 2048; lines
		// missing that column count as 0.
		int col = lines.length > 1 ? Arrays.asList(lines[1].split("\t")).indexOf("size") : -1;
		ToDoubleFunction<String> size = s -> col < 0 || s.split("\t").length <= col ? 0
				: Toolkit.getdouble(s.split("\t")[col]);
		// Math.min keeps subList valid when the reply has fewer than two lines.
		List<String> items = new ArrayList<String>(Arrays.asList(lines).subList(Math.min(2, lines.length), lines.length));
		items.sort(Comparator.comparingDouble(size).reversed());
		// The total is truncated, so sizes 1.5 and 2.7 give 4.
		String text = "缓存项数：" + items.size() + "\n总大小：" + (long) items.stream().mapToDouble(size).sum()
				+ "\n\n" + (lines.length > 1 ? lines[1] : "") + "\n" + String.join("\n", items);
		StatContext.getInstance().getWorkPane().insertText(text, StatContext.getInstance().getTitle("缓存快照分析"),
				false, null);
	}

		public void updateMsg(String msg){
			// Caret position 0 scrolls the newly written text back to its top.
			StatContext.getInstance().getWorkPane().getFootTabbedPane().updateTextCurIdx(msg);
			StatContext.getInstance().getWorkPane().getFootTabbedPane().getEditor().getJTextArea().setCaretPosition(0);
		}
}
