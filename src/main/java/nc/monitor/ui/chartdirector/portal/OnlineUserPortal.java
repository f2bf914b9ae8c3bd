/*
 * Plots the online-user count over time as a single line chart. getPortal wraps the chart in a
 * panel and binds it to the model from getDefaultModel, which is created once and cached in the
 * field. doRefresh queries clientmonitor, copies each row's usercount under the series name
 * ONLINE_USER and adds the values to that same model.
 */
package nc.monitor.ui.chartdirector.portal;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

public class OnlineUserPortal extends AbstractPortal {
	JPanel onlineUserPnl;
	/**
	 * Shared by the chart built in getPortal and by updateModel, both through getDefaultModel.
	 */
	ChartViewerModel model;

	private static final String ONLINE_USER = "在线用户";

	@Override
	public JComponent getPortal() {
		if (onlineUserPnl == null) {
			onlineUserPnl = new JPanel();

			ChartViewerPanel userViewPanel = new ChartViewerPanel(true);

			String identifier = ONLINE_USER;
			// This local hides the field but holds the same cached model.
			ChartViewerModel model = this.getDefaultModel();
			LineChartViewer userchart = new LineChartViewer(
					ChartType.LINE_CHART, identifier, 0.0,
					new String[] { ONLINE_USER });

			userchart.setGridColor(0xff000000);
			userchart.setLineWidth(3);
			userchart.setScatterSize(2);
			userchart.setScatter(true);
			userchart.setModel(model);

			userViewPanel.addChartViewer(identifier, userchart);
			onlineUserPnl.setLayout(new BorderLayout());
			onlineUserPnl.add(userViewPanel);
		}
		return onlineUserPnl;
	}

	@Override
	public void doRefresh() {
		if (!this.canRun)
			return;
		HashVO[] vos = null;
		// Five attempts at most, pausing one second after each of the first four failures; the
		// fifth goes to handleException and no point is added.
		for (int i = 0; i < 5; i++)
			try {
				vos = getOnlineUsers();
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
		if (Toolkit.isEmpty(vos)) {
			return;
		}
		List<HashVO> newVos = new ArrayList<HashVO>();
		for (HashVO vo : vos) {
			HashVO newVO = new HashVO();
			// Renames usercount to the series key that updateModel reads, e.g. a usercount of "35"
			// becomes the point {ONLINE_USER: 35.0}.
			newVO.setAttributeValue(ONLINE_USER, vo.getStringValue("usercount"));
			newVO.setAttributeValue("ts", vo.getStringValue("ts"));
			newVos.add(newVO);
		}
		this.updateModel(newVos.toArray(new HashVO[0]),
				new String[] { ONLINE_USER });
	}

	public void updateModel(HashVO[] vos, String[] valueFlds) {
		if (Toolkit.isEmpty(vos))
			return;

		for (int i = 0; i < vos.length; i++) {
			Map<String, Double> points = new HashMap<String, Double>();
			for (int j = 0; j < valueFlds.length; j++) {
				points.put(valueFlds[j], Toolkit.getdouble(vos[i]
						.getStringValue(valueFlds[j])));
			}
			this.getDefaultModel().addPoints(points);
		}
	}

	private HashVO[] getOnlineUsers() {
		Object oIn = null;
		// Errors here, Throwables included, are printed and end up as a null reply.
		try {
			String method = "getOnlineUsers";
			Class<?>[] paramTypes = {};
			Object[] params = {};
			String service = "clientmonitor";
			oIn = callRemoteMethod(method, paramTypes, params, service);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		HashVO vo = null;
		// A null reply is replaced by one row holding ONLINE_USER 0 and the current time, so the
		// result is a one-element array either way.
		if (oIn == null) {
			vo = new HashVO();
			vo.setAttributeValue(ONLINE_USER, 0);
			vo.setAttributeValue("ts", Toolkit.getCurTime());
		} else
			vo = (HashVO) oIn;

		return new HashVO[] { vo };
	}

	public ChartViewerModel getDefaultModel() {
		if (model == null) {
			String title = ONLINE_USER;
			Map<String, Integer> colors = new HashMap<String, Integer>();
			colors.put(ONLINE_USER, 0x0000ff);

			model = new ChartViewerModel(colors);
			model.setTitle(title);
			model.setMaxCount(100);
		}
		return model;
	}

	private Object callRemoteMethod(String method, Class<?>[] paramTypes,
			Object[] params, String service) {
		RequestInfo request = new RequestInfo();
		request.setDomain(this.getDomain());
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
