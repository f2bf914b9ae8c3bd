/*
 * Drives the patch tab against a center whose NC home is a fresh copy at target/test-nchome, with
 * ncprop.xml rewritten to a single server srv9 on a free port. Patch jars are built in memory by
 * patch() and then either uploaded straight to the center or sent through the upload dialog. Every
 * id starts with RUN, so rows from earlier runs never match. The table reads the repository again
 * only on 刷新, so select() refreshes first. Tests that apply a patch or change a static setting
 * roll it back or restore it, since the center and the NC home are shared by all tests.
 */
package nc.patchmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.ui.pub.*;
import nc.patchmanager.service.FileVO;
import nc.patchmanager.service.PatchHandler;
import nc.patchmanager.service.PatchManager;
import nc.ui.pub.ButtonObject;

/**
 * The patch tab, on the NC home target/test-nchome (a copy of stubs/nchome whose only server is
 * srv9) and the repository target/test-patches.
 */
public class PatchManagerTest {
	/**
	 * RUN is time-based, giving every patch id in this run a unique prefix.
	 */
	static final String RUN = "p" + System.currentTimeMillis(), HOME = "target/test-nchome/",
			BASE = "modules/base/classes/nc/bs/base/base.properties";
	static MainFrame mf;
	static int srv9;

	@BeforeAll
	static void start() throws Exception {
		// The center is started before the NC home is rebuilt and the client opens the patch tab.
		TestEnv.startCenter();
		// logs is removed so that no srv9.pid exists until the server is started.
		sh("rm -rf " + HOME + "; cp -a stubs/nchome " + HOME + "; rm -rf " + HOME + "logs");
		srv9 = TestEnv.freePort();
		Files.writeString(Paths.get(HOME, "conf/ncprop.xml"), "<ncprop><server><name>srv9</name>"
				+ "<host>localhost</host><port>" + srv9 + "</port></server></ncprop>");
		mf = TestEnv.startClient();
		// The patch tab is opened once here and then reused by every test.
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(StatContext
				.getInstance().getTreePanel().getNode("test", "补丁管理", ServerEnv.getHostName())));
	}

	@BeforeEach
	void showPatchTab() throws Exception {
		// Other tests open tabs such as the operate log, so each test first selects the patch tab
		// again.
		SwingUtilities.invokeAndWait(() -> pane().setSelectedIndex(pane().indexOfTab(
				ServerEnv.getHostName() + "-patch")));
	}

	static WorkTabbedPane pane() {
		return StatContext.getInstance().getWorkPane();
	}

	static void sh(String command) throws Exception {
		// Waits for the shell to end but ignores its exit status.
		new ProcessBuilder("sh", "-c", command).start().waitFor();
	}

	static void click(String name) {
		mf.buttonClicked(new ButtonObject(name, name, name), false);
	}

	/** A patch jar of module "m"+id: its packmetadata.xml and the given files (path, text, ...). */
	static byte[] patch(String id, String... files) throws Exception {
		// Insertion order puts packmetadata.xml first in the jar.
		Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
		m.put("META-INF/packmetadata.xml", ("<packmetadata><id>" + id + "</id><patchname>patch" + id
				+ "</patchname><modules>m" + id + "</modules><needdeploy>true</needdeploy></packmetadata>")
				.getBytes());
		// Arguments come in pairs, so ("a.txt", "x", "b.txt", "y") adds two files.
		for (int i = 0; i < files.length; i += 2)
			m.put(files[i], files[i + 1].getBytes());
		return PatchHandler.toJar(m).getContent();
	}

	static void upload(String id, String... files) throws Exception {
		// The center must answer true for the upload to count.
		assertEquals(true, TestEnv.call("patchmanager", "upload", new Class[] { FileVO.class },
				new FileVO(id + ".jar", patch(id, files))));
	}

	static Object call(String method, String id) {
		// Remote patch operations take the id and the jar's file name, id + ".jar".
		return TestEnv.call("patchmanager", method, new Class[] { String.class, String.class }, id,
				id + ".jar");
	}

	static HashVOTableModel model() {
		// The table of whichever tab is selected, which is the patch tab after showPatchTab.
		return (HashVOTableModel) pane().getTable().getJTable().getModel();
	}

	/** The row of the patch, -1 when it is not listed. */
	static int row(String id) {
		for (int i = 0; i < model().getRowCount(); i++)
			if (model().getValue(i, "id").toString().replace("*", "").equals(id))
				return i;
		return -1;
	}

	static void select(String id) throws Exception {
		// Refreshing first makes a patch uploaded just now appear in the table.
		click("刷新");
		SwingUtilities.invokeAndWait(() -> pane().getTable().getJTable().setRowSelectionInterval(
				row(id), row(id)));
	}

	/** Uploads from a local path or a server address; returns the message. */
	static String uploadDlg(String local, String address) throws Exception {
		JDialog d = Dialogs.await(() -> click("补丁上传"));
		if (address != null) {
			// Server upload mode is what shows the address combo box.
			Dialogs.button(d, "服务器上传").doClick();
			Dialogs.find(d, JComboBox.class).get(0).setSelectedItem(address);
		} else
			Dialogs.find(d, JTextField.class).get(0).setText(local);
		return Dialogs.message(Dialogs.button(d, "确定")::doClick);
	}

	/** The detail window, emptied. */
	static ShowDetailFrame frame() {
		ShowDetailFrame f = StatContext.getInstance().getCurStat().getEventHandler().getShowDetailFrame();
		// Clearing the detail window makes later polls on its text see only new output.
		f.setText("");
		return f;
	}

	static String pid() {
		try {
			// The pid file is written when srv9 starts; an empty string means it is not there yet.
			return Files.readString(Paths.get(HOME + "logs/srv9.pid")).trim();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void listShowsTheRepositoryAndRefreshReadsItAgain() throws Exception {
		upload(RUN + "a");
		// A patch uploaded through the center does not appear until 刷新.
		assertEquals(-1, row(RUN + "a"));
		click("刷新");
		int r = row(RUN + "a");
		assertEquals("patch" + RUN + "a", model().getValue(r, "补丁名"));
		assertEquals("false", model().getValue(r, "已应用"));
		assertEquals("m" + RUN + "a", model().getValue(r, "模块"));
		// filename is kept in the row's value object rather than shown as a column.
		assertEquals(RUN + "a.jar", model().getVoByrow(r).getStringValue("filename"));
		// the leaf of a domain whose center has gone down: its failure, no tab
		ResourceManager.getInstance().addDomain(new Domain("down", TestEnv.domain().getRequestURL(), "admin", "admin"));
		mf.showDomain("down");
		ExTreeNode leaf = StatContext.getInstance().getTreePanel().getNode("down", "补丁管理", ServerEnv.getHostName());
		// Added again under the same name with a free port where nothing listens, so the leaf's
		// remote call fails.
		ResourceManager.getInstance().addDomain(new Domain("down", "http://localhost:" + TestEnv.freePort() + "/monitor", "admin", "admin"));
		int tabs = pane().getTabCount();
		assertTrue(Dialogs.message(() -> mf.getButtonHandler().doDoubleclickTree(leaf)).contains("远程调用失败"));
		assertEquals(tabs, pane().getTabCount());
		// The extra domain is removed so other tests see only the test domain.
		ResourceManager.getInstance().removeDomain("down");
	}

	@Test
	void uploadFromALocalJarRefusesAsTheCodeSays() throws Exception {
		assertEquals("文件不存在！", uploadDlg("target/none.jar", null));
		Toolkit.writeFile("target/up.jar", patch(RUN + "b"));
		assertEquals("补丁已上传！", uploadDlg("target/up.jar", null));
		TestEnv.until(() -> row(RUN + "b") >= 0);
		// The same jar again is refused, because its id is already in the table.
		assertEquals("id已经存在！", uploadDlg("target/up.jar", null));
		upload(RUN + "u"); // in the repository, not yet in the table: the center refuses
		Toolkit.writeFile("target/up2.jar", patch(RUN + "u"));
		assertTrue(uploadDlg("target/up2.jar", null).endsWith("id已经存在！"));
		// This jar has no packmetadata.xml.
		Toolkit.writeFile("target/nometa.jar", PatchHandler.toJar(Map.of("a.txt", new byte[1])).getContent());
		int rows = model().getRowCount();
		JDialog d = Dialogs.await(() -> click("补丁上传"));
		Dialogs.find(d, JTextField.class).get(0).setText("target/nometa.jar");
		Dialogs.press(Dialogs.button(d, "确定"));
		// The dialog closes with no message and adds no row.
		TestEnv.until(() -> !d.isDisplayable()); // a message keeps it open
		assertEquals(rows, model().getRowCount());
	}

	@Test
	void uploadFromHttpAndFtpWithTestConnection() throws Exception {
		// Port 0 takes a free port; the URL reads the actual one back.
		HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
		byte[] jar = patch(RUN + "h");
		// Any path answers with the jar, so /h.jar works.
		http.createContext("/", ex -> {
			ex.sendResponseHeaders(200, jar.length);
			ex.getResponseBody().write(jar);
			ex.close();
		});
		http.start();
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 0 here too; getServerControlPort gives the port after start.
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("u", "pw", "/"));
		ftp.setFileSystem(new UnixFakeFileSystem());
		FileEntry file = new FileEntry("/f.jar");
		file.setContents(patch(RUN + "f"));
		ftp.getFileSystem().add(file);
		ftp.start();
		try {
			String url = "http://localhost:" + http.getAddress().getPort() + "/h.jar";
			JDialog d = Dialogs.await(() -> click("补丁上传"));
			Dialogs.button(d, "服务器上传").doClick();
			JComboBox<?> address = Dialogs.find(d, JComboBox.class).get(0);
			address.setSelectedItem(url);
			assertEquals("测试成功！", Dialogs.message(Dialogs.button(d, "测试连接")::doClick));
			address.setSelectedItem("http://localhost:" + TestEnv.freePort() + "/h.jar");
			// The freed port has no listener, so the connection test fails.
			assertEquals("测试失败！", Dialogs.message(Dialogs.button(d, "测试连接")::doClick));
			// 退出 closes the dialog without uploading.
			Dialogs.button(d, "退出").doClick();
			assertEquals("补丁已上传！", uploadDlg(null, url));
			TestEnv.until(() -> row(RUN + "h") >= 0);
			assertEquals("补丁已上传！", uploadDlg(null, "ftp://u:pw@localhost:" + ftp.getServerControlPort() + "/f.jar"));
			TestEnv.until(() -> row(RUN + "f") >= 0);
		} finally {
			http.stop(0);
			ftp.stop();
		}
	}

	@Test
	void downloadSavesThePatchIntoTheChosenFolder() throws Exception {
		upload(RUN + "c");
		select(RUN + "c");
		// The chosen folder, not a file, is where the jar is saved under its own name.
		File dir = Files.createDirectories(Paths.get("target/download")).toFile();
		JFileChooser chooser = Dialogs.find(Dialogs.await(() -> click("补丁下载")), JFileChooser.class).get(0);
		assertTrue(Dialogs.message(() -> {
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		}).startsWith("补丁已下载！"));
		// The download must be byte-for-byte the repository's jar.
		assertArrayEquals(Files.readAllBytes(Paths.get("target/test-patches/" + RUN + "c.jar")),
				Files.readAllBytes(new File(dir, RUN + "c.jar").toPath()));
	}

	@Test
	void deleteRefusesAnAppliedPatch() throws Exception {
		upload(RUN + "d");
		upload(RUN + "e");
		// e is applied through the center, so the table marks it as applied after the refresh in
		// select.
		assertEquals(true, call("applyPatch", RUN + "e"));
		select(RUN + "e");
		assertEquals("应用的补丁不能删除！", Dialogs.message(() -> click("补丁删除")));
		select(RUN + "d");
		JDialog confirm = Dialogs.await(() -> click("补丁删除"));
		assertEquals("补丁已删除！", Dialogs.message(() -> Dialogs.answer(confirm, JOptionPane.YES_OPTION)));
		TestEnv.until(() -> row(RUN + "d") == -1);
		assertFalse(new File("target/test-patches/" + RUN + "d.jar").exists());
		// e is rolled back so no applied patch is left for other tests.
		call("rollback", RUN + "e");
	}

	@Test
	void queryFiltersByEachField() throws Exception {
		upload(RUN + "q");
		// More than a second between uploads keeps the two upload times apart.
		Thread.sleep(1100);
		upload(RUN + "r");
		call("applyPatch", RUN + "r");
		click("刷新");
		String tsQ = model().getValue(row(RUN + "q"), "上传时间").toString();
		String tsR = model().getValue(row(RUN + "r"), "上传时间").toString();
		// the patch found, then begin, end, id, name, module; last the applied ones
		String[][] cases = { { "r", tsR }, { "q", "", tsQ }, { "q", "", "", RUN + "q" },
				{ "r", "", "", "", "ch" + RUN + "r" }, { "q", "", "", "", "", "m" + RUN + "q" }, { "r" } };
		for (String[] c : cases) {
			JDialog d = Dialogs.await(() -> click("档案查询"));
			if (c.length == 1)
				Dialogs.find(d, JComboBox.class).get(0).setSelectedItem("true");
			Dialogs.fill(d, Arrays.copyOfRange(c, 1, c.length));
			TestEnv.until(() -> !d.isDisplayable());
			assertTrue(row(RUN + c[0]) >= 0);
			// The other patch of the pair must not be listed.
			assertEquals(-1, row(RUN + (c[0].equals("q") ? "r" : "q")));
		}
		call("rollback", RUN + "r");
	}

	@Test
	void applyAndRollbackChangeTheNCHomeAndBack() throws Exception {
		String added = "modules/base/classes/nc/bs/base/Added" + RUN + ".class";
		upload(RUN + "s", BASE, "version=2.0", added, "new");
		// The static flag forces the stop-the-server check, so the center returns the message and
		// applies nothing.
		PatchHandler.applyNeedServerDown = true;
		assertTrue(call("applyPatch", RUN + "s").toString().contains("应用补丁前请先停止NC服务器"));
		PatchHandler.applyNeedServerDown = false;
		// The original bytes are kept to prove that rollback restores them.
		byte[] before = Files.readAllBytes(Paths.get(HOME + BASE));
		select(RUN + "s");
		// needdeploy is true in every built patch, so apply reports that a redeploy is needed.
		assertEquals(" 应用此补丁需重新部署.\n", Dialogs.message(() -> click("补丁应用")));
		assertEquals("version=2.0", Files.readString(Paths.get(HOME + BASE)));
		assertEquals("new", Files.readString(Paths.get(HOME + added)));
		// The * prefix on the id marks the patch as applied.
		assertEquals("*" + RUN + "s", model().getValue(row(RUN + "s"), "id"));
		select(RUN + "s");
		assertEquals(" 回滚此补丁需重新部署.\n", Dialogs.message(() -> click("补丁回滚")));
		assertArrayEquals(before, Files.readAllBytes(Paths.get(HOME + BASE)));
		assertFalse(new File(HOME + added).exists());
		assertEquals("false", model().getValue(row(RUN + "s"), "已应用"));
	}

	@Test
	void operationLogListsThePatchOperations() throws Exception {
		// The start time bounds the log query so it covers this upload.
		String begin = Toolkit.getCurTime();
		upload(RUN + "o");
		Dialogs.fill(Dialogs.await(() -> click("操作日志")), begin);
		// The log tab opens asynchronously under the title operate log.
		TestEnv.until(() -> pane().getTable("operate log") != null);
		HashVOTableModel log = (HashVOTableModel) pane().getTable("operate log").getJTable().getModel();
		TestEnv.until(() -> log.getRowCount() > 0);
		int r = 0;
		// Scans to this run's upload among earlier log rows.
		while (!(RUN + "o").equals(log.getValue(r, "补丁ID")))
			r++;
		assertEquals("上传", log.getValue(r, "操作"));
		assertEquals("patch" + RUN + "o", log.getValue(r, "补丁名"));
		// the tab's own toolbar at once, and its 刷新 leaves the log in the table
		JToolBar bar = Dialogs.find(mf.getContentPane(), JToolBar.class).get(0);
		Dialogs.pressed(Dialogs.button(bar, "刷新"));
		assertEquals("上传", ((HashVOTableModel) pane().getTable("operate log").getJTable().getModel()).getValue(r, "操作"));
		// The upload dialog still checks ids against the patch tab while the log tab is selected.
		Toolkit.writeFile("target/o.jar", patch(RUN + "o")); // the patch tab's ids, from the log tab
		assertEquals("id已经存在！", uploadDlg("target/o.jar", null));
	}

	@Test
	void deployShowsTheScriptLogWhileOtherOperationsWait() throws Exception {
		upload(RUN + "l");
		call("applyPatch", RUN + "l");
		select(RUN + "l");
		ShowDetailFrame f = frame();
		// Deleting the old node log makes the check below read this run's output.
		Files.deleteIfExists(Paths.get("patchlog/deploy_1.log"));
		// With one node configured, deploy_0.log is the local log and deploy_1.log the node's.
		ServerEnv.getInstance().getProp().setProperty("nodes", "localhost:" + TestEnv.freePort()); // a node that is down
		Dialogs.answer(Dialogs.await(() -> click("部署")), JOptionPane.YES_OPTION);
		Thread.sleep(1000);
		// While the deploy runs, another patch operation is refused rather than queued.
		assertTrue(Dialogs.message(() -> click("补丁回滚")).contains("其它补丁管理操作正在执行,请稍后"));
		try {
			TestEnv.until(() -> f.getText().contains("deploy finished"));
		} finally {
			// The node setting is removed even if the deploy never finishes, so other tests do not
			// contact it.
			ServerEnv.getInstance().getProp().remove("nodes");
		}
		assertTrue(f.getText().contains("deploy base"));
		assertTrue(new File("patchlog/deploy_0.log").exists());
		assertTrue(Files.readString(Paths.get("patchlog/deploy_1.log")).contains("远程调用失败"));
		call("rollback", RUN + "l");
	}

	@Test
	void genLoginJarShowsTheScriptLog() throws Exception {
		Path script = Paths.get(HOME + "bin/genloginjar.sh");
		Files.writeString(script, "sleep 8"); // longer than the wait
		long timeout = PatchManager.scriptTimeout;
		// A 1000 ms timeout against the script's 8 s sleep makes generation report an error.
		PatchManager.scriptTimeout = 1000;
		JDialog confirm = Dialogs.await(() -> click("生成ncloginjar"));
		assertTrue(Dialogs.message(() -> Dialogs.answer(confirm, JOptionPane.YES_OPTION)).endsWith("生成ncLogin.jar发生错误"));
		PatchManager.scriptTimeout = timeout;
		// The original script is restored for the second, successful run.
		Files.copy(Paths.get("stubs/nchome/bin/genloginjar.sh"), script, StandardCopyOption.REPLACE_EXISTING);
		TestEnv.until(() -> new File("logs/patch/temp/callforpatchflag.tmp").exists()); // the script has ended
		ShowDetailFrame f = frame();
		Dialogs.answer(Dialogs.await(() -> click("生成ncloginjar")), JOptionPane.YES_OPTION);
		TestEnv.until(() -> f.getText().contains("ncLogin.jar generated"));
		// The generated jar's listing includes the base module's properties file.
		assertTrue(f.getText().contains("nc/ui/base/base.properties"));
	}

	@Test
	void versionCompareBeforeAndAfterAChangeOnASecondNode() throws Exception {
		Path node = Paths.get("target/node2").toAbsolutePath();
		// A second node whose NC home is a copy of the center's, so every file starts equal.
		sh("rm -rf " + node + "; mkdir -p " + node + "/conf; cp -a " + HOME + " " + node + "/nchome");
		int port = TestEnv.freePort();
		// The node is not a service center and has its own port, NC home and repository.
		Files.writeString(node.resolve("conf/server.properties"), "port=" + port + "\nservicecenter=false"
				+ "\nNC_HOME=" + node.resolve("nchome") + "\nPATCH_REPOSITORY=" + node.resolve("patches"));
		Files.writeString(node.resolve("conf/services.xml"), "<services><service><name>patchmanager</name>"
				+ "<server>nc.patchmanager.service.PatchManager</server></service></services>");
		// The node's server runs in a separate JVM with the same class path; its output goes to
		// out.txt.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dmonitor.conf="
				+ node.resolve("conf"), "nc.monitor.service.center.ServerEnv").directory(node.toFile())
				.redirectErrorStream(true).redirectOutput(node.resolve("out.txt").toFile()).start();
		try {
			TestEnv.waitPort(port, true);
			// Pointing nodes at it makes version compare include this node.
			ServerEnv.getInstance().getProp().setProperty("nodes", "localhost:" + port);
			ShowDetailFrame f = frame();
			click("服务器代码版本比较");
			TestEnv.until(() -> f.getText().contains("所有版本与服务中心相同！"));
			// Changing BASE on the node alone must produce a 不同 line naming host, port and path.
			Files.writeString(node.resolve("nchome/" + BASE), "changed");
			// Clears the detail window so the wait below sees only the second comparison.
			frame();
			click("服务器代码版本比较");
			TestEnv.until(() -> f.getText().contains("localhost:" + port + " " + BASE + " 不同"));
		} finally {
			ServerEnv.getInstance().getProp().remove("nodes");
			p.destroy();
		}
	}

	@Test
	void restartRestartsTheStandInServer() throws Exception {
		// The server is started in the background so the test can go on.
		sh(HOME + "bin/startup.sh srv9 >/dev/null 2>&1 &");
		TestEnv.waitPort(srv9, true);
		String first = pid();
		JDialog confirm = Dialogs.await(() -> click("重启NC服务器"));
		try {
			assertEquals("已经执行重启命令，请通过监控信息查看服务器状态!", Dialogs.message(() -> Dialogs.answer(
					confirm, JOptionPane.YES_OPTION)));
			// Restart has happened once the pid file holds a different process id.
			TestEnv.until(() -> !pid().isEmpty() && !pid().equals(first));
			TestEnv.waitPort(srv9, true);
			// The first process must be gone, not merely replaced in the file.
			assertFalse(ProcessHandle.of(Long.parseLong(first)).isPresent());
		} finally {
			// Both recorded processes are destroyed even when an assertion fails, so no server is
			// left running.
			for (String id : new String[] { first, pid() })
				if (!id.isEmpty())
					ProcessHandle.of(Long.parseLong(id)).ifPresent(ProcessHandle::destroy);
		}
	}
}
