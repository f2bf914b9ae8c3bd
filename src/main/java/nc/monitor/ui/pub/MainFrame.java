/*
 * Builds the main window and routes toolbar clicks. The constructor must run before other UI code,
 * because it publishes the frame as DefaultEventHandler.mf and registers the frame and tree with
 * StatContext. The toolbar is rebuilt from the current tab's controller, or from DefaultController
 * when there is none. Each click goes through buttonClicked, which sends shared buttons to the
 * frame's own handler and the rest to the current tab's handler. Domains are shown on the tree
 * only after passing a license check.
 */
package nc.monitor.ui.pub;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import nc.ui.pub.ButtonEvent;
import nc.ui.pub.ButtonObject;

/**
 * 客户端主窗口：左边监控树，上方当前模块的工具栏，中间工作页签，下方提示栏
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private DefaultEventHandler buttonHandler = new DefaultEventHandler();

	private JToolBar toolBar = new JToolBar();

	private TreePanel treePanel = new TreePanel();

	public MainFrame() {
		super("NC集群监控");
		// Set first, so handlers have a parent window for their dialogs.
		DefaultEventHandler.mf = this;
		StatContext.getInstance().setMf(this, treePanel);
		toolBar.setFloatable(false);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel,
				StatContext.getInstance().getWorkPane());
		split.setDividerLocation(240);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(StatContext.getInstance().getHelpMsgPanel(), BorderLayout.SOUTH);
		setSize(1200, 800);
		// Closing only disposes this window; main switches to exiting the program for the
		// standalone launch.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		updateToolBar();
	}

	/**
	 * 共用按钮（配置、工具、退出）的事件响应
	 */
	public DefaultEventHandler getButtonHandler() {
		return buttonHandler;
	}

	/**
	 * 工具栏为当前页签模块的按钮，有子按钮的弹出菜单
	 */
	void updateToolBar() {
		Stat cur = StatContext.getInstance().getCurStat();
		IClientController controller = cur == null || cur.getController() == null
				? new DefaultController() : cur.getController();
		toolBar.removeAll();
		for (final ButtonObject bo : controller.getButtons()) {
			final JButton button = new JButton(bo.getName());
			button.setToolTipText(bo.getHint());
			final ButtonObject[] children = bo.getChildButtonGroup();
			if (children.length == 0) {
				// A button without children acts directly, and only the exit button counts as
				// shared.
				button.addActionListener(e -> buttonClicked(bo, bo == DefaultController.BOEXIT));
			} else {
				final JPopupMenu menu = new JPopupMenu();
				// Children of the config and tool menus are shared; children of module menus go to
				// the current tab's handler.
				final boolean common = bo == DefaultController.BOCONFIG || bo == DefaultController.BOTOOL;
				for (final ButtonObject child : children) {
					JMenuItem item = new JMenuItem(child.getName());
					item.addActionListener(e -> buttonClicked(child, common));
					menu.add(item);
				}
				// The popup opens just below the button.
				button.addActionListener(e -> menu.show(button, 0, button.getHeight()));
			}
			toolBar.add(button);
		}
		// The buttons are replaced after the toolbar is shown, so it must be revalidated and
		// repainted.
		toolBar.revalidate();
		toolBar.repaint();
	}

	/**
	 * 共用按钮由主窗口的事件响应处理，其它按钮交给当前页签的事件响应类
	 */
	public void buttonClicked(ButtonObject bo, boolean common) {
		Stat cur = StatContext.getInstance().getCurStat();
		// With no current tab or handler, clicks fall back to the frame handler, whose
		// buttonClicked ignores names it does not know.
		DefaultEventHandler handler = common || cur == null || cur.getEventHandler() == null
				? buttonHandler : cur.getEventHandler();
		handler.buttonClicked(new ButtonEvent(this, bo));
	}

	public void loadDomains() {
		for (String name : ResourceManager.getInstance().getDomainNames())
			loadDomain(name);
	}

	/**
	 * 先检查license，通过后才加载监控域
	 */
	public void loadDomain(String domain) {
		boolean licensed = false;
		try {
			// A failed check counts as unlicensed; the exception is only printed.
			licensed = ClientEnv.getInstance().checkLicense(domain);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!licensed) {
			// The domain is removed from the tree even if it was already shown, so an unlicensed
			// domain is never left on it.
			treePanel.removeDomain(domain);
			JOptionPane.showMessageDialog(this, "监控域[" + domain + "]没有通过license检查，不能加载！");
			return;
		}
		showDomain(domain);
	}

	/**
	 * 加载监控域：取服务中心发布的资源，按服务分组显示在树上
	 */
	public void showDomain(String domain) {
		try {
			// If loading the resources throws, an error dialog appears and nothing is added to the
			// tree.
			treePanel.addDomain(domain, ResourceManager.getInstance().loadResource(domain));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		// 标准输出写到./logs/system/下的文件（客户端实时监控的结果同时写到这里）
		new File("./logs/system").mkdirs();
		// The file is opened for appending with autoflush, so output from earlier runs is kept and
		// new lines are written at once.
		System.setOut(new PrintStream(new FileOutputStream("./logs/system/client.out", true), true));
		// The frame is created on the event dispatch thread, and domains load after the window is
		// visible.
		SwingUtilities.invokeLater(() -> {
			MainFrame mf = new MainFrame();
			mf.setDefaultCloseOperation(EXIT_ON_CLOSE);
			mf.setVisible(true);
			mf.loadDomains();
		});
	}
}
