/*
 * Drives one process-monitoring tab: it turns button and popup-menu commands into text commands
 * sent to a server through a ClientStub, and draws charts from the server rows that come back.
 * setServiceResource must run first, because it stores the domain and resource that getClient and
 * isMW read. It then opens the tab, loads the rows, builds the charts and starts a Refresher. The
 * command handlers share one pattern: read the "服务名" of the selected table row, send the command,
 * show progress in the help message panel, record the command in a Stat, then reload through
 * doRefresh. isMW picks middleware or database mode, which decides both the data source and the
 * chart layout.
 */
package nc.monitor.ui.process;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.graph.LineChartPanel;
import nc.monitor.ui.pub.ComponentCreator;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Refresher;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.TablePanel;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.ui.pub.ButtonEvent;

public class ProcessMonitorEventHandler extends DefaultEventHandler {
	/**
	 * Table panel captured in setServiceResource after the tab is added; doRefresh passes it to
	 * updateVosByTp so reloaded rows are applied to it.
	 */
	private TablePanel tp;

	/**
	 * Work pane captured in setServiceResource; the chart builders insert their tabs into its foot
	 * tabbed pane, so it is null until then.
	 */
	private WorkTabbedPane workPane = null;

	/**
	 * Domain name stored by setServiceResource and read by getClient, doQuery and the bench-test
	 * calls.
	 */
	private String domain = null;

	/**
	 * Resource stored by setServiceResource; isMW reads its display name and getClient its request
	 * URL, so both need setServiceResource to have run first.
	 */
	private ServiceResource resource = null;

	public ServiceResource getResource() {
		return this.resource;
	}

	/**
	 * "保存图片" goes to the inherited saveGraph and stops there; every other action command is
	 * dispatched by name.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("保存图片")) {
			super.saveGraph();
			return;
		}
		String name = e.getActionCommand();
		btnClick(name);
	}

	/**
	 * Toolbar buttons are dispatched by the button object's name, which must match the literal
	 * strings in btnClick.
	 */
	public void buttonClicked(ButtonEvent be) {
		String name = be.getButtonObject().getName();
		btnClick(name);
	}

	/**
	 * Matches the name by exact string equality, and a name matching no branch does nothing.
	 * Startup, stop, restart, both dumps and refresh each run on a new Thread, so the caller
	 * returns before the remote command ends. Every other branch runs on the calling thread.
	 */
	public void btnClick(String name) {
		if (name.equals("全局线程监控")) {
			doThreadViewAll();
		} else if (name.equals("线程监控")) {
			doThreadView();
		} else if (name.equals("服务状态")) {
			// Reuses the tree double-click handling on whatever node is currently selected in the
			// tree panel.
			doDoubleclickTree(StatContext.getInstance().getTreePanel()
					.getSelNode());
		} else if (name.equals("启动")) {
			Thread t = new Thread() {
				public void run() {
					startupServer();
				}
			};
			t.start();
		} else if (name.equals("停止")) {
			Thread t = new Thread() {
				public void run() {
					stopServer();
				}
			};
			t.start();
		} else if (name.equals("重启")) {
			Thread t = new Thread() {
				public void run() {
					restartServer();
				}
			};
			t.start();
		} else if (name.equals("定时")) {
			schedule();
		} else if (name.equals("DUMPTHREAD")) {
			Thread t = new Thread() {
				public void run() {
					dumpthread();
				}
			};
			t.start();
		} else if (name.equals("DUMPHEAP")) {
			Thread t = new Thread() {
				public void run() {
					dumpHeap();
				}
			};
			t.start();
		} else if (name.equals("刷新")) {
			Thread t = new Thread() {
				public void run() {
					doRefresh();
				}
			};
			t.start();
		} else if (name.equals("自动刷新设置")) {
			doRefreshAutoSet();
		} else if (name.equals("查询")) {
			doQuery();
		} else if (name.equals("基准测试")) {
			doBenchTest();
		} else if (name.equals("测试结果")) {
			doGetBenchTestReport();
		} else if (name.equals("gc")) {
			gc();
		} else if (name.equals("ncsnapshot")) {
			dosnapshot();
		} else if (name.equals("SQL堆栈设置")) {
			setSqlBufferSize();
		} else if (name.equals("连接池详细")) {
			jdbcPoolDetail();
		}
	}

