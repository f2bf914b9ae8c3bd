package nc.monitor.service.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Text2HashVO;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.clientonline.ClientMonitorPanel;
import nc.monitor.ui.pub.*;
import nc.ui.pub.ButtonObject;

/**
 * The client monitor with two NC client stand-ins logged in (zhangsan on srv1 with compression and
 * cache, lisi on srv2): the client table, the online-user chart and OVERVIEW portal, the records,
 * and the real-time monitoring of a client.
 */
public class ClientMonitorTest {
	static MainFrame mf;
	/**
	 * Part of the tree leaf names, such as "client-" + host.
	 */
	static String host = ServerEnv.getHostName();
	static List<Process> clients = new ArrayList<Process>();
	/**
	 * zhangsan's monitor port, used again by the real-time monitor test.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		TestEnv.startCenter();
		port = TestEnv.freePort();
		client("srv1", "zhangsan", port, "-compress", "-cache");
		client("srv2", "lisi", TestEnv.freePort());
		// Waits up to 90 s so that the table starts with both clients.
		TestEnv.until(() -> ((HashVO[]) TestEnv.call("clientmonitor", "queryClientData", null)).length == 2);
		mf = TestEnv.startClient();
	}

	@AfterAll
	static void stop() throws Exception {
		// All processes are destroyed first and then awaited, so they stop in parallel.
		for (Process p : clients)
			p.destroy();
		for (Process p : clients)
			p.waitFor();
	}

	static void client(String server, String user, int port, String... flags) throws Exception {
		clients.add(TestEnv.startNCClient(server, user, port, flags));
	}

	static void click(String name, boolean common) {
		// Passes the common flag through; OVERVIEW and 客户端实时监控 are clicked with true.
		mf.buttonClicked(new ButtonObject(name, name, name), common);
	}

	static void open(String leaf) throws Exception {
		// Selects the node on the event thread first, as a user's double-click would, and then
		// calls the double-click handler.
		ExTreeNode n = StatContext.getInstance().getTreePanel().getNode("test", "客户端监控", leaf);
		SwingUtilities.invokeAndWait(() -> {
			StatContext.getInstance().getTreePanel().getTree().setSelectionPath(new TreePath(n.getPath()));
			mf.getButtonHandler().doDoubleclickTree(n);
		});
	}

	static JTable table() {
		return StatContext.getInstance().getWorkPane().getTable().getJTable();
	}

	static String cell(int row, String key) {
		// Reads by column key through HashVOTableModel rather than by column index; a null value
		// becomes "null".
		return String.valueOf(((HashVOTableModel) table().getModel()).getValue(row, key));
	}

	static String users() {
		String s = "";
		// Joins the user codes in table row order with spaces; an empty table gives "".
		for (int i = 0; i < table().getRowCount(); i++)
			s += cell(i, "用户编码") + " ";
		return s.trim();
	}

	/** 显示过滤: the texts (IP, user id, user code) and combo indexes (compress, cache), then 确定. */
	static void filter(String users, String ip, String id, String code, int compress, int cache) throws Exception {
		// Clicked on its own thread, because the filter dialog blocks the thread that opens it
		// until it closes.
		new Thread(() -> click("显示过滤", false)).start();
		JDialog d = null;
		// Polls up to 100 times at 50 ms for the dialog by its title; if it never shows, d stays
		// null and find throws.
		for (int i = 0; i < 100 && d == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals("过滤条件设置"))
					d = (JDialog) w;
		}
		List<JTextField> f = Dialogs.find(d, JTextField.class);
		// Text fields in order: IP, user id, user code.
		f.get(0).setText(ip);
		f.get(1).setText(id);
		f.get(2).setText(code);
		// Combo indexes as the tests use them: compress 1 leaves zhangsan, who compresses, and
		// cache 2 leaves lisi, who does not cache.
		Dialogs.find(d, JComboBox.class).get(0).setSelectedIndex(compress);
		Dialogs.find(d, JComboBox.class).get(1).setSelectedIndex(cache);
		// press returns at once, and until then waits for the rows to become the expected users.
		Dialogs.press(Dialogs.button(d, "确定"));
		TestEnv.until(() -> users().equals(users));
	}

	@Test
	void clientTableListsClientsNewestFirstRefreshesFiltersAndClears() throws Exception {
		open("client-" + host);
		assertEquals(2, table().getRowCount());
		// The first row's ts must not be earlier than the second's, compared as strings.
		assertTrue(cell(0, "ts").compareTo(cell(1, "ts")) >= 0);
		// Row order between the two clients is not fixed, so z is the index of zhangsan's row.
		int z = cell(0, "用户编码").equals("zhangsan") ? 0 : 1;
		// Expects name, id, IP, compress true and cache true from zhangsan's -compress and -cache
		// flags, and IE false.
		assertEquals("张三 1001Z01000000000001A 127.0.0.1 true true false", cell(z, "用户名") + " "
				+ cell(z, "用户id") + " " + cell(z, "ip地址") + " " + cell(z, "是否压缩") + " "
				+ cell(z, "启用缓存") + " " + cell(z, "是否IE"));
		assertEquals("false false", cell(1 - z, "是否压缩") + " " + cell(1 - z, "启用缓存"));
		assertTrue(Double.parseDouble(cell(z, "jvmused")) > 0
				&& Double.parseDouble(cell(z, "network-read-max")) >= Double.parseDouble(cell(z, "network-read-min")));

		// Login returns the session id that the logout below needs.
		String id = TestEnv.nc("srv1", "/login?user=wangwu&host=h3");
		click("刷新", false);
		// The new session sorts first.
		assertEquals("wangwu", cell(0, "用户编码"));
		assertEquals(3, table().getRowCount());
		TestEnv.nc("srv1", "/logout?id=" + id);
		click("刷新", false);
		assertEquals(2, table().getRowCount());

		// The IP prefix 10.9. matches no client. Each later filter leaves exactly one user:
		// 127.0.0 with the id part 0002A gives lisi, and the code part zhang gives zhangsan.
		filter("", "10.9.", "", "", 0, 0);
		filter("lisi", "127.0.0", "0002A", "", 0, 0);
		filter("zhangsan", "", "", "zhang", 0, 0);
		filter("lisi", "", "", "", 0, 2);
		filter("zhangsan", "", "", "", 1, 0);
		click("清空", false);
		assertEquals(0, table().getRowCount());
	}

	@Test
	void onlineUserChartMovesAndOverviewShowsTheSameCount() throws Exception {
		open("在线用户-" + host);
		assertEquals("2", cell(0, "在线用户数"));
		Stat stat = StatContext.getInstance().getCurStat();
		// The interval must be 5. The refresher is stopped once a point exists, so the last point
		// stays at the two-user count.
		assertEquals(5, stat.getRefresher().getInterval());
		ChartViewerModel m = (ChartViewerModel) stat.getEventHandler().getModel("allServer");
		TestEnv.until(() -> m.getPoints("在线用户数").size() > 0);
		stat.getRefresher().setRun(false);
		assertEquals(2.0f, m.getPoints("在线用户数").getLast().getY());

		// Opens OVERVIEW on the event thread, then answers the auto-refresh dialog with "1" so the
		// portals refresh quickly.
		SwingUtilities.invokeAndWait(() -> click("OVERVIEW", true));
		Dialogs.answer(Dialogs.await(() -> click("自动刷新设置", false)), "1");
		// Picks, in the selected tab, the chart panel that has an "在线用户" viewer.
		ChartViewerModel o = Dialogs.find(tab(), ChartViewerPanel.class).stream()
				.filter(p -> p.getViewers().containsKey("在线用户")).findFirst().get()
				.getViewers().get("在线用户").getModel();
		TestEnv.until(() -> o.getPoints("在线用户").size() > 0);
		// Stops the overview's refresher so it does not keep running into later tests.
		StatContext.getInstance().getCurStat().getRefresher().setRun(false);
		assertEquals(2.0f, o.getPoints("在线用户").getLast().getY());
	}

	@Test
	void eachSampleWritesClientAndOnlineUserRecords() throws Exception {
		// Waits until the last onlineuser record reads 2. The last two client records must then be
		// the two users, in either order.
		TestEnv.until(() -> "2".equals(last("onlineuser", 1)));
		String users = last("client", 2) + last("client", 1);
		assertTrue(users.equals("zhangsanlisi") || users.equals("lisizhangsan"), users);
	}

	/** The user count or code of a record of logs/record/&lt;kind&gt;.log, counted from the end. */
	static String last(String kind, int back) {
		try {
			// Splits the record file on "$$". Any failure, such as a missing file or fewer rows
			// than back, gives null, so until keeps polling.
			HashVO[] rows = new Text2HashVO().convertToVO("logs/record/" + kind + ".log", "$$");
			// back 1 is the last row; the column is usercode for client records and usercount
			// otherwise.
			return rows[rows.length - back].getStringValue(kind.equals("client") ? "usercode" : "usercount");
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void realTimeMonitorRunsEachCommandOnAClient() throws Exception {
		SwingUtilities.invokeAndWait(() -> click("客户端实时监控", true));
		ClientMonitorPanel p = Dialogs.find(tab(), ClientMonitorPanel.class).get(0);
		List<JTextField> f = Dialogs.find(p, JTextField.class);
		// The label is spaced out, and button() matches it exactly.
		AbstractButton connect = Dialogs.button(p, " 连 接 ");
		// The third text field takes the port: zhangsan's monitor port.
		f.get(2).setText(String.valueOf(port));
		SwingUtilities.invokeAndWait(() -> connect.doClick());
		// After connecting, every line of the foot editor's text must end in RUNNABLE.
		for (String line : text().split("\n"))
			assertTrue(line.endsWith("RUNNABLE"), line);

		// run returns the editor text only after the command's click has finished on the event
		// thread.
		assertTrue(run("线程列表(all)", null).contains("WAITING"));
		assertTrue(run("线程堆栈", "main").startsWith("\"main\" id="));
		assertTrue(run("缓存", null).startsWith("cache on: "));
		// The port accepts connections but nothing ever reads or writes, so the read times out.
		// The press returns at once, and the empty action only waits for the timeout dialog that
		// the press brings up.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // accepts, never answers
			f.get(2).setText(String.valueOf(silent.getLocalPort()));
			Dialogs.press(connect);
			Thread.sleep(5000);
			assertEquals("Read timed out", Dialogs.message(() -> {}));
		}

		// A fresh free port has no listener, so the connection fails.
		f.get(2).setText(String.valueOf(TestEnv.freePort()));
		assertEquals("网络连接失败，请检查地址和端口！！", Dialogs.message(() -> Dialogs.press(connect)));
		// Emptying the second field gives the empty address-or-port message.
		f.get(1).setText("");
		assertEquals("客户端地址和端口不能为空！", Dialogs.message(() -> Dialogs.press(connect)));
	}

	static Container tab() {
		// The selected work tab, searched for panels and charts.
		return (Container) StatContext.getInstance().getWorkPane().getSelectedComponent();
	}

	static String text() {
		return StatContext.getInstance().getWorkPane().getFootTabbedPane().getEditor().getJTextArea().getText();
	}

	/** Chooses the command, sets the thread field (null: leaves the placeholder) and presses 确定. */
	static String run(String command, String thread) throws Exception {
		ClientMonitorPanel p = Dialogs.find(tab(), ClientMonitorPanel.class).get(0);
		// The panel's first text field is the thread detail field.
		JTextField detail = Dialogs.find(p, JTextField.class).get(0);
		if (thread != null)
			detail.setText(thread);
		// The command is chosen by its item text.
		Dialogs.find(p, JComboBox.class).get(0).setSelectedItem(command);
		SwingUtilities.invokeAndWait(() -> Dialogs.button(p, " 确 定 ").doClick());
		return text();
	}
}
