/*
 * Drives the BPR tab end to end. A test service center, a GreenMail mail server and a client
 * window are started once, the BPR tree node is opened, and each test reselects its tab before
 * clicking buttons through MainFrame. Reports are made either through the dialogs or directly
 * through the bprcentral service. Each test then compares the table with the service's report log,
 * the served pages, downloaded files and received mail. The tests share one client and one report
 * log, so counts are taken relative to the log length when each test starts.
 */
package nc.bpr;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.*;

import org.junit.jupiter.api.*;

import com.icegreen.greenmail.util.*;

import nc.bpr.service.BPRCentral;
import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.IConfigConst;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.ui.pub.*;
import nc.ui.pub.ButtonObject;
import npr.NPRExample;

/**
 * The BPR tab over the module conf/bpr/6.x/sysuser.xml and the NC database stand-in, with GreenMail
 * as the mail server; and the NPR example.
 */
public class BPRTest {
	/**
	 * FORMAT is the exact message expected for a malformed first-run time; two cases below check
	 * it.
	 */
	static final String TAB = ServerEnv.getHostName() + "-BPR",
			FORMAT = "首次运行时间格式不符合要求，格式应为：yyyy-MM-dd HH:mm";
	static MainFrame mf;
	static GreenMail mail;

	@BeforeAll
	static void start() throws Exception {
		// Started once for the class, so every test shares one client window, one mail server and
		// one report log.
		TestEnv.startCenter();
		mail = TestEnv.startMail();
		mf = TestEnv.startClient();
		open();
	}

	@AfterAll
	static void stop() {
		mail.stop();
		// Deletes the mail config file on the way out, so it does not outlive the test class.
		new File(IConfigConst.MAILCONFIGFILE).delete();
	}

	@BeforeEach
	void showTab() throws Exception {
		// Selecting by title finds the tab wherever earlier tests left the focus; invokeAndWait
		// runs the Swing calls on the event thread and waits for them.
		SwingUtilities.invokeAndWait(() -> pane().setSelectedIndex(pane().indexOfTab(TAB)));
	}

