/*
 * A single shared holder for the client's Swing parts and for one Stat per work tab, keyed by tab
 * title, so titles must stay unique; getTitle gives a free one before a tab is added. The main
 * frame and tree come later through setMf, and until then statChanged skips the toolbar.
 * statChanged redraws the help bar and toolbar from the selected tab's state.
 */
package nc.monitor.ui.pub;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

/**
 * 客户端的界面上下文：主窗口、工作区、监控树、提示栏，以及每个工作页签的状态（按页签标题）
 */
public class StatContext {
	private static StatContext m_inst = new StatContext();

	private MainFrame mf;

	private WorkTabbedPane workPane = new WorkTabbedPane();

	private TreePanel treePanel;

	private JLabel helpMsgPanel = new JLabel(" ");

	private Map<String, Stat> stats = new HashMap<String, Stat>();

	public static StatContext getInstance() {
		return m_inst;
	}

	public MainFrame getMf() {
		return mf;
	}

	void setMf(MainFrame mf, TreePanel treePanel) {
		this.mf = mf;
		this.treePanel = treePanel;
	}

	public WorkTabbedPane getWorkPane() {
		return workPane;
	}

	public TreePanel getTreePanel() {
		return treePanel;
	}

	public JLabel getHelpMsgPanel() {
		return helpMsgPanel;
	}

	/**
	 * 判断是否已有相同标题，如果有，后边在加序号
	 */
	public String getTitle(String title) {
		String result = title;
		// Example: with tabs "CPU" and "CPU1", "CPU" becomes "CPU2"; each number replaces the last
		// rather than being appended to it.
		for (int i = 1; stats.containsKey(result) || workPane.indexOfTab(result) >= 0; i++)
			result = title + i;
		return result;
	}

	/**
	 * 当前页签的状态，没有页签时为null；还没有状态的页签得到一个只有标题的状态
	 */
	public Stat getCurStat() {
		int idx = workPane.getSelectedIndex();
		if (idx < 0)
			return null;
		String title = workPane.getTitleAt(idx);
		// Tabs opened without a stat, as through insertPanel, get a title-only one here when first
		// looked up.
		if (!stats.containsKey(title)) {
			Stat stat = new Stat();
			stat.setTitle(title);
			stats.put(title, stat);
		}
		return stats.get(title);
	}

	/**
	 * 有标题的状态登记为该标题页签的状态（已有时合并），没有标题的状态并入当前状态
	 */
	public void refreshStat(Stat stat) {
		Stat target = stat.getTitle() == null ? getCurStat() : stats.get(stat.getTitle());
		if (target == null) {
			if (stat.getTitle() == null)
				return;
			// The caller's object itself is stored, not a copy, so its later changes show through.
			stats.put(stat.getTitle(), stat);
		} else {
			target.refreshStat(stat);
		}
		// 并入当前状态的命令、刷新器等不改变页签，提示栏保留命令的执行情况
		if (stat.getTitle() != null)
			statChanged();
	}

	/**
	 * 当前状态改变后更新工具栏和提示栏
	 */
	void statChanged() {
		Stat cur = getCurStat();
		helpMsgPanel.setText(cur == null || cur.getHelpMsg() == null ? " " : cur.getHelpMsg());
		if (mf != null)
			mf.updateToolBar();
	}
}
