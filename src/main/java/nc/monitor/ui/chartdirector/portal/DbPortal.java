/*
 * Charts active database sessions as one line chart per data source. getPortal queries the server
 * list once and creates a chart for each data-source name, binding it to the model that getModel
 * keeps under that name. doRefresh then re-queries and feeds each row's ACTIVE_SESSION value into
 * the same keyed models, so refreshed points show up in the charts built earlier. Every remote
 * call goes through a fresh ClientStub aimed at the domain of whichever stat is current at call
 * time.
 */
package nc.monitor.ui.chartdirector.portal;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.process.ClientStub;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

public class DbPortal extends AbstractPortal {
	private ChartViewerPanel dbViewPanel;
	/**
	 * Chart models keyed by data-source name, shared by getPortal and updateModel; a name first
	 * seen during a refresh gets a model here but no chart.
	 */
	private Map<String, ChartViewerModel> models = new HashMap<String, ChartViewerModel>();

	private static final String ACTIVE_SESSION = "DBActiveSessions";
	private static final String DATASOURCE_NAME = "数据源";

	@Override
	public JComponent getPortal() {
		// When the first query fails or returns null, the panel stays null, null is returned, and
		// the next call queries again.
		if (dbViewPanel == null) {
			HashVO[] vos = getDbinfo();
			if (vos != null) {
				dbViewPanel = new ChartViewerPanel();
				for (int i = 0; i < vos.length; i++) {
					String dbsourcename = vos[i].getStringValue(DATASOURCE_NAME);

					LineChartViewer linechart = new LineChartViewer(ChartType.LINE_CHART, dbsourcename, 30.0);
					linechart.setGridColor(0xff000000);
					linechart.setLineWidth(3);
					linechart.setScatterSize(2);
					linechart.setScatter(true);
					linechart.setModel(getModel(dbsourcename));

					dbViewPanel.addChartViewer(dbsourcename, linechart);
				}
			}
		}
		return dbViewPanel;
	}

	public ChartViewerModel getModel(String title) {
		// Lazily creates one model per title; a repeated title reuses the existing model.
		if (!models.containsKey(title)) {
			Map<String, Integer> colors = new HashMap<String, Integer>();
			colors.put(ACTIVE_SESSION, 0xfa9a);

			ChartViewerModel model = new ChartViewerModel(colors);
			model.setTitle(title);
			model.setMaxCount(100);

			models.put(title, model);
		}

		return models.get(title);
	}

	@Override
	public void doRefresh() {
		if (!this.canRun)
			return;
		HashVO[] vos = null;
		// Up to five attempts with a one-second pause after each of the first four failures; the
		// fifth failure goes to handleException and skips the update.
		for (int i = 0; i < 5; i++)
			try {
				vos = getClient().getDBServer();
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
		if (!Toolkit.isEmpty(vos))
			updateModel(vos, new String[] { ACTIVE_SESSION });
	}

	public void updateModel(HashVO[] vos, String[] valueFlds) {
		if (Toolkit.isEmpty(vos))
			return;

		for (int i = 0; i < vos.length; i++) {
			Map<String, Double> points = new HashMap<String, Double>();
			for (int j = 0; j < valueFlds.length; j++) {
				// Each field's text is parsed with Toolkit.getdouble, e.g. a row whose
				// ACTIVE_SESSION is "12" yields the point {ACTIVE_SESSION: 12.0}.
				points.put(valueFlds[j], Toolkit.getdouble(vos[i]
						.getStringValue(valueFlds[j])));
			}
			String dbsourcename = vos[i].getStringValue(DATASOURCE_NAME);
			getModel(dbsourcename).addPoints(points);
		}
	}

	private HashVO[] getDbinfo() {
		HashVO[] vos = null;

		try {
			// A failure is only printed, so the caller sees null.
			vos = getClient().getDBServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vos;
	}

	public ClientStub getClient() {
		ClientStub client = new ClientStub();
		client.setUrl(getDomain().getRequestURL());
		client.setDomain(getDomain().getName());
		return client;
	}

	public Domain getDomain() {
		return ResourceManager.getInstance().getDomain(
				StatContext.getInstance().getCurStat().getDomain());
	}

}
