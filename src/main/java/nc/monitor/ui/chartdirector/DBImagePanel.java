/*
 * Draws a clickable database-server icon with a caption, using a one-point ChartDirector scatter
 * chart whose symbol is an image, scaled by a factor. drawViewChart rebuilds the image and its
 * image map, and the map carries msg as the hot-spot title; updateMsg redraws with a new message.
 * A click opens the matching database node in the process-monitor tree of the current stat's
 * domain, then restarts that stat's refresher.
 */
package nc.monitor.ui.chartdirector;

import ChartDirector.ChartViewer;
import ChartDirector.HotSpotAdapter;
import ChartDirector.HotSpotEvent;
import ChartDirector.XYChart;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.pub.Refresher;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.TreePanel;

/**
 * 数据库服务器图标面板，点击时打开进程监控中对应的数据库节点
 */

public class DBImagePanel extends JPanel {

	private static final long serialVersionUID = 4737572020861970511L;

	/**
	 * Unscaled size of the icon; the panel's preferred size is this times scale, e.g. 150x180 at
	 * scale 1.5.
	 */
	private int width = 100;

	private int height =120;

	private double scale = 1;

	private ChartViewer viewer = new ChartViewer();

	private String text = null;

	private String msg = null;

	public DBImagePanel(String text) {
		this(text,1.0);
	}

	public DBImagePanel(String text,double scale){
		msg = "dbServer";
		this.text = text;
		this.scale = scale;

		add(viewer, BorderLayout.CENTER);
		setPreferredSize(new Dimension((int)(width * scale),(int)(height * scale)));
		setMaximumSize(getPreferredSize());

		drawViewChart();

		viewer.setHotSpotCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		viewer.addHotSpotListener(new HotSpotAdapter() {
			public void hotSpotClicked(HotSpotEvent e) {
				onChartClick(e);
			}
		});
	}

	public void drawViewChart(){
        double[] datax = { 1 };
        double[] datay = { 1 };

        // Create a XYChart object sized by text length and scale
		XYChart c = new XYChart((int)(width + (text.length() * 7 * (scale - 1))),(int)(height + (95 * (scale - 1))));

        c.setBackground(0xff000000);

        // Make the axes transparent
        c.xAxis().setColors(0xff000000);
        c.yAxis().setColors(0xff000000);

        // Add a scatter layer using same data for x and y. Use a "db server"
        // image for
        // the symbol.
        c.setPlotArea(5, -10, (int)(width * scale), (int)(height * scale), 0xff000000,
                0xff000000, 0xff000000, 0xff000000);
        c.addScatterLayer(datax, datay).getDataSet(0).setDataSymbol2(
                "nc/monitor/ui/resources/overview/dbserver.png");

        // Add the image title
        c.addText((int)((width - text.length() * 7) / 2 * scale),(int)(95 * scale), text,
                        "仿宋体 bold", (int)(10 * scale), 0x2d1e69);

		// Output the chart
        viewer.setImage(c.makeImage());
        // The "clickable" image map defines the hot spot that makes hotSpotClicked fire, with msg
        // as its title tooltip.
        viewer.setImageMap(c.getHTMLImageMap("clickable", "",
				"title='" + msg + "'"));
	}

	public void onChartClick(HotSpotEvent e){
		// Without a current stat there is no domain to look up, so the click does nothing.
		if(StatContext.getInstance().getCurStat() == null){
			return;
		}
		String domainName = StatContext.getInstance().getCurStat().getDomain();
		String name = null;
		ServiceResource[] resources = ResourceManager.getInstance().getResourcesByService(domainName, "processmonitor");
		for (ServiceResource resource : resources) {
			String resourceName = resource.toString();
			// The first process-monitor resource whose name starts with DB- wins. If there is
			// none, no node is opened, but the refresher is still restarted below.
			if(resourceName.startsWith("DB-")){
				name = resourceName;
				break;
			}
		}

		if( name != null){
			TreePanel tree = StatContext.getInstance().getTreePanel();
			if(tree != null){
				ExTreeNode node = tree.getNode(domainName, "进程监控", name);
				if(node != null){
					StatContext.getInstance().getMf().getButtonHandler().doDoubleclickTree(node);
				}
			}

		}

		// Stops the running refresher before building a new one on the current stat's event
		// handler, with interval 5.
		Refresher refresher = StatContext.getInstance().getCurStat().getRefresher();
		if (refresher != null)
			refresher.setRun(false);
		refresher = new Refresher(StatContext.getInstance().getCurStat().getEventHandler());
		Stat curStat = new Stat();
		curStat.setRefresher(refresher);
		StatContext.getInstance().getCurStat().refreshStat(curStat);
		refresher.setInterval(5);
		refresher.setRun(true);
		refresher.start();
	}

	public void updateMsg(String msg){
		// Blank or missing messages fall back to the default dbServer title.
		if(Toolkit.isEmpty(msg))
			msg = "dbServer";
		this.msg = msg;
		drawViewChart();
	}



	public static void main(String args[]) {
		DBImagePanel demo = new DBImagePanel("数据源design1");
		JFrame frame = new JFrame(demo.toString());
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.getContentPane().add(demo);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

}
