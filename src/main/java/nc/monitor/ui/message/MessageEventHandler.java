/*
 * Drives the message tab. It pulls alert messages from the domain's service center through the
 * messageprocessor remote service, stores new ones in the local message table, and shows, filters,
 * deletes and snapshots them from there. setServiceResource must run first, because it records the
 * domain, resource and tab title that every other method uses. All database access goes through
 * getLogDB, which creates the message table on first use. All displayed lists come from show,
 * which always restricts rows to the current domain.
 */
package nc.monitor.ui.message;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.ExceptionHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonEvent;

/**
 * 消息模块：服务端的告警消息同步到本地日志数据库的消息表，在本地过滤、删除，按消息的资源做快照
 */
public class MessageEventHandler extends DefaultEventHandler {
	private ServiceResource resource;
	private String domain;
	private String title;

	@Override
	public void setServiceResource(String domain, ServiceResource resource, IClientController controller) {
		this.domain = domain;
		this.resource = resource;
		// This title is both the tab's name and the key later used to find its table in show and
		// snapshot.
		title = StatContext.getInstance().getTitle("消息");
		// The tab opens empty and is filled by the show call at the end of this method.
		StatContext.getInstance().getWorkPane().insertVOs(null, title, false, null, controller.getIcon());
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
		show("");
	}

	@Override
	public void buttonClicked(ButtonEvent be) {
		String name = be.getButtonObject().getName();
		try {
			// Any failure in a branch, including a RemoteException rethrown by call, ends in a
			// single error dialog.
			if (name.equals("同步消息"))
				syncMsg();
			else if (name.equals("过滤消息"))
				filtrateMsg();
			else if (name.equals("删除服务器端消息"))
				JOptionPane.showMessageDialog(mf, "删除了" + call("deleteAllMsg") + "条服务器端消息");
			else if (name.equals("删除本地消息")) {
				// Only this domain's rows are deleted; messages synced for other domains stay.
				getLogDB().execute("delete from message where domain=?", domain);
				show("");
			} else if (name.equals("执行快照"))
				snapshot();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * 取服务端的消息，本地还没有的存入消息表
	 */
	private void syncMsg() throws Exception {
		// A message counts as already stored when domain, ts, resource and msg all match, so a
		// second sync inserts nothing new. service and snapshot are not compared.
		for (HashVO vo : (HashVO[]) call("getAllMsg")) {
			String ts = vo.getStringValue("ts"), res = vo.getStringValue("resource"), msg = vo.getStringValue("msg");
			// The positional insert relies on the column order of getMessageDDL: ts, service,
			// resource, msg, snapshot, domain.
			if (getLogDB().execute("select ts from message where domain=? and ts=? and resource=? and msg=?",
					domain, ts, res, msg).length == 0)
				getLogDB().execute("insert into message values (?,?,?,?,?,?)", ts,
						vo.getStringValue("service"), res, msg, vo.getStringValue("snapshot"), domain);
		}
		show("");
	}

	private void filtrateMsg() {
		FiltrateMsgDlg dlg = new FiltrateMsgDlg(mf);
		dlg.setTitle("过滤消息");
		dlg.setModal(true);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.isOk())
			return;
		// Parameters are collected in the same order as the placeholders appended to where. show
		// then prepends the domain, so a type filter binds domain, begin, end, service.
		List<Object> params = new ArrayList<Object>();
		params.add(dlg.getBeginTime().trim());
		params.add(dlg.getEndTime().trim());
		String where = " and ts between ? and ?";
		if (!dlg.getMsgType().equals("all")) {
			where += " and service=?";
			params.add(dlg.getMsgType());
		}
		// The snapshot condition is appended as text from the dialog, not as a placeholder, so
		// nothing is added to params for it.
		if (dlg.getSnapshot() != null)
			where += " and snapshot " + dlg.getSnapshot();
		show(where, params.toArray());
	}

	private void snapshot() throws Exception {
		JTable table = StatContext.getInstance().getWorkPane().getTable(title).getJTable();
		// getSelectedRow returns -1 when no row is selected.
		if (table.getSelectedRow() < 0) {
			JOptionPane.showMessageDialog(mf, "请选择一行！");
			return;
		}
		HashVO vo = ((HashVOTableModel) table.getModel()).getVoByrow(table.getSelectedRow());
		// The snapshot is requested for the row's service and resource. The reply is shown via
		// String.valueOf, so a null reply appears as the text null.
		Object text = call("snapshot", new Class[] { String.class, String.class },
				vo.getStringValue("service"), vo.getStringValue("resource"));
		getShowDetailFrame().setText(String.valueOf(text));
		getShowDetailFrame().setVisible(true);
	}

	/**
	 * 在页签中显示本监控域的本地消息，where为附加的条件
	 */
	private void show(String where, Object... params) {
		// The domain always fills the first placeholder and caller parameters shift by one:
		// show(where, a, b) binds domain, a, b.
		Object[] all = new Object[params.length + 1];
		all[0] = domain;
		System.arraycopy(params, 0, all, 1, params.length);
		try {
			// Errors are reported here rather than thrown, so callers carry on after a failed
			// refresh.
			StatContext.getInstance().getWorkPane().updateVosCurIdx(getLogDB().execute(
					"select ts, service, resource, msg, snapshot from message where domain=?" + where
							+ " order by ts", all), title);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * 本地日志数据库，没有消息表时先建表
	 */
	private LogDB getLogDB() throws Exception {
		LogDB db = LogDB.getLogDB();
		// This check runs on every access, costing one information_schema query each time.
		if (db.queryVOBySql(LogDBCfg.getInstance().getTableExistSql("message")).length == 0)
			db.exec(LogDBCfg.getInstance().getMessageDDL());
		return db;
	}

	private Object call(String method) throws Exception {
		// The remote method is called with null parameter types and an empty parameter array.
		return call(method, null);
	}

	private Object call(String method, Class<?>[] types, Object... params) throws Exception {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));
		request.setServiceName("messageprocessor");
		request.setMethodName(method);
		request.setParametertypes(types);
		request.setParameter(params);
		request.setResource(resource);
		// The service center reports failures as a returned RemoteException. It is thrown here so
		// it reaches buttonClicked's error dialog.
		Object res = URLCommuniatcor.remoteCall(request, getDomain(domain).getRequestURL());
		if (res instanceof RemoteException)
			throw (RemoteException) res;
		return res;
	}
}
