/*
 * Builds and drives a per-domain overview tab made of portal panels. setServiceResource registers
 * a stat and its tab, then getMfp loads the portals and lays them out in a multi-frame panel. The
 * portals come from the portal config file, or from built-in defaults that are also written to it.
 * The layout comes from the saved frame file or from initMfp's default arrangement. The refresher
 * is handed this handler, and doRefresh passes each refresh on to every loaded portal.
 */
package nc.monitor.ui.chartdirector.portal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.HashVO2XML;
import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.globalview.GlobalViewController;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Refresher;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.monitor.ui.pub.interframe.MultiFramePanel;
import nc.ui.pub.ButtonEvent;

public class GlobalViewEventhandlerNew extends DefaultEventHandler {
	private MultiFramePanel mfp;
	/**
	 * This handler's portals by title, so that each overview tab refreshes its own panels.
	 */
	private Map<String, IMonitorPortal> portals = new HashMap<String, IMonitorPortal>();
	private final static String PORTAL_TITLE_ONLINEUSER = "在线用户统计";
	private final static String PORTAL_TITLE_MWSTATE = "中间件运行状态";
	private final static String PORTAL_TITLE_MESSAGE = "最新消息";
	private final static String PORTAL_TITLE_DBSESSION = "数据库活动会话";
	private final static String PORTAL_TITLE_THROUGHPUT = "集群吞吐量/分钟";

	@Override
	public void setServiceResource(String domain, ServiceResource resource,
			IClientController controller) {
		String title = domain + "-" + "overview";
		title = StatContext.getInstance().getTitle(title);
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		// A supplied controller must be a GlobalViewController, since the next line casts it to
		// one.
		stat.setController(controller == null ? new GlobalViewController()
				: controller);
		((GlobalViewController) stat.getController()).setEventhandler(this);
		StatContext.getInstance().refreshStat(stat);
		// The tab is added before getMfp, so that the portals it builds read this stat's domain.
		WorkTabbedPane pane = StatContext.getInstance().getWorkPane();
		// A placeholder panel creates the tab, and the multi-frame panel then replaces it at that
		// tab's index.
		pane.addTab(title, new JPanel(), stat.getController().getIcon(), stat);
		pane.setComponentAt(pane.indexOfTab(title), getMfp());

		Refresher refresher = new Refresher(this);
		stat.setRefresher(refresher);
		StatContext.getInstance().getCurStat().refreshStat(stat);

		refresher.setInterval(10);
		refresher.setRun(true);
		refresher.start();
	}

	private void loadPortal() {
		File file = new File(IConfigConst.PORTAL_CONFIG_FILE);
		if (!file.exists()) {
			// Row 0 holds the titles and row 1 the portal classes, paired by index.
			String[][] ps = {
					{ PORTAL_TITLE_ONLINEUSER, PORTAL_TITLE_MWSTATE,
							PORTAL_TITLE_DBSESSION, PORTAL_TITLE_MESSAGE,
							PORTAL_TITLE_THROUGHPUT },
					{
							"nc.monitor.ui.chartdirector.portal.OnlineUserPortal",
							"nc.monitor.ui.chartdirector.portal.MwPortal",
							"nc.monitor.ui.chartdirector.portal.DbPortal",
							"nc.monitor.ui.chartdirector.portal.MsgPortal",
							"nc.monitor.ui.chartdirector.portal.ThroughputPortal" } };
			HashVO[] vos = new HashVO[ps[0].length];
			for (int i = 0; i < ps[0].length; i++) {
				HashVO vo = new HashVO();
				vo.setAttributeValue("title", ps[0][i]);
				vo.setAttributeValue("portlet", ps[1][i]);
				vos[i] = vo;
				portals.put(ps[0][i],
						PortalFactory.getInstance().getPortal(ps[1][i]));
			}
			// Writes the defaults so that later runs take the file branch below.
			HashVO2XML.writeToXmlFile(IConfigConst.PORTAL_CONFIG_FILE, vos,
					"portal");
			return;
		}

		try {
			HashVO[] vos = Xml2HashVO.convertToVO(
					IConfigConst.PORTAL_CONFIG_FILE, "portal");
			for (HashVO vo : vos) {
				String title = vo.getStringValue("title");
				String portlet = vo.getStringValue("portlet");
				// A class that cannot be created is left out.
				IMonitorPortal portal = PortalFactory.getInstance()
						.getPortal(portlet);
				if (portal != null)
					portals.put(title, portal);
			}
		} catch (Exception e) {
			// A read failure is only printed, leaving whatever portals were added before it.
			e.printStackTrace();
		}
	}

