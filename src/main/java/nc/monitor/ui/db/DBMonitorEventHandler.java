/*
 * Opens a work tab per data source whose editor holds SQL and whose foot pane shows results, and
 * registers a Stat describing that tab. It sends SQL to the remote dbmonitor service's exec method
 * on demand. process must run before doRefresh, because it sets the domain, resource, editor and
 * result pane that doRefresh reads. Both the execute button and a non-empty sql passed to process
 * lead to doRefresh.
 */
package nc.monitor.ui.db;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.ui.pub.ButtonEvent;

/**
 * 数据库监控：一个数据源的页签，上方为SQL，下方为执行结果
 */
public class DBMonitorEventHandler extends DefaultEventHandler {
	private String domain = null;
	private ServiceResource resource = null;
	private JTextArea sqlArea = null;
	private WorkTabbedPane footPane = null;

	public void setServiceResource(String domain, ServiceResource resource,
			IClientController controller) {
		process(domain, resource, controller, null);
	}

	/**
	 * 打开数据源的页签并执行sql；sql为空时页签等待输入
	 */
	public void process(String domain, ServiceResource resource, IClientController controller,
			String sql) {
		this.domain = domain;
		this.resource = resource;
		String title = StatContext.getInstance().getTitle(
				domain + "-" + resource.getDisplayName() + "-数据库监控");
		WorkTabbedPane workPane = StatContext.getInstance().getWorkPane();
		// Creates the tab with the given text, which may be null; the editor is then made editable
		// so the user can type SQL.
		workPane.insertText(sql, title, true, controller.getIcon());
		sqlArea = workPane.getEditor().getJTextArea();
		sqlArea.setEditable(true);
		footPane = workPane.getFootTabbedPane();
		// Starts an empty result tab that doRefresh later fills by the same name.
		footPane.insertVOs(null, "执行结果", false, null, null);
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
		if (!Toolkit.isEmpty(sql))
			doRefresh();
	}

	public void buttonClicked(ButtonEvent be) {
		if (be.getButtonObject().getName().equals("执行"))
			doRefresh();
	}

	/**
	 * 执行选中的SQL，没有选中时执行全部
	 */
	public void doRefresh() {
		// Selected text wins, so one statement from a longer script can be run; e.g. selecting
		// only the first of two statements runs just that one.
		String sql = Toolkit.isEmpty(sqlArea.getSelectedText()) ? sqlArea.getText() : sqlArea
				.getSelectedText();
		// Blank input makes no remote call.
		if (Toolkit.isEmpty(sql))
			return;
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));
		request.setServiceName("dbmonitor");
		request.setMethodName("exec");
		request.setParameter(new String[] { resource.getDisplayName(), sql });
		request.setParametertypes(new Class[] { String.class, String.class });
		// The reply decides the display: a HashVO array fills the result tab, an Integer is
		// reported as the affected row count, and anything else is shown as its string form.
		Object res = URLCommuniatcor.remoteCall(request, request.getDomain().getRequestURL());
		if (res instanceof HashVO[])
			footPane.updateVosCurIdx((HashVO[]) res, "执行结果");
		else
			JOptionPane.showMessageDialog(mf, res instanceof Integer ? "执行完毕，影响" + res + "行"
					: String.valueOf(res));
	}
}
