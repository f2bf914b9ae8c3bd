/*
 * Exercises the main window's common commands and its navigation tree through one shared client.
 * Each test opens a dialog with Dialogs.await, fills or answers it, and then polls with
 * TestEnv.until wherever the effect arrives later. Tests put back the global state they change:
 * the registered service descriptor, the log database settings, and the MainFrame references held
 * by DefaultEventHandler and StatContext.
 */
package nc.monitor.ui.pub;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.bs.framework.lock.FailInfo;
import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.pub.HashVO;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.ui.pub.ButtonObject;

/**
 * The client's main window: domains, the licence check, the pk-lock tab and the log database.
 */
public class ClientTest {
	static MainFrame mf;

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
	}

	/**
	 * common is true for window-wide commands such as 增加监控域 and 退出, and false for the current
	 * tab's toolbar buttons such as 刷新 and 解锁.
	 */
	static void click(String name, boolean common) {
		mf.buttonClicked(new ButtonObject(name, name, name), common);
	}

	@Test
	void addedDomainIsRefusedByTheLicenceCheckAndCanBeDeleted() throws Exception {
		JDialog form = Dialogs.await(() -> click("增加监控域", true));
		String url = TestEnv.domain().getRequestURL();
		// Submitting name, URL, user and password runs the licence check, which opens a second
		// dialog that await returns.
		JDialog refusal = Dialogs.await(() -> Dialogs.fill(form, "d1", url, "admin", "admin"));
		assertTrue(String.valueOf(Dialogs.pane(refusal).getMessage()).contains("license"));
		// Answering option 0 closes the refusal, and the domain is still stored, but its tree has
		// no pk-lock leaf.
		Dialogs.answer(refusal, 0);
		assertEquals(url, ResourceManager.getInstance().getDomain("d1").getRequestURL());
		assertNull(StatContext.getInstance().getTreePanel().getNode("d1", "锁监控",
				"pklock-" + ServerEnv.getHostName()));

		JDialog empty = Dialogs.await(() -> click("增加监控域", true));
		// With an empty name and URL, only a warning appears and no domain is added.
		assertEquals("监控域名称和服务中心地址不能为空！", Dialogs.message(() -> Dialogs.fill(empty, "", url)));

		Dialogs.answer(Dialogs.await(() -> click("删除配置", true)), "d1");
		// Removal happens after the answer, so it is polled for.
		TestEnv.until(() -> ResourceManager.getInstance().getDomain("d1") == null);
	}

	@Test
	void pklockTabListsAndReleasesLockFailures() throws Exception {
		// This operator row maps user key h7 to 张三, the holder name the tab shows; r7 has no row,
		// so its name shows as n/a.
		LogDB.getLogDB().exec("insert into operator values ('h7','张三','zs','test')");
		// h7 takes pk77 and then r7's request for it fails, giving one failure with holder h7 and
		// requester r7.
		TestEnv.nc("srv1", "/lock?user=h7&lock=pk77");
		TestEnv.nc("srv1", "/lock?user=r7&lock=pk77");
		mf.showDomain("test");
		ExTreeNode leaf = StatContext.getInstance().getTreePanel().getNode("test", "锁监控",
				"pklock-" + ServerEnv.getHostName());
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(leaf));
		JTable table = StatContext.getInstance().getWorkPane().getTable().getJTable();
		HashVOTableModel model = (HashVOTableModel) table.getModel();
		assertEquals("张三", model.getValue(0, "持有人名称"));
		assertEquals("n/a", model.getValue(0, "申请人名称"));
		assertEquals("pk77", model.getValue(0, "pklock"));

		// A second failure on pk77 by r8 only reaches the table after 刷新; r8's failure is then at
		// row 0, with two rows in all.
		TestEnv.nc("srv1", "/lock?user=r8&lock=pk77");
		click("刷新", false);
		assertEquals("r8", model.getValue(0, "申请人主键"));

		table.clearSelection();
		// 解锁 with no row selected warns and does nothing.
		assertEquals("请选择一行！", Dialogs.message(() -> click("解锁", false)));
		table.setRowSelectionInterval(0, 0);
		// Releasing row 0 must remove r8's failure from the center's list.
		assertEquals("release lock over!", Dialogs.message(() -> click("解锁", false)));
		for (FailInfo f : (FailInfo[]) TestEnv.call("pklock", "listlock", null))
			assertNotEquals("r8", f.getRequireUser());
		// Row 1, r7's failure, is still in the unrefreshed table; after it is released, 刷新 finds
		// none and empties the table.
		table.setRowSelectionInterval(1, 1);
		Dialogs.message(() -> click("解锁", false));
		assertEquals("no lock failure!", Dialogs.message(() -> click("刷新", false)));
		assertEquals(0, table.getRowCount());
	}

	@Test
	void aLeafOfAServiceWithoutControllerIsDrawn() throws Exception {
		// The real descriptor and server are kept so the finally block can register them again.
		ServiceDesc desc = ServiceHolder.getInstance().getServiceDesc("privilegemanager");
		IServer real = (IServer) ServiceHolder.getInstance().getServer("privilegemanager");
		HashVO vo = new HashVO(); // its services.xml entry without <controller>
		vo.setAttributeValue("name", "privilegemanager");
		vo.setAttributeValue("group", "权限管理");
		// The same server object is registered under a descriptor with no controller.
		ServiceHolder.getInstance().register(new ServiceDesc(vo), real);
		try {
			mf.showDomain("test");
			ExTreeNode leaf = StatContext.getInstance().getTreePanel().getNode("test", "权限管理",
					"privilege-" + ServerEnv.getHostName());
			JTree tree = StatContext.getInstance().getTreePanel().getTree();
			// The parent group is expanded on the event thread so the leaf is laid out.
			SwingUtilities.invokeAndWait(() -> tree.expandPath(new TreePath(((ExTreeNode) leaf.getParent()).getPath())));
			// getPathBounds is non-null only for a row that is laid out, so null would mean the
			// leaf is not drawn.
			assertNotNull(tree.getPathBounds(new TreePath(leaf.getPath())));
		} finally {
			ServiceHolder.getInstance().register(desc, real);
			// Rebuilding the tree after restoring makes later tests see the usual leaf.
			mf.showDomain("test");
		}
	}

	@Test
	void logDatabaseSettingsAreSavedAndUsed() throws Exception {
		// The current URL is kept so it can be saved back at the end.
		String url = LogDBCfg.getInstance().getUrl();
		JDialog form = Dialogs.await(() -> click("日志数据库", true));
		// The fields are JDBC URL, user and password; the new H2 file lies under the test conf
		// directory.
		Dialogs.fill(form, "jdbc:h2:./" + TestEnv.CONF + "/logdb2", "sa", "");
		// Once the client has reconnected, H2 reports the database name as LOGDB2.
		TestEnv.until(() -> "LOGDB2".equals(database()));
		LogDBCfg.getInstance().save(url, "sa", "");
	}

	/**
	 * Returns null while the switch is under way or the query fails, so the polling in the test
	 * simply tries again.
	 */
	static String database() {
		try {
			return LogDB.getLogDB().queryVOBySql("select database() db")[0].getStringValue("db");
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void exitClosesTheWindow() throws Exception {
		MainFrame other = mf;
		TreePanel tree = StatContext.getInstance().getTreePanel();
		// A second window is made and shown on the event thread; the first stays in other.
		SwingUtilities.invokeAndWait(() -> (mf = new MainFrame()).setVisible(true));
		assertTrue(mf.isDisplayable());
		// 退出 goes to the new window, because mf now points to it.
		click("退出", true);
		TestEnv.until(() -> !mf.isDisplayable());
		mf = other;
		// The original window is put back in the shared references on the event thread, so later
		// tests drive it again.
		SwingUtilities.invokeAndWait(() -> {
			DefaultEventHandler.mf = other;
			StatContext.getInstance().setMf(other, tree);
		});
	}
}