	private MultiFramePanel getMfp() {
		if (mfp == null) {
			// Portals must be loaded first so that setTitles below receives their titles.
			loadPortal();

			mfp = new MultiFramePanel(IConfigConst.INTERFRAME_FILE) {
				private static final long serialVersionUID = -6952662306910743263L;

				@Override
				public JComponent getInternalComp(String title) {
					// Resolves a frame title to its portal's component.
					return getCompByTitle(title);
				}
			};

			mfp.setTitles(portals.keySet());
			if (new File(IConfigConst.INTERFRAME_FILE).exists()) {
				mfp.loadDataFromConfig();
			} else {
				initMfp();
			}
		}
		return mfp;
	}

	private JComponent getCompByTitle(String title) {
		// The title must be a key that loadPortal put into portals.
		IMonitorPortal portal = portals.get(title);
		return portal.getPortal();
	}

	private void initMfp() {
		// Order matters because each frame is placed relative to one added earlier: middleware
		// first, online users to its right, database sessions below online users, throughput below
		// middleware, and messages below throughput. All five default titles must be present in
		// portals.
		mfp.addInternal(portals.get(PORTAL_TITLE_MWSTATE).getPortal(),
				PORTAL_TITLE_MWSTATE);
		mfp.addInternal(portals.get(PORTAL_TITLE_ONLINEUSER).getPortal(),
				PORTAL_TITLE_MWSTATE, MultiFramePanel.RIGHT, PORTAL_TITLE_ONLINEUSER, 0.7d);
		mfp.addInternal(portals.get(PORTAL_TITLE_DBSESSION).getPortal(),
				PORTAL_TITLE_ONLINEUSER, MultiFramePanel.BOTTOM, PORTAL_TITLE_DBSESSION, 0.2d);
		mfp.addInternal(portals.get(PORTAL_TITLE_THROUGHPUT).getPortal(),
				PORTAL_TITLE_MWSTATE, MultiFramePanel.BOTTOM, PORTAL_TITLE_THROUGHPUT, 0.6d);
		mfp.addInternal(portals.get(PORTAL_TITLE_MESSAGE).getPortal(),
				PORTAL_TITLE_THROUGHPUT, MultiFramePanel.BOTTOM, PORTAL_TITLE_MESSAGE, 0.5d);

	}

	public IDataModel getDefaultModel(String title, Map<String, Integer> colors) {
		// Builds a fresh model on each call rather than caching one.
		ChartViewerModel model = new ChartViewerModel(colors);
		model.setTitle(title);
		model.setMaxCount(100);
		return model;
	}

	@Override
	public void doRefresh() {
		// Portals refresh one after another in map order. Each retries with one-second pauses, so
		// a portal that fails all five attempts delays those after it by about four seconds.
		for (IMonitorPortal portal : portals.values()) {
			portal.doRefresh();
		}
	}

	@Override
	public void buttonClicked(ButtonEvent be) {
		// Only the auto-refresh settings button is handled here; every other button goes to the
		// superclass.
		if (be.getButtonObject().getName().equals("自动刷新设置"))
			this.doRefreshAutoSet();
		else
			super.buttonClicked(be);
	}
}
