/*
 * A tabbed pane used as the main work area and, inside split tabs, as the foot pane below the
 * content; only the instance StatContext holds as work pane reports selection changes. Tabs hold a
 * TablePanel, an EditorPanel or any component, optionally wrapped in a split whose top is the
 * content, and the getters unwrap it to find the table or editor of the selected or a titled tab.
 * The update methods replace rows or text in place and do nothing when that tab is of another
 * kind.
 */
package nc.monitor.ui.pub;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import nc.monitor.pub.HashVO;

/**
 * 工作页签：表格、文本或面板页签，需要时放在上下分隔的上方，下方为底部页签
 */
public class WorkTabbedPane extends JTabbedPane {
	private static final long serialVersionUID = 1L;

	public WorkTabbedPane() {
		addChangeListener(e -> {
			// Foot panes are WorkTabbedPanes too; without this check switching a foot tab would
			// redraw the toolbar and help bar.
			if (this == StatContext.getInstance().getWorkPane())
				StatContext.getInstance().statChanged();
		});
	}

	public void addTab(String title, Component comp, Icon icon, Stat stat) {
		// Registered before the tab exists, so when selecting the new tab fires statChanged,
		// getCurStat already finds this state under its title.
		StatContext.getInstance().refreshStat(stat);
		addTab(title, icon, comp);
		setSelectedIndex(getTabCount() - 1);
	}

	/**
	 * 新页签，withFoot为true时组件在上下分隔的上方，下方为底部页签
	 */
	public void insertPanel(Component panel, String title, boolean withFoot, Icon icon) {
		// Registers no Stat; a title-only one is made when the tab is first looked up as current.
		addTab(title, icon, withFoot ? ComponentCreator.createJSplitPane(panel) : panel);
		setSelectedIndex(getTabCount() - 1);
	}

	public void insertPanel(Component panel, String title, boolean withFoot) {
		insertPanel(panel, title, withFoot, null);
	}

	/**
	 * 新的表格页签。点击行时通知当前页签的事件响应类，右键时选中该行并弹出菜单
	 */
	public void insertVOs(HashVO[] vos, String title, boolean withFoot, final JPopupMenu popup,
			Icon icon) {
		TablePanel tp = new TablePanel();
		tp.setVos(vos, false);
		final JTable table = tp.getJTable();
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// Pressing a row that is already selected keeps a multi-row selection, so the
				// popup acts on all of it.
				if (row >= 0 && !table.isRowSelected(row))
					table.setRowSelectionInterval(row, row);
				// Whether a press or a release is the popup trigger depends on the platform, so
				// both are checked.
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() && popup != null)
					popup.show(table, e.getX(), e.getY());
			}

			public void mouseClicked(MouseEvent e) {
				Stat stat = StatContext.getInstance().getCurStat();
				// Only left clicks reach a handler, and only the selected tab's.
				if (e.getButton() == MouseEvent.BUTTON1 && stat != null
						&& stat.getEventHandler() != null)
					stat.getEventHandler().doRowSelected(e);
			}
		});
		insertPanel(tp, title, withFoot, icon);
	}

	public void insertText(String text, String title, boolean withFoot, Icon icon) {
		EditorPanel ep = new EditorPanel();
		ep.getJTextArea().setText(text);
		insertPanel(ep, title, withFoot, icon);
	}

	/**
	 * 页签的主组件（分隔时为上方组件）
	 */
	private Component getContent(int idx) {
		if (idx < 0)
			return null;
		Component c = getComponentAt(idx);
		// For a split tab the content is its top component; the foot pane below is not searched.
		return c instanceof JSplitPane ? ((JSplitPane) c).getTopComponent() : c;
	}

	public JSplitPane getSplit() {
		int idx = getSelectedIndex();
		return idx >= 0 && getComponentAt(idx) instanceof JSplitPane ? (JSplitPane) getComponentAt(idx)
				: null;
	}

	public WorkTabbedPane getFootTabbedPane() {
		JSplitPane split = getSplit();
		// The cast relies on split tabs always having a WorkTabbedPane at the bottom.
		return split == null ? null : (WorkTabbedPane) split.getBottomComponent();
	}

	public TablePanel getTable() {
		Component c = getContent(getSelectedIndex());
		return c instanceof TablePanel ? (TablePanel) c : null;
	}

	public TablePanel getTable(String title) {
		// An unknown title gives index -1 and so null.
		Component c = getContent(indexOfTab(title));
		return c instanceof TablePanel ? (TablePanel) c : null;
	}

	public EditorPanel getEditor() {
		Component c = getContent(getSelectedIndex());
		return c instanceof EditorPanel ? (EditorPanel) c : null;
	}

	public EditorPanel getEditor(String title) {
		Component c = getContent(indexOfTab(title));
		return c instanceof EditorPanel ? (EditorPanel) c : null;
	}

	public void updateVosByTp(TablePanel tp, HashVO[] vos) {
		if (tp != null)
			tp.setVos(vos, false);
	}

	public void updateVosCurIdx(HashVO[] vos) {
		// This form always draws the rows in the normal colour, clearing an earlier error colour.
		updateVosByTp(getTable(), vos);
	}

	public void updateVosCurIdx(HashVO[] vos, boolean error) {
		if (getTable() != null)
			getTable().setVos(vos, error);
	}

	public void updateVosCurIdx(HashVO[] vos, String title) {
		updateVosByTp(getTable(title), vos);
	}

	public void updateTextCurIdx(String text) {
		if (getEditor() != null)
			getEditor().getJTextArea().setText(text);
	}

	public void updateTextCurIdx(String text, String title) {
		if (getEditor(title) != null)
			getEditor(title).getJTextArea().setText(text);
	}

	public void appendTextCurIdx(String text) {
		if (getEditor() != null)
			getEditor().getJTextArea().append(text + "\n");
	}
}
