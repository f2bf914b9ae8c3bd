/*
 * Drives the client's privilege tab through one shared client started in start(), and checks the
 * service center's per-service access check directly. UI steps go through MainFrame.buttonClicked,
 * and each test reads the result back from the tab's JTree. callAs sends one request with chosen
 * credentials straight to the center, bypassing the UI. It returns what the center sends back,
 * either a result array or a SecurityNotPermissionException object. Users created through the
 * center with leafAs are removed at the end of each test, so later tests do not see them.
 */
package nc.monitor.ui.privilege;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.Dialogs;
import nc.monitor.TestEnv;
import nc.monitor.pub.ExTreeNode;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.service.privilege.UserVO;
import nc.monitor.Exception.SecurityNotPermissionException;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.MainFrame;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonObject;

/**
 * The 权限管理 tab and the service center's privilege check.
 */
public class PrivilegeTest {
	/**
	 * The one client window, set once in start(); every helper and test acts on it.
	 */
	static MainFrame mf;

	@BeforeAll
	static void start() throws Exception {
		mf = TestEnv.startClient();
	}

	/**
	 * Dispatches a toolbar button by its label; the false flag is what the tab's own buttons use
	 * throughout these tests.
	 */
	static void click(String name) {
		mf.buttonClicked(new ButtonObject(name, name, name), false);
	}

	/**
	 * The tests tell outcomes apart by the type of the value returned, not by a thrown exception.
	 */
	static Object callAs(String user, String password, String service, String method) {
		// The test domain's URL makes the request reach the same center the client talks to.
		String url = TestEnv.domain().getRequestURL();
		RequestInfo request = new RequestInfo();
		request.setDomain(new Domain("u", url, user, password));
		request.setServiceName(service);
		request.setMethodName(method);
		return URLCommuniatcor.remoteCall(request, url);
	}

	/** Fills the user dialog, ticks the services and presses 确定; returns the message it shows, if any. */
	static String ok(JDialog dlg, String user, String password, String... services) throws Exception {
		// The first text field is the user name and the second is the password, in the order
		// Dialogs.find returns them.
		Dialogs.find(dlg, JTextField.class).get(0).setText(user);
		Dialogs.find(dlg, JTextField.class).get(1).setText(password);
		// Boxes are only ever ticked, never cleared, so 修改 keeps a user's earlier services: two
		// plus processmonitor gives the three children expected later.
		for (JCheckBox cb : Dialogs.find(dlg, JCheckBox.class))
			if (Arrays.asList(services).contains(cb.getText()))
				cb.setSelected(true);
		for (JButton b : Dialogs.find(dlg, JButton.class))
			if (b.getText().equals("确定")) {
				// With an empty field, the listener is called directly inside Dialogs.message so
				// its warning can be returned; the dialog stays open, which is why the test reuses
				// it three times.
				if (user.isEmpty() || password.isEmpty())
					return Dialogs.message(() -> b.getActionListeners()[0].actionPerformed(null));
				// invokeAndWait makes the tree update happen before the caller inspects it.
				SwingUtilities.invokeAndWait(b::doClick);
			}
		// Null on the normal path, and also when the dialog has no 确定 button.
		return null;
	}