	static void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(StatContext
				.getInstance().getTreePanel().getNode("test", "BPR", ServerEnv.getHostName())));
	}

	static WorkTabbedPane pane() {
		return StatContext.getInstance().getWorkPane();
	}

	static HashVOTableModel model() {
		// Rows come from the table of the currently selected tab, which is why each test reselects
		// the BPR tab first.
		return (HashVOTableModel) pane().getTable().getJTable().getModel();
	}

	static void click(String name) {
		// Builds a button with the name in every field and passes it to the frame's click
		// handling.
		mf.buttonClicked(new ButtonObject(name, name, name), false);
	}

	/** The report log as the service reads it. */
	static HashVO[] log() {
		HashVO[] vos = (HashVO[]) TestEnv.call("bprcentral", "getBPRlog", null);
		// A null reply becomes an empty array, so length checks also work on an empty log.
		return vos == null ? new HashVO[0] : vos;
	}

	static String url(int row) {
		return model().getVoByrow(row).getStringValue("report_url");
	}

	/** A report of the module made at once through the service. */
	static void make() {
		BPRExecParaVO vo = new BPRExecParaVO();
		vo.setDataSrcName("design");
		vo.setSelectXmlFileNameSet(new HashSet<String>(List.of("sysuser.xml")));
		vo.setExecImmediate(true);
		// The call must return null for the test to continue.
		assertNull(TestEnv.call("bprcentral", "createReprotWithTask", new Class[] { BPRExecParaVO.class }, vo));
	}

	/** A report made and listed by 刷新; its row. */
	static int report() throws Exception {
		make();
		click("刷新");
		// After refresh, the new report is expected in the last row.
		return model().getRowCount() - 1;
	}

	static void select(int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> pane().getTable().getJTable().setRowSelectionInterval(row, row));
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The 生成报告 dialog with its module moved to the chosen list. */
	static JDialog options(boolean now) throws Exception {
		JDialog d = Dialogs.await(() -> click("生成报告"));
		// Pressing >> moves the module from the available list into the chosen list, as the
		// generate test checks.
		Dialogs.pressed(Dialogs.button(d, ">>"));
		Dialogs.button(d, "立即执行").setSelected(now);
		return d;
	}

	/** Reads and closes the next message box (a wait dialog may show first). */
	static String message() throws Exception {
		// Polls for about ten seconds, 100 rounds of 100 ms. It takes the first showing dialog
		// that contains an option pane, so a wait dialog without one is skipped.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !Dialogs.find((JDialog) w, JOptionPane.class).isEmpty()) {
					String msg = String.valueOf(Dialogs.pane((JDialog) w).getMessage());
					Dialogs.answer((JDialog) w, JOptionPane.OK_OPTION);
					return msg;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no message");
	}

	static String minute(long millis) {
		// Minute precision matches the time format the dialog accepts.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	@Test
	void refreshShowsANewReport() throws Exception {
		// Refreshing first brings the table in line with the log; making a report does not change
		// the table until the next refresh.
		click("刷新");
		int rows = log().length;
		assertEquals(rows, model().getRowCount());
		make();
		assertEquals(rows, model().getRowCount());
		click("刷新");
		assertEquals(rows + 1, model().getRowCount());
		assertEquals(log()[rows].getStringValue("report_url"), url(rows));
		// The report folder is named BPR followed by 17 digits.
		assertTrue(url(rows).matches("http://localhost:\\d+/bpr/BPR\\d{17}/bpr.html"));
		assertTrue(model().getVoByrow(rows).getStringValue("cost_time").endsWith("s"));
	}

	@Test
	void generateNowWithItsRefusalsAndTheMailWithTheReport() throws Exception {
		JDialog d = Dialogs.await(() -> click("生成报告"));
		assertEquals("design", Dialogs.find(d, JComboBox.class).get(0).getSelectedItem());
		List<JList> lists = Dialogs.find(d, JList.class);
		assertEquals("系统用户", lists.get(0).getModel().getElementAt(0));
		JTextField time = Dialogs.find(d, JTextField.class).get(0);
		AbstractButton ok = Dialogs.button(d, "确定");
		// Each refusal is checked in turn: an empty time, a month without a leading zero, month
		// 13, and then a valid time with no module chosen.
		time.setText("");
		assertEquals("请指定执行时间或立即执行", Dialogs.message(() -> Dialogs.press(ok)));
		time.setText("2030-1-1 10:00");
		assertEquals(FORMAT, Dialogs.message(() -> Dialogs.press(ok)));
		time.setText("2030-13-01 10:00");
		assertEquals(FORMAT, Dialogs.message(() -> Dialogs.press(ok)));
		time.setText(minute(System.currentTimeMillis()));
		assertEquals("请至少选择一个模块进行分析", Dialogs.message(() -> Dialogs.press(ok)));
		Dialogs.pressed(Dialogs.button(d, ">>"));
		assertEquals("系统用户", lists.get(1).getModel().getElementAt(0));
		Dialogs.button(d, "立即执行").setSelected(true);
		Dialogs.button(d, "将报告发送至邮箱").setSelected(true);
		Dialogs.find(d, JTextPane.class).get(0).setText("boss@localhost");
		// The row count is taken from the log before pressing, so the new report is expected at
		// that index.
		int rows = log().length;
		Dialogs.press(ok);
		TestEnv.until(() -> model().getRowCount() == rows + 1);
		String url = url(rows);

		// The body must link to the report address, and the second part must carry the same html
		// that the address serves; CRLF is turned into LF before comparing.
		MimeMessage m = mail.getReceivedMessagesForDomain("boss@localhost")[0];
		assertTrue(m.getSubject().startsWith("Business Data Pattern Report("));
		MimeMultipart mp = (MimeMultipart) m.getContent();
		assertTrue(mp.getBodyPart(0).getContent().toString().contains("<a href=\"" + url + "\">"));
		BodyPart attached = mp.getBodyPart(1);
		assertEquals("bpr.html", attached.getFileName());
		String html = new String(attached.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
		assertEquals(get(url), html);
		int[] at = { html.indexOf("<h2>数据源信息</h2>"), html.indexOf("<td>design</td>"),
				html.indexOf("<h2>系统用户</h2>"), html.indexOf("<h3>用户</h3>"), html.indexOf("<h4>用户数</h4>"),
				html.indexOf("<th>用户数</th></tr>\n<tr><td>3</td>") };
		// Each marker must appear after the one before it, so this checks section order and not
		// only presence.
		for (int i = 0; i < at.length; i++)
			assertTrue(at[i] > (i == 0 ? 0 : at[i - 1]), html);
		assertTrue(html.contains("<h3>人员</h3>\n<h4>人员联系方式</h4>"));
		// the data source's password (nc65, as its user) is not in the report
		assertEquals(html.indexOf("<td>nc65</td>"), html.lastIndexOf("<td>nc65</td>"), html);
		assertTrue(html.contains("<td>zhangsan@example.com</td>"));
	}

	@Test
	void generateAtATimeAMinuteAheadRunsThen() throws Exception {
		// At second 55, for example, the next minute would be only 5 s away. Waiting 12 s first
		// leaves 48 to 57 s before the chosen minute.
		if (Calendar.getInstance().get(Calendar.SECOND) > 50)
			Thread.sleep(12000);
		String at = minute(System.currentTimeMillis() + 60000);
		int rows = log().length;
		JDialog d = options(false);
		Dialogs.find(d, JTextField.class).get(0).setText(at);
		Dialogs.press(Dialogs.button(d, "确定"));
		// One second later nothing may be logged yet, which shows that the report waits for the
		// chosen minute; ts is then compared as text with the minute plus :00.
		Thread.sleep(1000);
		assertEquals(rows, log().length);
		TestEnv.until(() -> log().length == rows + 1);
		assertTrue(log()[rows].getStringValue("ts").compareTo(at + ":00") >= 0);
	}

	@Test
	void openReportNeedsARowAndItsAddressOpens() throws Exception {
		int row = report();
		// With no row selected, the first notice must be acknowledged before the follow-up message
		// appears.
		pane().getTable().getJTable().clearSelection();
		JDialog first = Dialogs.await(() -> click("打开报告"));
		assertEquals("请先选择一行！", Dialogs.pane(first).getMessage());
		assertEquals("请选中某一行报告", Dialogs.message(() -> Dialogs.answer(first, JOptionPane.OK_OPTION)));
		select(row);
		// Internet Explorer is started on Windows only; elsewhere the code says to copy the address
		assertEquals("打开报告失败，请将报告地址复制到浏览器中打开", Dialogs.message(() -> click("打开报告")));
		get(url(row)); // the address opens
	}

	@Test
	void downloadWritesTheReportIntoTheChosenFolder() throws Exception {
		int row = report();
		select(row);
		// The chooser selects a folder, and the report's BPR folder is written into it with
		// bpr.html inside.
		File dir = Files.createDirectories(Paths.get("target/bprdownload")).toFile();
		JFileChooser chooser = Dialogs.find(Dialogs.await(() -> click("下载报告")), JFileChooser.class).get(0);
		assertEquals("下载完成", Dialogs.message(() -> {
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		}));
		// Takes the folder name between /BPR and the last slash of the address, then compares the
		// downloaded bytes with the served copy under webapps/bpr.
		String name = url(row).substring(url(row).indexOf("/BPR") + 1, url(row).lastIndexOf("/"));
		assertArrayEquals(Files.readAllBytes(Paths.get("webapps/bpr", name, "bpr.html")),
				Files.readAllBytes(new File(dir, name + "/bpr.html").toPath()));
	}

	@Test
	void scheduleIsSavedReadBackAndMakesReports() throws Exception {
		String first = minute(System.currentTimeMillis());
		JDialog d = Dialogs.await(() -> click("调度配置"));
		Dialogs.find(d, JCheckBox.class).get(0).setSelected(true);
		List<JTextField> fields = Dialogs.find(d, JTextField.class);
		fields.get(0).setText(first);
		fields.get(1).setText("0.001"); // hours: 3.6 s
		// Pressing OK before a mail address is entered gives the refusal checked here; the address
		// is then filled in and the config saved.
		assertEquals("请设置首次运行时间和运行间隔时间", Dialogs.message(() -> Dialogs.press(Dialogs.button(d, "确定"))));
		Dialogs.find(d, JTextPane.class).get(0).setText("sched@localhost");
		Dialogs.press(Dialogs.button(d, "确定"));
		// The finally block reopens the dialog whatever happened, checks that the saved values
		// came back, and switches the schedule off so that later tests get no more scheduled mail.
		try {
			TestEnv.until(() -> mail.getReceivedMessagesForDomain("sched@localhost").length >= 2);
		} finally {
			JDialog again = Dialogs.await(() -> click("调度配置"));
			JCheckBox on = Dialogs.find(again, JCheckBox.class).get(0);
			assertTrue(on.isSelected());
			assertEquals(first, Dialogs.find(again, JTextField.class).get(0).getText());
			assertEquals("0.001", Dialogs.find(again, JTextField.class).get(1).getText());
			assertEquals("sched@localhost", Dialogs.find(again, JTextPane.class).get(0).getText());
			on.setSelected(false);
			Dialogs.press(Dialogs.button(again, "确定"));
		}
		// Waits until the center reports the schedule disabled. After a further second, it checks
		// that no new mail arrives over the next 4 s, which is longer than one 3.6 s interval.
		TestEnv.until(() -> "N".equals(((HashVO) TestEnv.call("bprcentral", "getBPRScheduleCfg", null))
				.getStringValue("BPR_SCHEDULE_ENABLE")));
		Thread.sleep(1000);
		int mails = mail.getReceivedMessagesForDomain("sched@localhost").length;
		Thread.sleep(4000);
		assertEquals(mails, mail.getReceivedMessagesForDomain("sched@localhost").length);
	}

	@Test
	void aScheduleTheCenterRefusesSaysSo() throws Exception {
		JDialog d = Dialogs.await(() -> click("调度配置"));
		Dialogs.find(d, JCheckBox.class).get(0).setSelected(true);
		List<JTextField> fields = Dialogs.find(d, JTextField.class);
		fields.get(0).setText(minute(System.currentTimeMillis()));
		// An interval of abc reaches the save, which fails with the message checked here.
		fields.get(1).setText("abc");
		Dialogs.find(d, JTextPane.class).get(0).setText("sched@localhost");
		assertEquals("BPR调度配置保存失败", Dialogs.message(() -> Dialogs.press(Dialogs.button(d, "确定"))));
	}

	@Test
	void aSecondReportWhileOneRunsGetsItsMessage() throws Exception {
		assertTrue(BPRCentral.getBPROperaLock()); // as a running report holds it
		// The finally block releases the lock; otherwise every later report request in the class
		// would be refused.
		try {
			Dialogs.press(Dialogs.button(options(true), "确定"));
			assertEquals("另一个【生成报告】任务正在执行,请稍后再试！", message());
		} finally {
			BPRCentral.releaseBPROperaLock();
		}
	}

	@Test
	void nprExamplePrintsBothTables() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is swapped for a UTF-8 buffer and always restored, so the Chinese
		// headers compare exactly.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			NPRExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = buf.toString("UTF-8");
		// Checks the first table block, with its header and rows in the printed order, and then
		// one line of the second table.
		assertTrue(text.contains("RemoteCallConnNotClosePluginImpl\n"
				+ "callid\t操作员编码(名称)\t发生时间\t客户端地址\t业务动作\t方法名称\t泄露连接数\n"
				+ "c06\twangwu(王五)\t2012-04-24 10:02:05\t10.0.0.23\t登录\tIUserManage.find\t1\n"
				+ "c09\tzhangsan(张三)\t2012-04-24 10:03:20\t10.0.0.23\t登录\tIReportQry.execute\t3\n"
				+ "c21\tlisi(李四)\t2012-04-24 10:08:20\t10.0.0.23\t登录\tIBillManage.save\t2\n\n"), text);
		assertTrue(text.contains("\nIUifService.query\t5\t0.50\n"), text);
	}
}
