/*
 * Each test drives the log extraction tab of one shared client from end to end. It opens the tab
 * on the event thread, clicks a toolbar button through MainFrame.buttonClicked and fills the
 * dialog that opens. It then waits for the completion text in the tab's text area and checks the
 * LogDB tables that the extraction wrote. Records come from requests sent to srv1 and srv2 through
 * TestEnv.nc, or from log lines written by record. Users and counts are built from System.nanoTime
 * so that rows left by earlier runs don't match. The static progress dialog is hidden after every
 * test, so each test starts with it closed.
 */
package nc.monitor.ui.loganalyze;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.LogTool;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.pub.MainFrame;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonObject;

/**
 * Log extraction: the tab's buttons, the dialogs, the loganalyze service's queries and the local
 * log tables.
 */
public class LogAnalyzeTest {
	/**
	 * Started once for the whole class and reused by every test.
	 */
	static MainFrame mf;

	/**
	 * The tests expect this name in the host column of extracted rows, in the tree node path and
	 * in the clock-check message.
	 */
	static String host = ServerEnv.getHostName();

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
	}

	@BeforeEach
	void openTab() throws Exception {
		// invokeAndWait makes the extraction tab current before the test body runs, so text() and
		// the clicks act on that tab.
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(
				StatContext.getInstance().getTreePanel().getNode("test", "日志抽取", host)));
	}

	@AfterEach
	void hideProgress() {
		// prodlg is static and outlives a test, and the cancel test asserts that it is not
		// visible.
		LogEventhandler.prodlg.setVisible(false);
	}

	static void click(String name) {
		// Runs on the calling thread, not the event thread; tests that expect a dialog wrap the
		// call in Dialogs.await.
		mf.buttonClicked(new ButtonObject(name, name, name), false);
	}

	static String text() {
		return StatContext.getInstance().getWorkPane().getEditor().getJTextArea().getText();
	}

	static String ago(int seconds) {
		// The multiplication is done in long; for example ago(60) gives a begin time one minute
		// back, so records made just before fall inside the range.
		return new SimpleDateFormat(Toolkit.TIME_FORMAT).format(new Date(System.currentTimeMillis() - seconds * 1000L));
	}

	static void awaitText(String s) throws Exception {
		TestEnv.until(() -> text().contains(s));
	}

	/** Waits for the end of the extraction: progress at 100%. */
	static void awaitEnd() throws Exception {
		// The completion text alone is not enough: the progress bar of prodlg must also read 100.
		awaitText("全部查询结束!");
		assertEquals(100, Dialogs.find(LogEventhandler.prodlg, JProgressBar.class).get(0).getValue());
	}

	static HashVO[] rows(String sql) throws Exception {
		return LogDB.getLogDB().queryVOBySql(sql);
	}

	/**
	 * Sets ts to the current time, then takes kv in pairs as name and value; for example
	 * ("usercode", "c1", "cpu", "12") sets usercode=c1 and cpu=12, and an odd length throws at
	 * kv[i + 1].
	 */
	static HashVO record(String kind, String... kv) {
		HashVO vo = new HashVO();
		vo.setAttributeValue("ts", Toolkit.getCurTime());
		for (int i = 0; i < kv.length; i += 2)
			vo.setAttributeValue(kv[i], kv[i + 1]);
		// The returned vo carries the ts that was written, which callers use as the begin time.
		LogTool.createLogger("record", kind, kind).info(vo.toString0());
		return vo;
	}

	@Test
	void clearEmptiesTheTab() throws Exception {
		StatContext.getInstance().getWorkPane().appendTextCurIdx("old");
		click("清空");
		assertEquals("", text());
	}

	@Test
	void nclogExtractsBothServersLogsIntoNewThenRecoveredTables() throws Exception {
		String user = "nl" + System.nanoTime();
		TestEnv.nc("srv1", "/request?user=" + user + "&method=A.a");
		TestEnv.nc("srv2", "/request?user=" + user + "&method=B.b");
		// Gives the servers time to write their log lines before the extraction reads them.
		Thread.sleep(500);
		// Dropping both tables makes the first pass start from tables that don't exist yet.
		LogDB.getLogDB().exec("drop table if exists nclogd");
		LogDB.getLogDB().exec("drop table if exists nclogsum");
		for (int run = 0; run < 2; run++) {
			JDialog d = Dialogs.await(() -> click("NCLOG"));
			List<JCheckBox> boxes = Dialogs.find(d, JCheckBox.class);
			// The last check box is cleared on the first pass and set on the second; both passes
			// must leave exactly two detail rows and two summary rows.
			boxes.get(boxes.size() - 1).setSelected(run == 1);
			// The fields are the begin time, an empty end, the detail and summary tables, the file
			// pattern and the record pattern, which requires a space right after the user name.
			Dialogs.fill(d, ago(60), "", "nclogd", "nclogsum", "*.log", "%user=" + user + " %");
			awaitEnd();
			HashVO[] detail = rows("select * from nclogd order by server");
			assertEquals(2, detail.length);
			assertEquals("srv1", detail[0].getStringValue("server"));
			assertTrue(detail[1].getStringValue("record").contains("method=B.b"));
			assertEquals(host, detail[1].getStringValue("host"));
			// One summary row per server for nc.log, each counting the single matching record.
			assertEquals(2, rows("select * from nclogsum where recordnum = 1 and filename = 'nc.log'").length);
		}
		// prodlg stays open after the extraction ends; only hideProgress closes it.
		assertTrue(LogEventhandler.prodlg.isVisible());
		assertTrue(text().contains("query String:select *.log from nclogs where ts >= "));
	}

	@Test
	void osRecordsOfTheHostGoToTheirTable() throws Exception {
		JDialog d = Dialogs.await(() -> click("MEMORY"));
		// A begin time far in the past lets every memory record qualify.
		Dialogs.fill(d, "2000-01-01 00:00:00");
		awaitEnd();
		HashVO[] all = rows("select * from memorylog");
		assertTrue(all.length > 0);
		// Every row must satisfy the column relation and belong to this host, so the count must
		// equal the total count.
		assertEquals(all.length, rows("select * from memorylog where total = used + free and total > 0 and host = '"
				+ host + "'").length);
	}

	@Test
	void jvmRecordsOfOneServerGoToJvmlog() throws Exception {
		JDialog d = Dialogs.await(() -> click("JVM"));
		// The third field limits the query to srv2, so jvmlog must hold rows for that server only.
		Dialogs.fill(d, ago(60), "", "srv2");
		awaitEnd();
		HashVO[] servers = rows("select server, count(*) n from jvmlog where jvmmax > 0 group by server");
		assertEquals(1, servers.length);
		assertEquals("srv2", servers[0].getStringValue("server"));
	}

	@Test
	void onlineUserRecordsInTheTimeRangeGoToOnlineuserlog() throws Exception {
		// Derived from System.nanoTime so that a row from an earlier run can't match.
		String count = String.valueOf(100000 + System.nanoTime() % 100000);
		HashVO vo = record("onlineuser", "usercount", count);
		JDialog d = Dialogs.await(() -> click("ONLINEUSER"));
		Dialogs.fill(d, vo.getStringValue("ts"));
		awaitEnd();
		assertEquals(1, rows("select * from onlineuserlog where usercount = " + count).length);
		assertEquals(0, rows("select * from onlineuserlog where ts < '" + vo.getStringValue("ts") + "'").length);
	}

	@Test
	void clientRecordsGoToClientlog() throws Exception {
		String code = "c" + System.nanoTime();
		record("client", "usercode", code, "clientip", "10.0.0.7", "cpu", "12", "isie", "true");
		// This button opens no dialog, so the extraction starts straight away.
		click("CLIENT");
		awaitEnd();
		HashVO[] r = rows("select * from clientlog where usercode = '" + code + "'");
		assertEquals("10.0.0.7", r[0].getStringValue("clientip"));
		assertEquals("true", r[0].getStringValue("isie"));
	}

	@Test
	void clockCheckRefusesANodeWhoseClockDiffersByMoreThan20s() throws Exception {
		// A second node in its own JVM, working directory target/node2, with the loganalyze
		// service only and CLOCK_OFFSET=60000, which the check is expected to reject.
		File dir = new File("target/node2");
		dir.mkdirs();
		int port = TestEnv.freePort();
		Files.writeString(new File(dir, "server.properties").toPath(), "port=" + port
				+ "\nservicecenter=false\nCLOCK_OFFSET=60000\npropfile=../test-conf/ncprop.xml\n");
		Files.writeString(new File(dir, "services.xml").toPath(), "<services><service><name>loganalyze</name>"
				+ "<server>nc.monitor.service.loganalyze.LogAnalyzer</server></service></services>");
		Process node = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dmonitor.conf=.",
				"nc.monitor.service.center.ServerEnv").directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out")).start();
		try {
			// Waits until the node's port accepts connections before it is registered.
			TestEnv.waitPort(port, true);
			// Adding the node and reloading the "test" resource makes the CPU dialog list two
			// servers, hence two check boxes.
			ServerEnv.getInstance().getProp().setProperty("nodes", "localhost:" + port);
			ResourceManager.getInstance().loadResource("test");
			JDialog d = Dialogs.await(() -> click("CPU"));
			assertEquals(2, Dialogs.find(d, JCheckBox.class).size());
			Dialogs.fill(d, ago(60));
			awaitText("请调整服务器时间！");
			assertTrue(text().contains(host + " 和 localhost:" + port + " 服务器时间相差"));
		} finally {
			// Kills the node and restores the node list even when an assertion fails, so later
			// tests see one server again.
			node.destroy();
			ServerEnv.getInstance().getProp().remove("nodes");
			ResourceManager.getInstance().loadResource("test");
		}
	}

	@Test
	void serviceListsFilesByNameAndQueriesOnlyThemWithoutAdminRights() throws Exception {
		// The parameter types of the remote methods, used by TestEnv.call.
		Class<?>[] s = { String.class }, ss = { String.class, String.class };
		TestEnv.nc("srv1", "/request?user=l1");
		TestEnv.nc("srv2", "/request?user=l2");
		Thread.sleep(500);
		// File names come back relative to the log root, prefixed with the server; a pattern
		// matching nothing gives an empty array.
		String[] files = (String[]) TestEnv.call("loganalyze", "queryRes", s, "select n*.log from nclogs");
		assertTrue(Arrays.asList(files).containsAll(Arrays.asList("srv1/nc.log", "srv2/nc.log")));
		assertEquals(0, ((String[]) TestEnv.call("loganalyze", "queryRes", s, "select x* from nclogs")).length);
		// A failed remote call comes back as a RemoteException value rather than being thrown.
		Object r = TestEnv.call("loganalyze", "query", ss, "select record from cpu where FILE_READ('pom.xml') is not null", "cpu.log");
		assertTrue(((RemoteException) r).getMessage().contains("Admin rights"));
		// A file path that climbs out of the log directory is reported as a missing log file.
		r = TestEnv.call("loganalyze", "query", ss, "select record from cpu", "../../pom.xml");
		assertEquals("没有日志文件：../../pom.xml", ((RemoteException) r).getMessage());
	}

	@Test
	void cancelledDialogDoesNothingAndMissingServicesAreNamed() throws Exception {
		// Cancelling the dialog must start nothing; the sleep leaves time for any work that was
		// wrongly started to show up.
		Dialogs.answer(Dialogs.await(() -> click("NCLOG")), JOptionPane.CANCEL_OPTION);
		Thread.sleep(300);
		assertEquals("", text());
		assertFalse(LogEventhandler.prodlg.isVisible());
		ServiceResource res = StatContext.getInstance().getCurStat().getResource();
		// Rebinding the handler to domain "nodomain" with a new LogController leaves the JVM and
		// CLIENT buttons without their services, which they must report by name.
		SwingUtilities.invokeAndWait(() -> StatContext.getInstance().getCurStat().getEventHandler()
				.setServiceResource("nodomain", res, new LogController()));
		assertEquals("process service is not started!", Dialogs.message(() -> click("JVM")));
		assertEquals("clientmonitor service is not started!", Dialogs.message(() -> click("CLIENT")));
	}
}
