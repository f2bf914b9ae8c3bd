/*
 * Shows a line chart of total throughput and adds one data point to it on each refresh. getPortal
 * builds the panel once and binds the chart to the model from getDefaultModel. doRefresh asks the
 * processmonitor service for server info, trying up to five times, and sums the throughput of the
 * servers that are not master. It then appends that sum to the same model, so the chart updates.
 * Each remote call is sent to the domain of the current stat, resolved anew through getDomain.
 */
package nc.monitor.ui.chartdirector.portal;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import nc.monitor.pub.Toolkit;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.chartdirector.MonitorColor;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

/**
 * 总吞吐量面板
 *
 */
public class ThroughputPortal extends AbstractPortal {
	/**
	 * Created on the first getPortal call; every later call returns this same panel.
	 */
	JPanel throughputPnl;
	ChartViewerModel model;
	private int throughput_color = MonitorColor.COLORS[0];
	
	private static final String THROUGH_PUT = "总吞吐量";
	
	/**
	 * The chart is bound to the model from getDefaultModel, which doRefresh also writes to, so
	 * refreshed points appear without touching the panel again.
	 */
	public JComponent getPortal() {
		if (throughputPnl == null) {
			throughputPnl = new JPanel();
			ChartViewerPanel throughputViewPanel = new ChartViewerPanel(true);
			String identifier = THROUGH_PUT;
			ChartViewerModel model = getDefaultModel();
			LineChartViewer throughputChart = new LineChartViewer(ChartType.LINE_CHART, identifier, 0.0, new String[]{THROUGH_PUT});
			throughputChart.setGridColor(0xFF000000);
			throughputChart.setLineWidth(3);
			throughputChart.setScatterSize(2);
			throughputChart.setScatter(true);
			throughputChart.setModel(model);
			throughputViewPanel.addChartViewer(identifier, throughputChart);
			
			throughputPnl.setLayout(new BorderLayout());
			throughputPnl.add(throughputViewPanel);
		}
		return throughputPnl;
	}

	public void doRefresh() {
		// canRun comes from AbstractPortal; when it is false no remote call is made and no point
		// is added.
		if(!canRun){
			return;
		}
		MwServerInfo[] vosMw = null;
		// 最多重试5次，每次间隔1秒
		for(int i=0;i<5;i++){
			try{
				String method = "queryServerInfo";
				Class<?>[] paramTypes = new Class<?>[ ] { };
				Object[] params = new Object[] { };
				String service = "processmonitor";
				vosMw = (MwServerInfo[]) callRemoteMethod(method, paramTypes, params, service);
				break;
			}catch(Exception e){
				if(i==4){
					handleException(e);
					return;
				}
				try{
					Thread.sleep(1000);
				}catch(Exception e1){

				}
			}
		}
		// A null or empty response still adds a point of 0. Example: a master at 10 and two others
		// at 5 and 7 give 12.
		double throughput = 0;
		if(!Toolkit.isEmpty(vosMw)){
			for (int i=0;i<vosMw.length;i++) {
				if(vosMw[i].isMaster()){
					continue;
				}
				throughput+=vosMw[i].getThroughput();
			}
		}
		Map<String, Double> points = new HashMap<String, Double>();
		points.put(THROUGH_PUT, Double.valueOf(throughput));
		getDefaultModel().addPoints(points);
	}

	/**
	 * Created once with a single series colour and a cap of 100 points, then shared by getPortal
	 * and doRefresh.
	 */
	public ChartViewerModel getDefaultModel(){
		if(model== null){
			String title = THROUGH_PUT;
			Map<String, Integer> colors = new HashMap<String, Integer>();
			colors.put(THROUGH_PUT, Integer.valueOf(throughput_color));
			model = new ChartViewerModel(colors);
			model.setTitle(title);
			model.setMaxCount(100);
		}
		return model;

	}


	/**
	 * Packs the service, method and arguments into a RequestInfo for the current domain and posts
	 * it to that domain's request URL.
	 */
	private Object callRemoteMethod(String method, Class<?>[] paramTypes, Object[] params,String service) {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain());
		request.setServiceName(service);

		request.setMethodName(method);
		request.setParameter(params);
		request.setParametertypes(paramTypes);
		return URLCommuniatcor.remoteCall(request, getDomain().getRequestURL());
	}
	/**
	 * Looks up the domain named by StatContext's current stat, so a current stat must be set
	 * before any refresh.
	 */
	public Domain getDomain(){
		return ResourceManager.getInstance().getDomain(StatContext.getInstance().getCurStat().getDomain());
	}
}
