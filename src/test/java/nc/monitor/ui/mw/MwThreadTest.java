/*
 * Tests the thread monitor tab for one server and for ALL, the dbmonitor service and the database
 * tab, all in one client started once for the class. Threads are made by sending requests to srv1
 * or srv2 that hold or run the SQL for some seconds, and each returns the thread name that rows
 * are looked up by. Helpers run every UI step on the event thread through ui; clicks that open a
 * modal dialog go through Dialogs.await or Dialogs.message, or through a separate thread. open
 * copies the operators into LogDB when the tab asks, and the tests depend on the three operators
 * this leaves for domain test.
 */
package nc.monitor.ui.mw;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.SqlFormatter;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.db.DBMonitor;
import nc.monitor.service.db.DBSourceInfoHolder;
import nc.monitor.service.db.DbSourceInfo;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.pub.*;
import nc.ui.pub.ButtonObject;

/**
 * The thread monitor tab (one server and ALL), the dbmonitor service and the DB tab.
 */
public class MwThreadTest {
	/**
	 * The cuserid values of 张三 (ZS) and 李四 (LS); the tests check that the tab maps them to those
	 * names.
	 */
	static final String ZS = "1001Z01000000000001A", LS = "1001Z01000000000002A";
	/**
	 * The SQL the running requests execute; it is expected in the sql stack, in the single-thread
	 * detail and in formatting.
	 */
	static final String SQL = "select cuserid,user_name from sm_user where user_code='zhangsan'";
	static MainFrame mf;

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
		// Clearing the operators makes the first open go through the copy prompt.
		LogDB.getLogDB().exec("delete from operator where domain='test'");
	}

	/**
	 * Waits for the runnable to finish and rethrows checked exceptions unchecked, so it can be
	 * used inside lambdas.
	 */
	static void ui(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void click(String name) {
		ui(() -> mf.buttonClicked(new ButtonObject(name, name, name), false));
	}

	static void popup(String item) {
		// Sends the popup item's text as the action command straight to the handler, as if that
		// item had been chosen.
		ui(() -> handler().actionPerformed(new ActionEvent(table(), 0, item)));
	}

	static JTable table() {
		return StatContext.getInstance().getWorkPane().getTable().getJTable();
	}

	static HashVOTableModel model() {
		return (HashVOTableModel) table().getModel();
	}

	static String detail() {
		return handler().getShowDetailFrame().getText();
	}

	/** A click on a row of the thread table; the foot tabs. */
	static WorkTabbedPane clickRow(int r) {
		// Clicks two pixels inside the first cell of row r, so the table's mouse listener fills
		// the foot tabs for that row.
		Rectangle cell = table().getCellRect(r, 0, true);
		ui(() -> table().dispatchEvent(new MouseEvent(table(), MouseEvent.MOUSE_CLICKED, 0, 0,
				cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1)));
		return StatContext.getInstance().getWorkPane().getFootTabbedPane();
	}

	/**
	 * Searches by thread name and server columns; -1 when the thread is not shown, which the
	 * assertions test as row < 0.
	 */
	static int row(String server, String thread) {
		for (int i = 0; i < model().getRowCount(); i++)
			if (thread.equals(model().getValue(i, "线程名称")) && server.equals(model().getValue(i, "服务")))
				return i;
		return -1;
	}

	static void select(String thread) {
		// Looks the thread up on srv1 only.
		int r = row("srv1", thread);
		ui(() -> table().setRowSelectionInterval(r, r));
	}

	static String req(String server, String user, String addr, String more) throws Exception {
		return TestEnv.nc(server, "/request?user=" + user + "&addr=" + addr + "&" + more);
	}

	/** A request of 张三 running its SQL for the seconds. */
	static String running(String server, int s) throws Exception {
		// s is in seconds; for example running("srv1", 20) sends ms=20000, and the module and SQL
		// are URL-encoded as UTF-8.
		return req(server, ZS, "10.0.0.7", "method=IQry.find&ms=" + s * 1000 + "&module="
				+ URLEncoder.encode("销售订单", "UTF-8") + "&sql=" + URLEncoder.encode(SQL, "UTF-8"));
	}

	/** Opens the thread tab from the tree, copying the operators when it asks. */
	static void open(String server) throws Exception {
		ExTreeNode leaf = StatContext.getInstance().getTreePanel().getNode("test", "线程监控", server);
		Runnable open = () -> ui(() -> mf.getButtonHandler().doDoubleclickTree(leaf));
		// With operators already present, the tab opens without a prompt.
		if (LogDB.getLogDB().queryVOBySql("select top 1 * from operator where domain='test'").length > 0) {
			open.run();
			return;
		}
		JDialog ask = Dialogs.await(open);
		assertEquals("test没有操作员信息,是否需要同步操作员信息?", Dialogs.pane(ask).getMessage());
		ui(() -> Dialogs.answer(ask, JOptionPane.YES_OPTION));
		// An empty task on the event thread returns only after the events posted by the answer
		// have been handled.
		ui(() -> {});
	}

	static MwThreadEventHandler handler() {
		return (MwThreadEventHandler) StatContext.getInstance().getCurStat().getEventHandler();
	}

	/** 显示过虑: the dialog, made by the tab's first refresh, shows. */
	static JDialog filterDlg() throws Exception {
		// The click runs on a new thread because the filter dialog is modal and would block; the
		// test polls until it shows.
		new Thread(() -> click("显示过虑")).start();
		TestEnv.until(handler().getViewFilterDlg()::isShowing);
		return handler().getViewFilterDlg();
	}

	/** Filters by status, 显示服务 and the texts cost, user code, user name, address, method. */
	static void filter(String status, boolean service, String... texts) throws Exception {
		JDialog d = filterDlg();
		List<JTextField> f = Dialogs.find(d, JTextField.class);
		// Pads the texts with nulls to the five fields, so trailing fields not given are set to
		// null.
		String[] v = Arrays.copyOf(texts, 5);
		ui(() -> {
			for (int i = 0; i < v.length; i++)
				f.get(i).setText(v[i]);
			Dialogs.find(d, JComboBox.class).get(0).setSelectedItem(status);
			Dialogs.find(d, JCheckBox.class).get(0).setSelected(service);
		});
		Dialogs.pressed(Dialogs.button(d, "确 定"));
		ui(() -> {});
	}

	@Test
	void openingCopiesOperatorsListsThreadsAndFillsTheFootTabs() throws Exception {
		// Deleting the operators makes this open copy them, after which domain test holds three.
		LogDB.getLogDB().exec("delete from operator where domain='test'");
		String a = running("srv1", 20);
		open("srv1");
		assertEquals(3, LogDB.getLogDB().queryVOBySql("select * from operator where domain='test'").length);
		int r = row("srv1", a);
		assertEquals("张三", model().getValue(r, "操作员姓名"));
		assertEquals("zhangsan", model().getValue(r, "操作员编码"));

		// A second thread, for 李四, started after the tab opened; only a refresh shows it.
		String b = req("srv1", LS, "10.0.0.8", "hold=20000");
		click("刷新");
		assertEquals("李四", model().getValue(row("srv1", b), "操作员姓名"));

		WorkTabbedPane foot = clickRow(row("srv1", a));
		HashVOTableModel sqls = (HashVOTableModel) foot.getTable("sql堆栈").getJTable().getModel();
		// Row 0 is a summary line of the count; row 1 is the statement itself, still running.
		assertTrue(sqls.getValue(0, "sql").toString().startsWith("sql执行数量总计=1;"));
		assertEquals(SQL, sqls.getValue(1, "sql"));
		assertEquals("正在执行", sqls.getValue(1, "执行状态"));
		assertTrue(foot.getEditor("Thread堆栈").getJTextArea().getText().contains("sleep"));

		click("汇总显示");
		assertTrue(detail().contains("thread=" + a));
	}

	@Test
	void allListsBothServersAndGarbageThreads() throws Exception {
		// a runs on srv1, b and the garbage thread g on srv2.
		String a = running("srv1", 20), b = req("srv2", LS, "10.0.0.8", "hold=20000");
		String g = req("srv2", LS, "10.0.0.8", "hold=20000&garbage=true");
		open("ALL");
		assertTrue(row("srv1", a) >= 0 && row("srv2", b) >= 0 && row("srv2", g) >= 0);
		assertTrue(clickRow(row("srv2", b)).getEditor("Thread堆栈").getJTextArea().getText()
				.startsWith(b + "\n"));
		// The garbage view keeps only g, across both servers.
		click("垃圾线程");
		assertTrue(row("srv2", g) >= 0 && row("srv2", b) < 0 && row("srv1", a) < 0);

		String g1 = req("srv1", LS, "10.0.0.8", "hold=20000&garbage=true");
		open("srv1");
		click("垃圾线程");
		assertTrue(row("srv1", g1) >= 0 && row("srv1", a) < 0);
		// On a single server the garbage view also turns the table text red.
		assertEquals(Color.RED, table().getForeground());
	}

	@Test
	void viewFilterAppliesEachField() throws Exception {
		String a = running("srv1", 20), b = req("srv1", LS, "10.0.0.8", "method=IUser.save&hold=20000");
		open("srv1");
		// A cost threshold above any running thread's cost hides both.
		filter(" ", false, "100000000");
		assertTrue(row("srv1", a) < 0 && row("srv1", b) < 0);
		// Cost 0 with user code lisi shows only b.
		filter(" ", false, "0", "lisi");
		assertTrue(row("srv1", a) < 0 && row("srv1", b) >= 0);
		// With a cost that is not a number, only b is still shown.
		filter(" ", false, "abc");
		assertTrue(row("srv1", a) < 0 && row("srv1", b) >= 0);
		filter(" ", false, "0", "", "张三");
		assertTrue(row("srv1", a) >= 0 && row("srv1", b) < 0);
		filter(" ", false, "0", "", "", "0.0.8");
		assertTrue(row("srv1", a) < 0 && row("srv1", b) >= 0);
		filter(" ", false, "0", "", "", "", "IQry");
		assertTrue(row("srv1", a) >= 0 && row("srv1", b) < 0);
		// Status RUNNABLE hides both; TIMED_WAITING with service threads shown lists a and the
		// service timer.
		filter("RUNNABLE", false, "0");
		assertTrue(row("srv1", a) < 0 && row("srv1", b) < 0);
		filter("TIMED_WAITING", true, "0");
		assertTrue(row("srv1", a) >= 0 && row("srv1", "NC-Service-Timer") >= 0);
		filter("RUNNABLE", true, "0", "", "", "", "IQry");
		// 默 认 resets the filter set just above: b comes back and service threads are hidden again.
		Dialogs.pressed(Dialogs.button(filterDlg(), "默 认"));
		ui(() -> {});
		assertTrue(row("srv1", b) >= 0 && row("srv1", "NC-Service-Timer") < 0);
	}

	@Test
	void debugSwitchesChangeTheServer() throws Exception {
		String a = running("srv1", 20), b = req("srv1", LS, "10.0.0.8", "hold=20000");
		open("srv1");
		// Shows service threads, which the service debug switch checks below need.
		filter(" ", true, "0");
		click("全局调试开");
		click("刷新");
		assertEquals("是", model().getValue(row("srv1", b), "调试模式"));
		click("全局调试关");
		click("刷新");
		assertEquals("否", model().getValue(row("srv1", b), "调试模式"));

		JDialog d = Dialogs.await(() -> click("选择调试用户"));
		JTable users = Dialogs.find(d, JTable.class).get(0);
		ui(() -> Dialogs.find(d, JTextField.class).get(0).setText("li"));
		Dialogs.pressed(Dialogs.button(d, "查询"));
		// Querying "li" finds 李四 first; 全部 then lists all three users.
		assertEquals(LS, ((HashVOTableModel) users.getModel()).getValue(0, "cuserid"));
		Dialogs.pressed(Dialogs.button(d, "全部"));
		assertEquals(3, users.getRowCount());
		// Finds the row whose third column holds ZS: 0, else 1, else 2.
		int zs = ZS.equals(users.getValueAt(0, 2)) ? 0 : ZS.equals(users.getValueAt(1, 2)) ? 1 : 2;
		ui(() -> users.setRowSelectionInterval(zs, zs));
		Dialogs.pressed(Dialogs.button(d, "确定"));
		ui(() -> {});
		click("刷新");
		// Only the chosen user's thread is in debug mode.
		assertEquals("是", model().getValue(row("srv1", a), "调试模式"));
		assertEquals("否", model().getValue(row("srv1", b), "调试模式"));
		click("取消用户调试");
		click("刷新");
		assertEquals("否", model().getValue(row("srv1", a), "调试模式"));

		click("服务线程调试开");
		click("刷新");
		assertEquals("是", model().getValue(row("srv1", "NC-Service-Timer"), "调试模式"));
		click("服务线程调试关");
		click("刷新");
		assertEquals("否", model().getValue(row("srv1", "NC-Service-Timer"), "调试模式"));
	}

	@Test
	void linkDatabaseAndOperatorOfTheSelectedThread() throws Exception {
		String a = running("srv1", 20);
		open("srv1");
		WorkTabbedPane pane = StatContext.getInstance().getWorkPane();
		int tab = pane.getSelectedIndex();
		ui(() -> table().clearSelection());
		// With no row selected, every linked action must refuse with a message and open nothing.
		assertEquals("请先选择一行要联查的线程！", Dialogs.message(() -> click("联查数据库")));
		assertEquals("请先选择一行要联查的线程！", Dialogs.message(() -> click("联查操作员")));
		assertEquals("请先选择一行要联查的线程！", Dialogs.message(() -> popup("联查业务")));
		assertEquals("请先选择一行要查看的线程！", Dialogs.message(() -> popup("单个线程")));
		assertEquals("请先选择一行要kill的线程！", Dialogs.message(() -> popup("kill")));

		select(a);
		// 联查数据库 asks for confirmation, then opens the design database tab with a session query
		// whose result has client_identifier set to server#thread.
		JDialog ds = Dialogs.await(() -> click("联查数据库"));
		ui(() -> Dialogs.answer(ds, JOptionPane.OK_OPTION));
		ui(() -> {});
		assertTrue(pane.getTitleAt(pane.getSelectedIndex()).startsWith("test-design-数据库监控"));
		assertTrue(pane.getEditor().getJTextArea().getText().contains("v$session"));
		HashVOTableModel link = (HashVOTableModel) pane.getFootTabbedPane().getTable("执行结果")
				.getJTable().getModel();
		assertEquals("srv1#" + a, link.getValue(0, "client_identifier"));
		assertEquals("NC65", link.getValue(0, "username"));

		// Linking switched to the database tab, so the thread tab is made current again before
		// selecting.
		ui(() -> pane.setSelectedIndex(tab));
		select(a);
		JDialog ds2 = Dialogs.await(() -> click("联查操作员"));
		ui(() -> Dialogs.answer(ds2, JOptionPane.OK_OPTION));
		ui(() -> {});
		assertTrue(detail().contains("<email>zhangsan@example.com</email>"));
	}

	@Test
	void killSingleThreadAndBusiness() throws Exception {
		// 200 seconds keeps a running its SQL for the whole test.
		String a = running("srv1", 200), c = req("srv1", LS, "10.0.0.8", "hold=20000");
		open("srv1");
		select(a);
		// kill needs a thread in debug mode that is running SQL; c is in debug mode after the
		// switch but only holds, so it is refused.
		assertEquals("只有调试模式的的线程可以被kill！", Dialogs.message(() -> popup("kill")));
		click("全局调试开");
		click("刷新");
		select(c);
		assertEquals("只有正在执行sql的线程可以被kill！", Dialogs.message(() -> popup("kill")));
		select(a);
		popup("单个线程");
		SingleThreadDetail std = handler().getSTD();
		JTextArea text = Dialogs.find(std.getContentPane(), JTextArea.class).get(0);
		assertTrue(std.isVisible() && text.getText().contains("线程名称:" + a));
		// The text is emptied so that the refresh button is shown to fill it again.
		ui(() -> text.setText(""));
		Dialogs.pressed(Dialogs.button(std.getContentPane(), "刷新"));
		int at = text.getText().indexOf(SQL);
		// Selects the SQL in the text; 格式化 replaces only the selection with the formatted
		// statement.
		ui(() -> text.select(at, at + SQL.length()));
		Dialogs.pressed(Dialogs.button(std.getContentPane(), "格式化"));
		assertEquals(new SqlFormatter().format(SQL), text.getSelectedText());
		Dialogs.pressed(Dialogs.button(std.getContentPane(), "关闭"));
		// Closing hides the detail window and clears its text.
		assertTrue(!std.isVisible() && text.getText().isEmpty());

		// 联查业务 works on the thread still selected, a.
		popup("联查业务");
		assertTrue(detail().contains("操作员编码:zhangsan\n") && detail().contains("打开节点:销售订单\n"));

		select(a);
		assertEquals("kill the thread success！", Dialogs.message(() -> popup("kill")));
		click("全局调试关");
		// The kill takes effect on the server later, so the tab is refreshed until a disappears.
		TestEnv.until(() -> {
			click("刷新");
			return row("srv1", a) < 0;
		});
	}

	@Test
	void dbTabOpensFromTheTreeAndRunsSql() throws Exception {
		ExTreeNode leaf = StatContext.getInstance().getTreePanel().getNode("test", "数据库监控", "design");
		ui(() -> mf.getButtonHandler().doDoubleclickTree(leaf));
		WorkTabbedPane pane = StatContext.getInstance().getWorkPane();
		assertTrue(pane.getTitleAt(pane.getSelectedIndex()).startsWith("test-design-数据库监控"));
		JTextArea sql = pane.getEditor().getJTextArea();
		// A new database tab starts with an editable, empty SQL editor.
		assertTrue(sql.isEditable() && sql.getText().isEmpty());
		ui(() -> sql.setText("select user_code from sm_user order by user_code"));
		click("执行");
		// Ordered by user_code, lisi comes first.
		assertEquals("lisi", ((HashVOTableModel) pane.getFootTabbedPane().getTable("执行结果").getJTable()
				.getModel()).getValue(0, "user_code"));
		ui(() -> sql.setText("select * from nosuch"));
		// The error from the database names the missing table in upper case.
		assertTrue(Dialogs.message(() -> click("执行")).contains("NOSUCH"));
	}

	@Test
	void dbmonitorRunsSqlPublishesAndChecksTheDataSources() throws Exception {
		Class<?>[] two = { String.class, String.class };
		// An unknown data source name comes back as a RemoteException value.
		assertTrue(TestEnv.call("dbmonitor", "exec", two, "nosuch", "select 1") instanceof RemoteException);
		running("srv2", 20);
		DbSourceInfo info = DBSourceInfoHolder.getInstance().getDBserverInfo("design");
		// check is called on the service instance itself and repeated until the SQL running on
		// srv2 shows as an active session.
		TestEnv.until(() -> {
			((DBMonitor) ServiceHolder.getInstance().getServer("dbmonitor")).check(info);
			return info.getActiveSession() > 0;
		});
		// queryDBInfo returns the info that check updated, with its active sessions and last check
		// time.
		DbSourceInfo[] infos = (DbSourceInfo[]) TestEnv.call("processmonitor", "queryDBInfo", null);
		assertTrue(infos[0].getActiveSession() > 0 && infos[0].getLastcheckts() != null);
	}
}
