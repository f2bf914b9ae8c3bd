/*
 * Shows the latest messages in a red-text table inside a scroll pane. The pane, table and table
 * model are created lazily in that order, and the model is filled by one remote getLatestMsg query
 * when it is first created. doRefresh repeats the query with retries, replaces the model's rows
 * and redraws the table.
 */
package nc.monitor.ui.chartdirector.portal;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

public class MsgPortal extends AbstractPortal {
	private JScrollPane msgPanel;
	private HashVOTableModel model;
	private JTable table;

	@Override
	public JComponent getPortal() {
		if (msgPanel == null) {
			msgPanel = new JScrollPane();
			msgPanel.setViewportView(getTable());
		}

		return msgPanel;
	}

	private JTable getTable() {
		if (table == null) {
			table = new JTable();
			table.setForeground(Color.red);
			table.setModel(getModel());
		}
		return table;
	}

	private HashVOTableModel getModel() {
		if (model == null) {
			model = new HashVOTableModel(null);
			try {
				model.setVos(queryMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	@Override
	public void doRefresh() {
		if (!this.canRun)
			return;
		HashVO[] vos = null;
		for (int i = 0; i < 5; i++)
			try {
				// Five attempts at most, with a one-second pause between failures; the last
				// failure goes to handleException and leaves the table unchanged.
				vos = queryMessage();
				break;
			} catch (Exception e) {
				if (i==4){
					handleException(e);
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				};
			}
		// A null query result is passed to setVos as it is.
		getModel().setVos(vos);
		getTable().updateUI();
	}

	private HashVO[] queryMessage() {
		Object oIn = null;
		{
			String method = "getLatestMsg";
			Class<?>[] paramTypes = {};
			Object[] params = {};
			String service = "messageprocessor";
			oIn = callRemoteMethod(method, paramTypes, params, service);
		}
		// A RemoteException that comes back as a return value, rather than thrown, is treated like
		// no data.
		if (oIn instanceof RemoteException)
			return null;
		if (oIn==null)
			return null;

		// reverse the order of the returned messages
		HashVO[] vos = (HashVO[]) oIn;
		// Swaps ends inward in place, e.g. with five messages it swaps 0 with 4 and 1 with 3 and
		// leaves 2 where it is.
		for (int i = 0; i < vos.length / 2; i++) {
			HashVO v = vos[i];
			vos[i] = vos[vos.length - i - 1];
			vos[vos.length - i - 1] = v;
		}

		return vos;
	}

	private Object callRemoteMethod(String method, Class<?>[] paramTypes,
			Object[] params, String service) {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain());
		request.setServiceName(service);
		request.setMethodName(method);
		request.setParameter(params);
		request.setParametertypes(paramTypes);
		// The domain is resolved from the current stat for both the request and its URL.
		return URLCommuniatcor.remoteCall(request, getDomain().getRequestURL());
	}

	public Domain getDomain() {
		return ResourceManager.getInstance().getDomain(
				StatContext.getInstance().getCurStat().getDomain());
	}
}
