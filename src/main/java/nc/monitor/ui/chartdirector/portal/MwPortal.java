/*
 * Shows middleware server state in a HostPanel. getPortal builds the panel from one processmonitor
 * query. doRefresh re-runs the query with retries and pushes the result into the same panel.
 * Master servers get "(P)" appended to their names on each query.
 */
package nc.monitor.ui.chartdirector.portal;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import nc.monitor.pub.Toolkit;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.HostPanel;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

public class MwPortal extends AbstractPortal {
	HostPanel mwPanel;

	@Override
	public JComponent getPortal() {
		if (mwPanel == null) {
			MwServerInfo[] mwinfo = getMwInfo();
			if (mwinfo != null)
				mwPanel = new HostPanel(mwinfo, 1.0d);
		}

		// Each call wraps the panel in a new scroll pane; if the first query returned null, the
		// panel is still null and the next call queries again.
		return new JScrollPane(mwPanel);
	}

	@Override
	public void doRefresh() {

		// Without a panel (the first query gave nothing) there is nothing to update.
		if (!this.canRun || mwPanel == null)
			return;
		MwServerInfo[] vosMw = null;
		// Five attempts at most, with one-second pauses between failures; the last failure goes to
		// handleException.
		for (int i = 0; i < 5; i++)
			try {
				vosMw = getMwInfo();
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

		mwPanel.updateData(vosMw);

	}

	private MwServerInfo[] getMwInfo() {
		MwServerInfo[] vosMw = null;
		{
			String method = "queryServerInfo";
			Class<?>[] paramTypes = {};
			Object[] params = {};
			String service = "processmonitor";
			vosMw = (MwServerInfo[]) callRemoteMethod(method, paramTypes,
					params, service);
		}

		if (!Toolkit.isEmpty(vosMw))
			for (int i = 0; i < vosMw.length; i++)
				if (vosMw[i].isMaster())
					vosMw[i].setServerName(vosMw[i].getServerName() + "(P)");

		return vosMw;
	}

	private Object callRemoteMethod(String method, Class<?>[] paramTypes,
			Object[] params, String service) {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain());
		request.setServiceName(service);
		request.setMethodName(method);
		request.setParameter(params);
		request.setParametertypes(paramTypes);
		return URLCommuniatcor.remoteCall(request, getDomain().getRequestURL());
	}

	public Domain getDomain() {
		return ResourceManager.getInstance().getDomain(
				StatContext.getInstance().getCurStat().getDomain());
	}
}