	/**
	 * Users are the root's direct children, matched by toString, and their services are the users'
	 * children; returns null when the user is absent, which the delete check relies on.
	 */
	static TreeNode node(JTree tree, String user) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().equals(user))
				return root.getChildAt(i);
		return null;
	}

	static void select(JTree tree, String user) {
		// The selection is the user that 修改 and 删除 act on.
		tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), node(tree, user) }));
	}

	/** The leaf in a domain of its own whose user is the administrator vo, stored at the center first. */
	static ExTreeNode leafAs(UserVO vo, String group, String leaf) {
		// The user must exist at the center before the new domain logs in with its credentials;
		// sending the same vo again later changes its rights.
		TestEnv.call("privilegemanager", "addUser", new Class[] { UserVO.class }, vo);
		// One domain per user, so u8 gives du8 and tests do not share a login.
		String d = "d" + vo.getUser();
		ResourceManager.getInstance().addDomain(new Domain(d, TestEnv.domain().getRequestURL(), vo.getUser(), vo.getPassword()));
		// Building the domain's tree is what lets getNode find the leaf.
		mf.showDomain(d);
		return StatContext.getInstance().getTreePanel().getNode(d, group, leaf);
	}

	@Test
	void administratorsAreListedAddedModifiedAndDeletedAndTheCenterChecksThem() throws Exception {
		// Opens the tab by double-clicking the leaf on the event thread, as a user would.
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(StatContext.getInstance()
				.getTreePanel().getNode("test", "权限管理", "privilege-" + ServerEnv.getHostName())));
		// The tab's user tree is the first JTree inside the selected tab's component.
		JTree tree = Dialogs.find((java.awt.Container) StatContext.getInstance().getWorkPane().getSelectedComponent(),
				JTree.class).get(0);
		TreeNode admin = node(tree, "admin");
		assertEquals("管理员", tree.getModel().getRoot().toString());
		// admin holds every service, so it has one child per name that getAllService returns.
		assertEquals(((String[]) TestEnv.call("privilegemanager", "getAllService", null)).length, admin.getChildCount());

		JDialog dlg = Dialogs.await(() -> click("增加"));
		// The same dialog serves both refused attempts and the accepted one.
		assertEquals("用户名为空！", ok(dlg, "", "p6"));
		assertEquals("密码为空！", ok(dlg, "u6", ""));
		ok(dlg, "u6", "p6", "serviceregister", "messageprocessor");
		assertEquals(2, node(tree, "u6").getChildCount());
		// A granted service returns Object[], while an ungranted service or a wrong password
		// returns the exception as a value.
		assertTrue(callAs("u6", "p6", "messageprocessor", "getLatestMsg") instanceof Object[]);
		assertTrue(callAs("u6", "p6", "processmonitor", "queryServerInfo") instanceof SecurityNotPermissionException);
		assertTrue(callAs("u6", "x", "messageprocessor", "getLatestMsg") instanceof SecurityNotPermissionException);
		// checkLicense answers FALSE for wrong credentials instead of a refusal object.
		assertEquals(Boolean.FALSE, callAs("u6", "x", "privilegemanager", "checkLicense"));

		select(tree, "u6");
		ok(Dialogs.await(() -> click("修改")), "u6", "p6", "processmonitor");
		assertEquals(3, node(tree, "u6").getChildCount());
		assertTrue(callAs("u6", "p6", "processmonitor", "queryServerInfo") instanceof Object[]);

		select(tree, "u6");
		// 删除 acts on the selection with no confirmation dialog to answer.
		SwingUtilities.invokeAndWait(() -> click("删除"));
		assertNull(node(tree, "u6"));
		// Deletion must reach both the center's user map and its access check.
		assertFalse(((Map<?, ?>) TestEnv.call("privilegemanager", "getAllUser", null)).containsKey("u6"));
		assertTrue(callAs("u6", "p6", "messageprocessor", "getLatestMsg") instanceof SecurityNotPermissionException);
	}

	@Test
	void thePatchTabOpensOnlyForAnAdministratorHoldingPatchmanager() throws Exception {
		UserVO vo = new UserVO("u8", "p8");
		vo.addResource("serviceregister");
		// u8 holds serviceregister only, so the patch leaf must not open.
		ExTreeNode leaf = leafAs(vo, "补丁管理", ServerEnv.getHostName());
		WorkTabbedPane pane = StatContext.getInstance().getWorkPane();
		int tabs = pane.getTabCount();
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(leaf));
		// An unchanged tab count shows that the double-click opened nothing.
		assertEquals(tabs, pane.getTabCount());
		vo.addResource("patchmanager");
		// Sending addUser again with patchmanager added changes the rights; the same leaf is then
		// retried.
		TestEnv.call("privilegemanager", "addUser", new Class[] { UserVO.class }, vo);
		SwingUtilities.invokeAndWait(() -> mf.getButtonHandler().doDoubleclickTree(leaf));
		assertEquals(tabs + 1, pane.getTabCount());
		// The new tab is appended, so it sits at index tabs.
		assertTrue(pane.getTitleAt(tabs).startsWith(ServerEnv.getHostName() + "-patch"));
		TestEnv.call("privilegemanager", "removeUser", new Class[] { String.class }, "u8");
	}

	@Test
	void anAdministratorWithoutPrivilegemanagerGetsTheCentersRefusal() throws Exception {
		UserVO vo = new UserVO("u9", "p9");
		vo.addResource("serviceregister");
		// u9 lacks privilegemanager, so opening its privilege leaf shows the center's refusal.
		ExTreeNode leaf = leafAs(vo, "权限管理", "privilege-" + ServerEnv.getHostName());
		String refusal = "用户没有服务privilegemanager的权限";
		assertTrue(Dialogs.message(() -> mf.getButtonHandler().doDoubleclickTree(leaf)).endsWith(refusal));
		JTree tree = Dialogs.find((java.awt.Container) StatContext.getInstance().getWorkPane().getSelectedComponent(),
				JTree.class).get(0);
		// Even after the refusal, the tab installs its own model instead of the default one.
		assertNotEquals("JTree", String.valueOf(tree.getModel().getRoot())); // Swing's sample tree
		// 增加 in that tab also asks the center and gets the same refusal.
		assertTrue(Dialogs.message(() -> click("增加")).endsWith(refusal));
		TestEnv.call("privilegemanager", "removeUser", new Class[] { String.class }, "u9");
	}
}
