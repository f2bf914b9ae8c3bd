/*
 * Drives the 工具 menu's commands through the shared client. start() writes a nine-byte dump file
 * under target/test-nchome/logs/srv1 and selects the test domain's 补丁管理 leaf, which the commands
 * act on. Most results open as tabs: tab() polls until one whose title starts with the button
 * label is selected and returns its content. charts() and ys() read back chart models keyed by
 * table, host and, for JVM data, server, with y values in model order.
 */
package nc.monitor.ui.pub;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.HashVO;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.ui.chartdirector.BaseChartViewer;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.ui.pub.ButtonObject;

/**
 * The 工具 menu's 历史性能图表, 在线用户图表, 文件查找, 文件下载 and 分析缓存快照, with the test domain
 * selected in the tree and a file under the center's NC home (target/test-nchome).
 */
public class ToolMenuTest {
	/**
	 * nanoTime makes the name unique to this run, so file searches match only this file.
	 */
	static final String NAME = "tm" + System.nanoTime() + ".dump";
	static MainFrame mf;
	/**
	 * The same log database the client reads its charts from.
	 */
	static LogDB db = LogDB.getLogDB();

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
		Path dir = Files.createDirectories(Paths.get("target/test-nchome/logs/srv1"));
		// "heap dump" is 9 bytes, the size the file search test expects.
		Files.writeString(dir.resolve(NAME), "heap dump");
		// Selecting the test domain's leaf decides which domain the tool commands address.
		ExTreeNode n = StatContext.getInstance().getTreePanel().getNode("test", "补丁管理", ServerEnv.getHostName());
		SwingUtilities.invokeAndWait(() -> StatContext.getInstance().getTreePanel().getTree()
				.setSelectionPath(new TreePath(n.getPath())));
	}

	static void click(String name) {
		mf.buttonClicked(new ButtonObject(name, name, name), true);
	}

	/** The selected tab's content, once the tab whose title starts so is selected. */
	static Container tab(String title) throws Exception {
		WorkTabbedPane p = StatContext.getInstance().getWorkPane();
		// The tab opens asynchronously; getSelectedIndex is -1 until one exists.
		TestEnv.until(() -> p.getSelectedIndex() >= 0 && p.getTitleAt(p.getSelectedIndex()).startsWith(title));
		return (Container) p.getSelectedComponent();
	}

	static Map<String, BaseChartViewer> charts(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> click(button));
		return ((ChartViewerPanel) tab(button)).getViewers();
	}

	static String ys(BaseChartViewer chart, String series) {
		// Prints the y values as a list, such as [10.0, 30.0] for two CPU records.
		return chart.getModel().getPoints(series).stream().map(p -> p.getY()).collect(Collectors.toList()).toString();
	}

	@Test
	void historyAndOnlineUserChartsHaveOneChartPerHostAndServerAndAPointPerRecord() throws Exception {
		// With all four tables dropped, the history command only reports that there are no
		// records.
		for (String t : new String[] { "jvmlog", "cpulog", "memorylog", "onlineuserlog" })
			db.exec("drop table if exists " + t);
		assertTrue(Dialogs.message(() -> click("历史性能图表")).contains("没有JVM、CPU或MEMORY记录"));
		db.exec(LogDBCfg.getInstance().getDdlCPU("cpulog"));
		db.exec(LogDBCfg.getInstance().getDdlJVM("jvmlog"));
		// The later record is inserted first; the chart is in time order, so its y values are
		// [10.0, 30.0] and its first timestamp is 10:00:00.
		db.execute("insert into cpulog values (?, ?, ?)", "h1", "2024-01-01 10:00:05", 30);
		db.execute("insert into cpulog values (?, ?, ?)", "h1", "2024-01-01 10:00:00", 10);
		// jvmlog rows carry a server as well as a host, giving the key "jvmlog h1 srv1", while
		// cpulog is keyed by host alone.
		db.execute("insert into jvmlog (host, ts, server, jvmused, jvmtotal) values (?, ?, ?, ?, ?)", "h1",
				"2024-01-01 10:00:00", "srv1", 100, 200);
		Map<String, BaseChartViewer> charts = charts("历史性能图表");
		// memorylog was never created, so it gets no chart.
		assertEquals(Set.of("cpulog h1", "jvmlog h1 srv1"), charts.keySet());
		assertEquals("[10.0, 30.0]", ys(charts.get("cpulog h1"), "cpu"));
		assertEquals(Timestamp.valueOf("2024-01-01 10:00:00"), charts.get("cpulog h1").getModel().getTimeStamps()[0]);
		assertEquals("[100.0] [200.0]", ys(charts.get("jvmlog h1 srv1"), "jvmused") + " " + ys(charts.get("jvmlog h1 srv1"), "jvmtotal"));
		db.exec(LogDBCfg.getInstance().getDdlONLINEUSER("onlineuserlog"));
		db.execute("insert into onlineuserlog values (?, ?, ?)", "h2", "2024-01-01 10:00:00", 5);
		assertEquals("[5.0]", ys(charts("在线用户图表").get("onlineuserlog h2"), "usercount"));
	}

	@Test
	void fileSearchListsTheMatchingFilesOfTheNCHome() throws Exception {
		// substring(2) drops the "tm" prefix, so tm123.dump becomes the pattern *123.dump.
		Dialogs.answer(Dialogs.await(() -> click("文件查找")), "*" + NAME.substring(2));
		HashVO[] rows = ((HashVOTableModel) ((TablePanel) tab("文件查找")).getJTable().getModel()).getData();
		assertEquals(1, rows.length);
		// The path is relative to the NC home, and 9 is the file's byte size.
		assertEquals("logs/srv1/" + NAME + " 9", rows[0].getStringValue("path") + " " + rows[0].getStringValue("size"));
		JDialog d = Dialogs.await(() -> click("文件查找"));
		// A name with an x prefix matches nothing, so a message replaces the tab.
		assertEquals("没有找到文件：x" + NAME, Dialogs.message(() -> Dialogs.answer(d, "x" + NAME)));
	}

	@Test
	void fileDownloadCopiesAFileOfTheNCHomeAndRefusesOneOutsideIt() throws Exception {
		JDialog d = Dialogs.await(() -> click("文件下载"));
		// The fields are the path under the NC home and the local target folder.
		assertTrue(Dialogs.message(() -> Dialogs.fill(d, "logs/srv1/" + NAME, "target/tm")).startsWith("文件已下载到："));
		assertEquals("heap dump", Files.readString(Paths.get("target/tm", NAME)));
		JDialog d2 = Dialogs.await(() -> click("文件下载"));
		// A path that climbs out of the NC home is refused by name.
		assertEquals("文件不在NC home下：../pom.xml", Dialogs.message(() -> Dialogs.fill(d2, "../pom.xml", "target/tm")));
	}

	@Test
	void cacheAnalysisCountsAndSortsTheClientsCacheBySize() throws Exception {
		// Nothing listens on other; it serves the connection-failure case.
		String port = String.valueOf(TestEnv.freePort()), other = String.valueOf(TestEnv.freePort());
		// A client process is started with the -cache option on port, for the snapshot command to
		// analyse.
		Process client = TestEnv.startNCClient("srv1", "wangwu", Integer.parseInt(port), "-cache");
		try {
			// A fixed wait before the client's port is used.
			Thread.sleep(2000);
			Dialogs.fill(Dialogs.await(() -> click("分析缓存快照")), "localhost", port);
			String[] lines = ((EditorPanel) tab("缓存快照分析")).getJTextArea().getText().split("\n");
			long a = Long.parseLong(lines[4].split("\t")[1]), b = Long.parseLong(lines[5].split("\t")[1]);
			// The total must equal a + b, and a >= b shows the items are sorted largest first; for
			// sizes 300 and 100 the line reads 总大小：400.
			assertEquals("缓存项数：2 总大小：" + (a + b) + " true", lines[0] + " " + lines[1] + " " + (a >= b));
			JDialog d = Dialogs.await(() -> click("分析缓存快照"));
			assertEquals("网络连接失败，请检查地址和端口！！", Dialogs.message(() -> Dialogs.fill(d, "localhost", other)));
		} finally {
			// waitFor makes sure the process has exited before the next test.
			client.destroy();
			client.waitFor();
		}
	}
}
