package nc.monitor.ui.chartdirector;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ChartDirector.ChartViewer;
import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.IConfigConst;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceRegister;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.process.ProcessMonitorEventHandler;
import nc.monitor.ui.pub.*;
import nc.ui.pub.ButtonObject;

/**
 * The process monitor tab (middleware and DB-), its charts and their toolbar, the memory monitor
 * and the OVERVIEW dashboard, driven through the main window.
 */
public class MonitorTabsTest {
	/**
	 * Types for calls that take a server and a value, such as scheduleRestart and
	 * setSqlBufferSize.
	 */
	static final Class<?>[] TWO = { String.class, String.class };
	static MainFrame mf;
	static String host = ServerEnv.getHostName();

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
	}

	static ExTreeNode node(String group, String leaf) {
		return StatContext.getInstance().getTreePanel().getNode("test", group, leaf);
	}

	static void open(String group, String leaf) throws Exception {
		ExTreeNode n = node(group, leaf);
		// Runs the double-click handler on the event thread without changing the tree selection.
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(n));
	}

	static void click(String name) {
		mf.buttonClicked(new ButtonObject(name, name, name), false);
	}

	static Stat cur() {
		return StatContext.getInstance().getCurStat();
	}

	static JTable table() {
		return StatContext.getInstance().getWorkPane().getTable().getJTable();
	}

	static String cell(int row, String key) {
		return String.valueOf(((HashVOTableModel) table().getModel()).getValue(row, key));
	}

	static void select(int row) {
		table().setRowSelectionInterval(row, row);
	}

	static WorkTabbedPane foot() {
		return StatContext.getInstance().getWorkPane().getFootTabbedPane();
	}

	static String help() {
		return StatContext.getInstance().getHelpMsgPanel().getText();
	}

	static int points(String model, String series) {
		// Counts the points now in the series' view data of the chart model with that name, such
		// as a server name or "design".
		return ((ChartViewerModel) cur().getEventHandler().getModel(model)).getData(series)
				.getViewDatas().size();
	}

	static <T extends Component> T find(Component c, Class<T> type) {
		// The first match in Dialogs.find order.
		return Dialogs.find((Container) c, type).get(0);
	}

	static void choose(JDialog d, File f) {
		JFileChooser c = find(d, JFileChooser.class);
		c.setSelectedFile(f);
		// approveSelection closes the chooser as its Approve button would.
		c.approveSelection();
	}

	static void clickAtCentre(Component c) {
		// A synthetic left click, click count 1, at the centre. dispatchEvent hands it to the
		// listeners on the calling thread, not through the event queue.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, c.getWidth() / 2,
				c.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void middlewareTabListsServersAndItsChartsMoveWithTheRefresh() throws Exception {
		open("进程监控", "中间件-" + host);
		// Rows are srv1, srv2 and srv3, and srv3 is never started, so row 2 is stopped.
		assertEquals("srv1", cell(0, "服务名"));
		assertEquals("运行", cell(0, "状态"));
		assertEquals("停止", cell(2, "状态"));
		// The foot tabs are 内存堆, 吞吐量 and 远程调用.
		assertEquals("内存堆吞吐量远程调用", foot().getTitleAt(0) + foot().getTitleAt(1) + foot().getTitleAt(2));
		assertEquals(5, cur().getRefresher().getInterval());
		cur().getRefresher().setRun(false); // only 刷新 adds the next point
		// The baseline is counted after the refresher stops, so any growth comes from 刷新.
		int n = points("srv2", "JVMUSED(M)");
		click("刷新");
		TestEnv.until(() -> points("srv2", "JVMUSED(M)") > n);
		// Answering "1" sets the interval to 1; the test then waits for at least two new
		// throughput points.
		Dialogs.answer(Dialogs.await(() -> click("自动刷新设置")), "1");
		TestEnv.until(() -> cur().getRefresher().getInterval() == 1);
		int m = points("srv2", "吞吐量");
		TestEnv.until(() -> points("srv2", "吞吐量") >= m + 2);
		cur().getRefresher().setRun(false);
	}

	@Test
	void rowCommandsStartStopAndRestartServers() throws Exception {
		open("进程监控", "中间件-" + host);
		// With no row selected, 启动 shows a warning instead of acting.
		table().clearSelection();
		assertEquals("请先选择一行要管理的中间件！", Dialogs.message(() -> click("启动")));
		// Row 2 is srv3. It is started and then stopped, waiting on its status cell each time.
		select(2);
		click("启动");
		TestEnv.until(() -> "运行".equals(cell(2, "状态")));
		click("停止");
		TestEnv.until(() -> "停止".equals(cell(2, "状态")));
		select(1);
		// The restart count is read as text first; the wait ends when it differs and the status is
		// back to 运行.
		String restarts = cell(1, "重启次数");
		click("重启");
		TestEnv.until(() -> !restarts.equals(cell(1, "重启次数")) && "运行".equals(cell(1, "状态")));
	}

	@Test
	void scheduleWhoseTimeHasPassedDoesNotRunToday() throws Exception {
		// HH:mm of one minute ago; at 10:16, for example, it gives "10:15".
		String passed = java.time.LocalTime.now().minusMinutes(1).toString().substring(0, 5);
		// Index 1 is srv2. Its last schedule date is set long in the past, so only the time of day
		// can decide whether the schedule runs.
		MonitorEnv.getInstance().getAllServerInfo()[1].setLastScheduleWorkDate("2000-01-01 00:00:00");
		TestEnv.call("processmonitor", "scheduleRestart", TWO, "srv2", passed + "$1");
		// Interrupts threads named mw-schedule, then allows a second before reading back.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("mw-schedule"))
				t.interrupt();
		Thread.sleep(1000);
		// Reads the info before clearing the schedule; clearing it keeps later tests unscheduled.
		// The test then expects an empty last schedule date.
		MwServerInfo[] infos = (MwServerInfo[]) TestEnv.call("processmonitor", "queryServerInfo", null);
		TestEnv.call("processmonitor", "scheduleRestart", TWO, "srv2", "");
		assertEquals("", infos[1].getLastScheduleWorkDate());
	}

	@Test
	void scheduleDumpsGcSnapshotSqlBufferAndPoolDetail() throws Exception {
		open("进程监控", "中间件-" + host);
		ProcessMonitorEventHandler h = (ProcessMonitorEventHandler) cur().getEventHandler();
		select(1);
		JDialog d = Dialogs.await(() -> click("定时"));
		// Only the field showing the placeholder "hh:mm" gets the time.
		for (JTextField f : Dialogs.find(d, JTextField.class))
			if (f.getText().equals("hh:mm"))
				f.setText("23:59");
		Dialogs.button(d, "确定").doClick();
		TestEnv.until(() -> cell(1, "重启定时").contains("23:59"));
		TestEnv.call("processmonitor", "scheduleRestart", TWO, "srv2", "");

		assertTrue(Dialogs.message(() -> click("DUMPTHREAD")).startsWith("ThreaDump 已经完成"));
		// The help text ends with the dump file's path after its last tab, and that file must not
		// be empty.
		assertTrue(new File(help().substring(help().lastIndexOf('\t') + 1)).length() > 0);
		String heap = Dialogs.message(() -> click("DUMPHEAP"));
		// The heap file's path follows the full-width colon in the message.
		assertTrue(new File(heap.substring(heap.indexOf('：') + 1)).length() > 0);
		// Action commands go straight to the handler, and results show up in the help panel text.
		h.actionPerformed(new ActionEvent(h, 0, "gc"));
		assertEquals("命令 gc srv2 执行完毕\t\t", help());
		click("ncsnapshot");
		assertEquals("命令 snapshot srv2 执行完毕\t\t", help());

		JDialog bad = Dialogs.await(() -> h.actionPerformed(new ActionEvent(h, 0, "SQL堆栈设置")));
		find(bad, JTextField.class).setText("abc");
		assertTrue(Dialogs.message(() -> Dialogs.button(bad, " 确 定 ").doClick()).endsWith("Sql堆栈大小不是整数：abc"));
		// Set remotely to 25 so that the dialog's prefilled value is known; 30 is then entered
		// through the dialog and polled for.
		TestEnv.call("processmonitor", "setSqlBufferSize", TWO, "srv2", "25");
		JDialog sql = Dialogs.await(() -> h.actionPerformed(new ActionEvent(h, 0, "SQL堆栈设置")));
		JTextField size = find(sql, JTextField.class);
		assertEquals("25", size.getText());
		size.setText("30");
		Dialogs.button(sql, " 确 定 ").doClick();
		TestEnv.until(() -> Integer.valueOf(30).equals(TestEnv.call("processmonitor", "getSqlBufferSize",
				new Class[] { String.class }, "srv2")));

		click("连接池详细");
		// The detail frame must be showing and its text must begin with jdbcdetail：.
		assertTrue(h.getShowDetailFrame().isVisible());
		assertTrue(h.getShowDetailFrame().getText().startsWith("jdbcdetail："));
		h.getShowDetailFrame().dispose();
	}

	@Test
	void threadMonitorsOpenTheMwmonitorResource() throws Exception {
		// operators known, so the thread tab asks nothing
		LogDB.getLogDB().exec("insert into operator values ('t1','t','t','test')");
		open("进程监控", "中间件-" + host);
		select(1);
		click("线程监控");
		// The resource is named after the selected row's server; the global monitor uses ALL.
		assertEquals("srv2", cur().getResource().getDisplayName());
		open("进程监控", "中间件-" + host);
		click("全局线程监控");
		assertEquals("ALL", cur().getResource().getDisplayName());
	}

	@Test
	void chartsSaveExportZoomAndTakeNewParameters(@TempDir File dir) throws Exception {
		open("进程监控", "中间件-" + host);
		ProcessMonitorEventHandler h = (ProcessMonitorEventHandler) cur().getEventHandler();
		// The chooser gets dir/heap, and the image is expected as heap.png.
		choose(Dialogs.await(() -> h.actionPerformed(new ActionEvent(h, 0, "保存图片"))), new File(dir, "heap"));
		TestEnv.until(() -> new File(dir, "heap.png").length() > 0);

		ChartViewerPanel p = find(foot().getComponentAt(0), ChartViewerPanel.class);
		BaseChartViewer v = p.getViewers().get("srv1");
		// Zoom steps: 放大 multiplies the width by 1.1 and truncates, and 缩小 multiplies that by 0.9.
		// For example, 600 becomes 660 and then 594, and 恢复显示比例 brings back the original size
		// exactly.
		Dimension d = v.getPreferredSize();
		Dialogs.button(p, "放大").doClick();
		assertEquals((int) (d.width * 1.1), v.getPreferredSize().width);
		Dialogs.button(p, "缩小").doClick();
		assertEquals((int) ((int) (d.width * 1.1) * 0.9), v.getPreferredSize().width);
		Dialogs.button(p, "恢复显示比例").doClick();
		assertEquals(d, v.getPreferredSize());
		// The export chooser gets the directory, and monitor.jpeg is expected inside it.
		choose(Dialogs.await(() -> Dialogs.button(p, "输出为文件(ctrl+s)").doClick()), dir);
		TestEnv.until(() -> new File(dir, "monitor.jpeg").length() > 0);

		Icon before = v.getIcon();
		// Clicking the chart opens its property dialog; choosing LINE_CHART must change the type
		// and replace the icon.
		JDialog prop = Dialogs.await(() -> clickAtCentre(v));
		find(prop, JComboBox.class).setSelectedItem(ChartType.LINE_CHART);
		Dialogs.button(prop, "确定").doClick();
		assertEquals(ChartType.LINE_CHART, v.type);
		assertNotSame(before, v.getIcon());
	}

	@Test
	void dbTabListsDataSourcesWithSessionChartsAndQueryOpensTheDbTab() throws Exception {
		open("进程监控", "DB-" + host);
		assertEquals("design", cell(0, "数据源"));
		// The pool size is shown as min~max.
		assertEquals("5~20", cell(0, "连接池大小"));
		assertEquals("DBActiveSessions", foot().getTitleAt(0));
		assertEquals(1, points("design", "DBActiveSessions"));
		table().clearSelection();
		assertEquals("选择一行需要查询的数据库！", Dialogs.message(() -> click("查询")));
		select(0);
		// 查询 on the event thread must open the dbmonitor resource for the selected data source.
		SwingUtilities.invokeAndWait(() -> click("查询"));
		assertEquals("dbmonitor", cur().getResource().getServiceName());
		assertEquals("design", cur().getResource().getDisplayName());
	}

	@Test
	void dbTabRefreshWithTheCenterDownEmptiesTheTable() throws Exception {
		open("进程监控", "DB-" + host);
		cur().getRefresher().setRun(false);
		// Points domain test at a free port where nothing listens, so 刷新 fails. The finally block
		// puts the real domain back even if the wait fails.
		ResourceManager.getInstance().addDomain(new Domain("test", "http://localhost:" + TestEnv.freePort() + "/monitor", "admin", "admin"));
		try {
			click("刷新");
			TestEnv.until(() -> table().getRowCount() == 0);
		} finally {
			ResourceManager.getInstance().addDomain(TestEnv.domain());
		}
	}

	@Test
	void memoryTabShowsEachHostWithItsChart() throws Exception {
		open("内存监控", "内存-" + host);
		// Host names are expected in lower case.
		String h = host.toLowerCase();
		assertEquals(h, cell(0, "host"));
		assertTrue(Double.parseDouble(cell(0, "free")) <= Double.parseDouble(cell(0, "total")));
		assertEquals("MEMORY", foot().getTitleAt(0));
		assertEquals(Set.of(h), find(foot().getComponentAt(0), ChartViewerPanel.class).getViewers().keySet());
		int n = points(h, "free");
		click("刷新");
		// Asserted right after the click, so 刷新 must add its point before buttonClicked returns.
		assertTrue(points(h, "free") > n);
		click("清空");
		assertEquals(0, table().getRowCount());
		cur().getRefresher().setRun(false);
	}

	@Test
	void overviewLaysOutPortalsRefreshesAndOpensTheDbTab() throws Exception {
		// Without a saved layout or portal config, the overview expects 5 frames, a 10 s interval
		// and a split ratio of 0.7.
		Path layout = new File(IConfigConst.INTERFRAME_FILE).toPath();
		Files.deleteIfExists(layout);
		Files.deleteIfExists(new File(IConfigConst.PORTAL_CONFIG_FILE).toPath());
		Container tab = overview();
		assertEquals(10, cur().getRefresher().getInterval());
		cur().getRefresher().setRun(false);
		assertEquals(5, Dialogs.find(tab, JInternalFrame.class).size());
		assertTrue(x(tab, "在线用户统计") > x(tab, "中间件运行状态"));
		assertTrue(Files.readString(layout).contains("<ratio>0.7</ratio>"));
		JSplitPane root = (JSplitPane) tab.getComponent(0);
		// Moving the divider must rewrite the ratio in the layout file.
		SwingUtilities.invokeAndWait(() -> root.setDividerLocation(0.5));
		assertTrue(Files.readString(layout).contains("<ratio>0.5</ratio>"));

		// Changes position 4 to 3 in the saved layout; the second overview reads it and must place
		// both frames at the same x.
		Files.writeString(layout, Files.readString(layout).replace("<position>4<", "<position>3<"));
		Container first = tab;
		DefaultEventHandler firstHandler = cur().getEventHandler();
		tab = overview();
		assertEquals(x(tab, "在线用户统计"), x(tab, "中间件运行状态"));
		// a second overview leaves the first tab's portals to the first tab's refresh
		firstHandler.doRefresh();
		assertFalse(find(frame(first, "集群吞吐量/分钟"), LineChartViewer.class).getModel().getData("总吞吐量")
				.getViewDatas().isEmpty());
		// a clientmonitor that cannot answer getOnlineUsers
		ServiceDesc desc = ServiceHolder.getInstance().getServiceDesc("clientmonitor");
		IServer real = (IServer) ServiceHolder.getInstance().getServer("clientmonitor");
		// Registers a bare ServiceRegister as clientmonitor so getOnlineUsers cannot be answered.
		// The 1 s refresh must then report that OnlineUserPortal stopped, and the real server is
		// restored afterwards.
		ServiceHolder.getInstance().register(desc, new ServiceRegister());
		try {
			Dialogs.answer(Dialogs.await(() -> click("自动刷新设置")), "1");
			assertTrue(Dialogs.message(() -> {
			}).contains("OnlineUserPortal已停止刷新"));
		} finally {
			ServiceHolder.getInstance().register(desc, real);
		}
		// A request held for 6 s on srv2 must appear in 最新消息 and add more than one throughput
		// point.
		TestEnv.nc("srv2", "/request?user=ov&method=IOverview.run&hold=6000");
		HashVOTableModel m = (HashVOTableModel) find(frame(tab, "最新消息"), JTable.class).getModel();
		TestEnv.until(() -> Arrays.stream(m.getData()).anyMatch(v -> v.toString().contains("IOverview.run")));
		LineChartViewer v = find(frame(tab, "集群吞吐量/分钟"), LineChartViewer.class);
		TestEnv.until(() -> v.getModel().getData("总吞吐量").getViewDatas().size() > 1);

		// The overview's refresher is kept before the DB chart click switches the current Stat, so
		// both refreshers can be stopped.
		Refresher r = cur().getRefresher();
		ChartViewer db = find(find(tab, DBImagePanel.class), ChartViewer.class);
		SwingUtilities.invokeAndWait(() -> clickAtCentre(db));
		assertEquals("DB-" + host, cur().getResource().getDisplayName());
		r.setRun(false);
		cur().getRefresher().setRun(false);
	}

	static Container overview() throws Exception {
		// The DB leaf is selected before OVERVIEW is clicked, so both happen in one event-thread
		// step.
		ExTreeNode n = node("进程监控", "DB-" + host);
		SwingUtilities.invokeAndWait(() -> {
			StatContext.getInstance().getTreePanel().getTree().setSelectionPath(new TreePath(n.getPath()));
			mf.buttonClicked(new ButtonObject("OVERVIEW", "OVERVIEW", "OVERVIEW"), true);
		});
		// validate lays the frames out, so the positions read by x are real.
		SwingUtilities.invokeAndWait(() -> mf.validate());
		assertTrue(cur().getTitle().startsWith("test-overview"));
		return (Container) StatContext.getInstance().getWorkPane().getSelectedComponent();
	}

	static JInternalFrame frame(Container tab, String title) {
		for (JInternalFrame f : Dialogs.find(tab, JInternalFrame.class))
			if (f.getTitle().equals(title))
				return f;
		// A missing title fails with an AssertionError that names it.
		throw new AssertionError(title);
	}

	static int x(Container tab, String title) {
		// The frame's left edge in the tab's coordinates.
		return SwingUtilities.convertPoint(frame(tab, title), 0, 0, tab).x;
	}
}