	/**
	 * Sends "jdbcpool <server>" and casts the reply to String, shown in the detail dialog under
	 * key "jdbcdetail". Failures, including a non-String reply, are only printed.
	 */
	private void jdbcPoolDetail() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要监控的中间件！");
			return;
		}
		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "jdbcpool " + servername;
		try {
			Object o = getClient().command(cmd);
			HashVO vo = new HashVO();
			vo.setAttributeValue("jdbcdetail", (String) o);
			super.showMsgDetail(vo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends "snapshot <server>", shows an error dialog on failure, and carries on with the status
	 * update and refresh either way.
	 */
	private void dosnapshot() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}

		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "snapshot " + servername;

		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕\t\t");
		// A Stat carrying only the command goes to refreshStat, so the current statistic records
		// the last command sent.
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();

	}

	/**
	 * Same flow as dosnapshot with the command "gc <server>".
	 */
	private void gc() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}

		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "gc " + servername;

		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕\t\t");
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();

	}

	/**
	 * Two round trips: first "getsqlbuffersize" fetches the current size to prefill the dialog,
	 * then "sqlbuffersize" sends the chosen value. The dialog is built before the row check, so
	 * with no row selected it is created but never shown.
	 */
	private void setSqlBufferSize() {
		SqlBufferDialog dialog = new SqlBufferDialog(mf, true);
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		dialog.setServername(servername);
		String cmd1 = "getsqlbuffersize " + servername;
		try {
			Object res = getClient().command(cmd1);
			// A null reply falls back to 50. If the call throws, the error is shown and the dialog
			// still opens without a size set.
			int currentSize = (res == null) ? 50 : ((Integer) res).intValue();
			dialog.setCurrentSize(currentSize);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		dialog.setVisible(true);
		// Cancelling the dialog returns before anything is sent and without calling dispose.
		if (!dialog.isCloseOK())
			return;
		// Server and size are tab-separated; for example, server "s1" with size 100 gives
		// "sqlbuffersize s1\t100".
		String cmd = "sqlbuffersize " + servername + "\t" + dialog.getSizeValue();
		dialog.dispose();
		StatContext.getInstance().getHelpMsgPanel().setText("正在执行命令 " + cmd);
		try {
			getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕\t\t");
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();
	}

	/**
	 * Opens database monitoring for the selected row: the "数据源" value is looked up as a
	 * "dbmonitor" resource in this handler's domain, and that resource's own event handler gets it
	 * through process.
	 */
	private void doQuery() {
		int iRow = StatContext.getInstance().getWorkPane().getTable()
				.getJTable().getSelectedRow();
		if (iRow < 0) {
			JOptionPane.showMessageDialog(mf, "选择一行需要查询的数据库！");
			return;
		}
		HashVO vo = null;
		// Always true here, because negative rows returned above.
		if (iRow > -1) {
			HashVOTableModel model = (HashVOTableModel) StatContext
					.getInstance().getWorkPane().getTable().getJTable()
					.getModel();
			vo = model.getVoByrow(iRow);
		}
		String dbsourceName = vo.getStringValue("数据源");
		// 获取数据库监控对应的资源句柄
		ServiceResource dbresource = ResourceManager.getInstance()
				.getResourceByDispName(domain, "dbmonitor", dbsourceName);
		Stat stat = new Stat();
		stat.setResource(dbresource);
		stat.setDomain(domain);
		DefaultEventHandler handler = stat.getEventHandler();
		handler.process(domain, dbresource, stat.getController(), null);
	}

	/**
	 * Asks the "processmonitor" service to run benchTest with the row's host and port as two
	 * String parameters. The reply is not used.
	 */
	private void doBenchTest() {
		int iRow = StatContext.getInstance().getWorkPane().getTable()
				.getJTable().getSelectedRow();
		if (iRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		HashVO vo = null;
		if (iRow > -1) {
			HashVOTableModel model = (HashVOTableModel) StatContext
					.getInstance().getWorkPane().getTable().getJTable()
					.getModel();
			vo = model.getVoByrow(iRow);
		}
		String host = vo.getStringValue("主机");
		String port = vo.getStringValue("端口");

		RequestInfo request = new RequestInfo();
		request.setDomain(ResourceManager.getInstance().getDomain(domain));
		request.setServiceName("processmonitor");
		request.setMethodName("benchTest");
		request.setParameter(new String[] { host, port });
		request.setParametertypes(new Class[] { String.class, String.class });
		request.setResource(this.resource);
		// The target URL comes from the inherited getDomain for this handler's domain, not from
		// the resource's own request URL.
		URLCommuniatcor.remoteCall(request, getDomain(domain).getRequestURL());
	}

	public static void main(String[] args) {
	}

	/**
	 * Fetches the bench-test report location for the selected row's host and port, checks it
	 * through benchReportUrl, and opens it in a browser through a Windows shell command. A null
	 * reply or a rejected address both give the "no result" message.
	 */
	private void doGetBenchTestReport() {
		int iRow = StatContext.getInstance().getWorkPane().getTable()
				.getJTable().getSelectedRow();
		if (iRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		HashVO vo = null;
		if (iRow > -1) {
			HashVOTableModel model = (HashVOTableModel) StatContext
					.getInstance().getWorkPane().getTable().getJTable()
					.getModel();
			vo = model.getVoByrow(iRow);
		}
		String host = vo.getStringValue("主机");
		String port = vo.getStringValue("端口");

		RequestInfo request = new RequestInfo();
		request.setDomain(ResourceManager.getInstance().getDomain(domain));
		request.setServiceName("processmonitor");
		request.setMethodName("benchTestReport");
		request.setParameter(new Object[] { host, port });
		request.setParametertypes(new Class[] { String.class, String.class });
		request.setResource(resource);
		String remote = (String) URLCommuniatcor.remoteCall(request, getDomain(
				domain).getRequestURL());
		if (remote == null) {
			JOptionPane.showMessageDialog(mf, "无测试结果！");
			return;
		}
		String reportUrl = benchReportUrl(remote);
		if (reportUrl == null) {
			JOptionPane.showMessageDialog(mf, "无测试结果！");
			return;
		}
		// Runtime.exec(String) splits on whitespace, so reportUrl must hold no spaces;
		// benchReportUrl ensures that, because java.net.URI rejects unescaped spaces.
		String cmd = "cmd /c start iexplore.exe " + reportUrl;
		try {
			// Only launch failures are printed; the browser's own outcome is not checked.
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String benchReportUrl(String remote) {
		try {
			URI uri = new URI("http://" + remote + "/benchreport/");
			if (uri.getHost() == null || uri.getRawUserInfo() != null
					|| uri.getRawQuery() != null || uri.getRawFragment() != null
					|| !"/benchreport/".equals(uri.getRawPath()))
				return null;
			return uri.toString();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Middleware mode draws heap, throughput and remote-call charts; database mode draws
	 * active-session charts.
	 */
	private void showImage(HashVO[] vos) {
		if (isMW())
			showMwImage(vos);
		else
			showDBImage(vos);
	}

	/**
	 * With no rows nothing is drawn and no tab is inserted. The system property
	 * "monitor.chartstyle" picks the chart kind: "default" uses ChartViewerPanel line charts, any
	 * other value a grid of LineChartPanel.
	 */
	private void showDBImage(HashVO[] vos) {
		if (Toolkit.isEmpty(vos))
			return;
		String chartStyle = System.getProperty("monitor.chartstyle", "default");
		// graphPanel is the inherited field; the non-default branch replaces it with a second new
		// panel.
		graphPanel = ComponentCreator.createGraphPanel(this);
		if (chartStyle.equals("default")) {
			ChartViewerPanel dbViewPanel = new ChartViewerPanel();
			for (int i = 0; i < vos.length; i++) {
				String dbsourcename = vos[i].getStringValue("数据源");
				Map<String, Integer> colors = new HashMap<String, Integer>();
				colors.put("DBActiveSessions", Integer.valueOf(0xFA9A));
				// A chart is added only when addModel returns true for this data-source name;
				// otherwise the row gets no new chart.
				boolean isAdd = super.addModel(dbsourcename, getDefaultModelforDB(
						dbsourcename, colors));

				if (isAdd) {
					// The 30.0 y-axis limit matches the fixed maximum of getDefaultModelforDB.
					LineChartViewer linechart = new LineChartViewer(ChartType.LINE_CHART,
							dbsourcename, 30.0);
					linechart.setModel(
							(ChartViewerModel) super.getModel(dbsourcename));
					dbViewPanel.addChartViewer(dbsourcename, linechart);
				}
			}

			graphPanel.setLayout(new BorderLayout());
			graphPanel.add(dbViewPanel);
		} else {
			// Columns are at most 2 and rows are ceil(n / columns); for example, 5 rows of data
			// give a 3 x 2 grid, 1 gives 1 x 1.
			int colnum = vos.length > 2 ? 2 : vos.length;
			int rows = Math.round((float) Math.ceil((double) vos.length / colnum));
			graphPanel = ComponentCreator.createGraphPanel(this);
			graphPanel.setLayout(new GridLayout(rows, colnum, 3, 3));

			for (int i = 0; i < vos.length; i++) {
				String dbsourcename = vos[i].getStringValue("数据源");
				Map<String, Integer> colors = new HashMap<String, Integer>();
				colors.put("DBActiveSessions", Integer.valueOf(0xFF0000));
				boolean isAdd = super.addModel(dbsourcename, getDefaultModelforDB(
						dbsourcename, colors));

				if (isAdd) {
					LineChartPanel linechart = new LineChartPanel();
					linechart.setDataModel(super.getModel(dbsourcename));
					graphPanel.add(linechart);
				}
			}
		}

		// The tab title doubles as the series key that updateModel then fills from each row,
		// matched by "数据源".
		workPane.getFootTabbedPane().insertPanel(this.graphPanel, "DBActiveSessions",
				false);
		super.updateModel(vos, new String[] { "DBActiveSessions" }, "数据源");
	}

	/**
	 * Builds three panels in the foot tabs: heap, remote calls and throughput. One colors map is
	 * shared by every row and every model, and it is refilled with the same keys each iteration.
	 */
	private void showMwImage(HashVO[] vos) {
		if (Toolkit.isEmpty(vos))
			return;
		String chartStyle = System.getProperty("monitor.chartstyle", "default");
		this.graphPanel = ComponentCreator.createGraphPanel(this);
		JPanel webThreadPnl = ComponentCreator.createGraphPanel(this);
		JPanel throughputPnl = ComponentCreator.createGraphPanel(this);
		Map<String, Integer> colors = new HashMap<String, Integer>();
		if (chartStyle.equals("default")) {
			ChartViewerPanel mwViewPanel = new ChartViewerPanel();
			ChartViewerPanel webViewPanel = new ChartViewerPanel();
			ChartViewerPanel throughputViewPanel = new ChartViewerPanel();
			for (int i = 0; i < vos.length; i++) {
				String serverName = vos[i].getStringValue("服务名");
				// JVMMAX(M) becomes the y-axis maximum through Double.parseDouble, which throws on
				// null or non-numeric text.
				String totalHeap = vos[i].getStringValue("JVMMAX(M)");
				String webContainer = vos[i].getStringValue("WEB线程池");
				colors.put("JVMUSED(M)", Integer.valueOf(0xFF));
				colors.put("JVMTOTAL(M)", Integer.valueOf(0xFF00));
				colors.put("远程调用", Integer.valueOf(0xFF));
				colors.put("吞吐量", Integer.valueOf(0xFF));

				boolean isAdd = super.addModel(serverName, getDefaultModel(
						serverName, totalHeap, colors));
				if (isAdd) {

					LineChartViewer linechart = new LineChartViewer(ChartType.AREA_CHART,
							serverName, Double.parseDouble(totalHeap),
							new String[] { "JVMUSED(M)", "JVMTOTAL(M)" });

					linechart.setModel(
							(ChartViewerModel) super.getModel(serverName));

					// Keeps the text after the first '-' as the remote-call chart's maximum; for
					// example "10-50" becomes "50", while a value with no dash is used as it
					// stands.
					if (webContainer.indexOf('-') > -1) {
						try {
							webContainer = webContainer.substring(webContainer.indexOf('-') + 1);
						} catch (Throwable e) {
							webContainer = "0";
						}
					}
					mwViewPanel.addChartViewer(serverName, linechart);
					LineChartViewer webchart = new LineChartViewer(ChartType.AREA_CHART,
							serverName + "远程调用", Double.parseDouble(webContainer),
							new String[] { "远程调用" });

					webchart.setModel(
							(ChartViewerModel) super.getModel(serverName));
					webViewPanel.addChartViewer(serverName, webchart);
					
					// The throughput chart gets 0.0 as its limit and draws thicker lines with
					// scatter points.
					LineChartViewer throughchart = new LineChartViewer(ChartType.AREA_CHART,
							serverName + "吞吐量", 0.0D,
							new String[] { "吞吐量" });
					throughchart.setLineWidth(3);
					throughchart.setScatterSize(2);
					throughchart.setScatter(true);
					throughchart.setModel(
							(ChartViewerModel) super.getModel(serverName));
					throughputViewPanel.addChartViewer(serverName, throughchart);
				}
			}
			this.graphPanel.setLayout(new BorderLayout());
			this.graphPanel.add(mwViewPanel);
			webThreadPnl.setLayout(new BorderLayout());
			webThreadPnl.add(webViewPanel);
			throughputPnl.setLayout(new BorderLayout());
			throughputPnl.add(throughputViewPanel);
		} else {

			// The grid layout is sized as in showDBImage. In this branch the throughput panel
			// receives no layout and no charts, yet its tab is still inserted below.
			int column;
			int rows;
			column = (vos.length > 2) ? 2 : vos.length;
			rows = Math.round((float) Math.ceil((double) vos.length / column));
			this.graphPanel.setLayout(new GridLayout(rows, column, 3, 3));
			webThreadPnl.setLayout(new GridLayout(rows, column, 3, 3));
			for (int i = 0; i < vos.length; i++) {
				String serverName = vos[i].getStringValue("服务名");
				String totalHeap = vos[i].getStringValue("JVMMAX(M)");
				String webContainer = vos[i].getStringValue("WEB线程池");
				colors.put("JVMUSED(M)", Integer.valueOf(0xFF));
				colors.put("JVMTOTAL(M)", Integer.valueOf(0xFF0000));
				colors.put("远程调用", Integer.valueOf(0xFF));
				// 动态加入模型
				boolean isAdd = super.addModel(serverName, getDefaultModel(
						serverName, totalHeap, colors));
				// 增加中间件对应的图形
				if (isAdd) {
					LineChartPanel linechart = new LineChartPanel(new String[] { "JVMUSED(M)",
							"JVMTOTAL(M)" }, Double.parseDouble(totalHeap));
					linechart.setDataModel(super.getModel(serverName));
					if (webContainer.indexOf('-') > -1) {
						try {
							webContainer = webContainer.substring(webContainer.indexOf('-') + 1);
						} catch (Throwable e) {
							webContainer = "0";
						}
					}
					LineChartPanel webchart = new LineChartPanel(new String[] {
							"远程调用", }, Double.parseDouble(webContainer));
					webchart.setDataModel(super.getModel(serverName));
					// 设置中间件的JVM监控曲线
					this.graphPanel.add(linechart);
					// 设置中间件的远程调用曲线
					webThreadPnl.add(webchart);
				}
			}
		}

		// The tabs are inserted as heap, throughput, remote calls, then the first foot tab is
		// selected.
		workPane.getFootTabbedPane().insertPanel(this.graphPanel, "内存堆", false);
		workPane.getFootTabbedPane()
				.insertPanel(throughputPnl, "吞吐量", false);
		workPane.getFootTabbedPane().insertPanel(webThreadPnl, "远程调用", false);
		// The series names must equal both the colors keys and the row attribute names so
		// updateModel can match values to chart series.
		super.updateModel(vos, new String[] { "JVMUSED(M)", "JVMTOTAL(M)",
				"吞吐量", "远程调用" }, "服务名");
		workPane.getFootTabbedPane().setSelectedIndex(0);
	}

	/*
	 * 获得默认jvm监控模型,模型的最大值取总堆大小.
	 */
	public IDataModel getDefaultModel(String title, String totalheap,
			Map<String, Integer> colors) {
		// The model's maximum is the total heap parsed by Toolkit.getdouble; for example "1024"
		// sets 1024.0.
		ChartViewerModel model = new ChartViewerModel(colors);
		model.setMaxValue((float) Toolkit.getdouble(totalheap));
		model.setTitle(title);
		return model;
	}

	public IDataModel getDefaultModelforDB(String title,
			Map<String, Integer> colors) {
		ChartViewerModel model = new ChartViewerModel(colors);
		// Database charts use a fixed maximum of 30 sessions, whatever the source.
		model.setMaxValue(30.0F);
		model.setTitle(title);
		return model;
	}

	public String getJvmCaption() {
		// Tab-separated header text with one column per JVM figure.
		return "servername\t time\t\tmax(M)\t\ttotal(M)\tfree(M)\t\tused(M)";
	}

	/**
	 * Sends "dumpThreads <server>" and appends the reply text to the completion message. It
	 * refreshes, then tells the user where the dump files are written.
	 */
	private void dumpthread() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}

		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "dumpThreads " + servername;
		Object res = null;
		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			res = getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		// A null or failed reply becomes "", so the status line never shows "null".
		res = (res == null) ? "" : res.toString();
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕\t" + res);
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();
		JOptionPane.showMessageDialog(mf,
				"ThreaDump 已经完成！javacore文件生成在\n" + "webshpere安装目录\\profiles\\<AppSrvX>下");

	}

	/**
	 * Sends "generateHeapDump <server>"; the reply text is shown as the dump file location.
	 */
	private void dumpHeap() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}

		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "generateHeapDump " + servername;
		Object res = null;
		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			res = getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		res = (res == null) ? "" : res.toString();
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕\t\t" + res);
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();
		JOptionPane.showMessageDialog(mf, "heapDump 已经完成！文件生成在：" + res);
	}

	/**
	 * ScheduleDialog builds the whole command string itself via getcmd; this method only passes
	 * the server name in and sends what comes back. Nothing is sent unless the dialog closes with
	 * OK.
	 */
	private void schedule() {
		ScheduleDialog dialog = new ScheduleDialog(mf, true);
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();

		dialog.setServer(servername);
		dialog.setVisible(true);
		if (dialog.isCloseOK()) {
			String cmd = dialog.getcmd();
			StatContext.getInstance().getHelpMsgPanel()
					.setText("正在执行命令 " + cmd);
			try {
				getClient().command(cmd);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mf, e.getMessage());
			}
			StatContext.getInstance().getHelpMsgPanel()
					.setText("命令 " + cmd + " 执行完毕");
			Stat stat = new Stat();
			stat.setCommand(cmd);
			StatContext.getInstance().refreshStat(stat);
			doRefresh();
		}

	}

	/**
	 * Sends "restart <server>" and follows the shared send, record, refresh flow.
	 */
	private void restartServer() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "restart " + servername;
		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕");
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();
	}

	/**
	 * Sends "shutdown <server>" and follows the shared send, record, refresh flow.
	 */
	private void stopServer() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "shutdown " + servername;
		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕");
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();
	}

	/**
	 * Sends "startup <server>" and follows the shared send, record, refresh flow.
	 */
	private void startupServer() {
		JTable table = StatContext.getInstance().getWorkPane().getTable()
				.getJTable();
		int iSelRow = table.getSelectedRow();
		if (iSelRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		String servername = ((HashVOTableModel) table.getModel()).getValue(
				iSelRow, "服务名").toString();
		String cmd = "startup " + servername;
		StatContext.getInstance().getHelpMsgPanel()
				.setText("正在执行命令 " + cmd);
		try {
			getClient().command(cmd);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mf, e.getMessage());
		}
		StatContext.getInstance().getHelpMsgPanel()
				.setText("命令 " + cmd + " 执行完毕");
		Stat stat = new Stat();
		stat.setCommand(cmd);
		StatContext.getInstance().refreshStat(stat);
		doRefresh();
	}

	/**
	 * Re-reads the rows in the current mode and pushes them both to the chart models and to the
	 * captured table. If the fetch throws, vos stays null and those updates still run with null.
	 */
	public void doRefresh() {
		HashVO[] vos = null;
		if (isMW()) {
			try {
				vos = getClient().getHttpServer();
			} catch (Exception e) {
				StatContext.getInstance().getHelpMsgPanel()
						.setText("command showserverdetail all over!");
			}
			super.updateModel(vos, new String[] { "JVMUSED(M)", "JVMTOTAL(M)",
					"远程调用", "吞吐量" }, "服务名");
		} else {
			try {
				vos = getClient().getDBServer();
			} catch (Exception e) {
				StatContext.getInstance().getHelpMsgPanel()
						.setText("command showserverdetail all over!");
			}
			super.updateModel(vos , new String[] { "DBActiveSessions" }, "数据源");
		}
		StatContext.getInstance().getWorkPane().updateVosByTp(this.tp, vos);
	}

	/**
	 * Opens thread monitoring for the selected server. It looks up a "mwmonitor" resource by the
	 * row's "服务名" in the current Stat's domain, not the domain field, and hands it to that
	 * resource's event handler.
	 */
	private void doThreadView() {
		int iRow = StatContext.getInstance().getWorkPane().getTable()
				.getJTable().getSelectedRow();
		if (iRow < 0) {
			JOptionPane.showMessageDialog(mf, "请先选择一行要管理的中间件！");
			return;
		}
		HashVO vo = null;
		if (iRow > -1) {
			HashVOTableModel model = (HashVOTableModel) StatContext
					.getInstance().getWorkPane().getTable().getJTable()
					.getModel();
			vo = model.getVoByrow(iRow);
		}
		String resourceDisplayName = vo.getStringValue("服务名");
		String domainName = StatContext.getInstance().getCurStat().getDomain();
		ServiceResource resource = ResourceManager.getInstance()
				.getResourceByDispName(domainName, "mwmonitor",
						resourceDisplayName);

		Stat stat = new Stat();
		stat.setResource(resource);
		stat.setDomain(domainName);
		DefaultEventHandler handler = stat.getEventHandler();
		handler.setServiceResource(domainName, resource, stat.getController());
	}

	/**
	 * Prefers a "mwmonitor" resource whose display name is "ALL". Failing that, it takes the first
	 * mwmonitor resource of the domain, and with none it returns silently.
	 */
	private void doThreadViewAll() {
		String domainName = StatContext.getInstance().getCurStat().getDomain();
		ServiceResource resource = ResourceManager.getInstance()
				.getResourceByDispName(domainName, "mwmonitor", "ALL");
		if (null == resource) {
			ServiceResource[] resources = ResourceManager.getInstance()
					.getResourcesByService(domainName, "mwmonitor");
			if (Toolkit.isEmpty(resources))
				return;
			resource = resources[0];
		}
		Stat stat = new Stat();
		stat.setResource(resource);
		stat.setDomain(domainName);
		DefaultEventHandler handler = stat.getEventHandler();
		handler.setServiceResource(domainName, resource, stat.getController());
	}

	/**
	 * Order matters: the domain and resource are stored before anything calls getClient or isMW.
	 * Then the tab is added, its Stat recorded, rows loaded, the table captured, charts built and
	 * the refresher started.
	 */
	@Override
	public void setServiceResource(String domain, ServiceResource resource,
			IClientController controller) {
		this.domain = domain;
		this.resource = resource;
		String title = resource.getDisplayName() + "-进程监控";
		title = StatContext.getInstance().getTitle(title);
		JPopupMenu popMenu = ComponentCreator.createPopMenu(
				new ProcessController().getPopFunctions(resource), this);
		// 增加新标签
		StatContext.getInstance().getWorkPane().insertVOs(null, title, true,
				popMenu, controller.getIcon());
		// 增加统计对象
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setCommand("serverdetail");
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
		// 动态初始化数据
		HashVO[] vos = null;
		try {
			if (isMW())
				vos = getClient().getHttpServer();
			else
				vos = getClient().getDBServer();
		} catch (Exception e) {
			// A failed first load only shows the message; the tab stays open with null rows.
			StatContext
					.getInstance()
					.getHelpMsgPanel()
					.setText(
							"command showserverdetail all over!"
									+ e.getMessage());
		}
		// 更新显示数据
		StatContext.getInstance().getWorkPane().updateVosCurIdx(vos);
		// Captured right after the new tab is added, so these hold whatever the work pane returns
		// at that point and are reused by doRefresh and the chart builders.
		this.tp = StatContext.getInstance().getWorkPane().getTable();
		this.workPane = StatContext.getInstance().getWorkPane();
		this.workPane.getSplit().setDividerLocation(200);
		// With no rows, no charts are built and no refresher starts.
		if (Toolkit.isEmpty(vos))
			return;
		// 增加图形显示
		if (isMW() == false) {
			// In database mode the rows are fetched again here, outside the try, so a failure on
			// this call propagates to the caller.
			vos = getClient().getDBServer();
		}
		showImage(vos);

		// 启动定时监控
		startRefresh();
	}

	/**
	 * Stops any refresher already held by the current Stat before the replacement is built, stored
	 * through refreshStat and started with interval 5.
	 */
	private void startRefresh() {
		Refresher refresher = StatContext.getInstance().getCurStat()
				.getRefresher();
		if (refresher != null)
			refresher.setRun(false);
		refresher = new Refresher(
				StatContext.getInstance().getCurStat().getEventHandler());
		Stat stat = new Stat();
		stat.setRefresher(refresher);
		StatContext.getInstance().getCurStat().refreshStat(stat);
		refresher.setInterval(5);
		refresher.setRun(true);
		refresher.start();
	}

	/**
	 * Only display names starting with "DB" mean database mode; for example "DBMain" gives false
	 * and "AppServer1" gives true.
	 */
	public boolean isMW() {
		return !getResource().getDisplayName().startsWith("DB");
	}

	/**
	 * A new stub is built on every call from the current resource URL and domain, so changes made
	 * by setServiceResource take effect at once.
	 */
	public ClientStub getClient() {
		ClientStub client = new ClientStub();
		client.setUrl(resource.getRequestUrl());
		client.setDomain(domain);
		return client;
	}

	/**
	 * Row clicks are ignored by this handler.
	 */
	public void doRowSelected(MouseEvent evt) {
	}
}
