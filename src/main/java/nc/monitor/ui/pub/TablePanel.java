/*
 * A scrolling table of HashVO rows whose text colour marks the whole data set as erroneous or
 * normal; setVos swaps the rows while keeping the selected row.
 */
package nc.monitor.ui.pub;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import nc.monitor.pub.HashVO;

/**
 * 表格面板：值对象表格，出错的数据以红色显示
 */
public class TablePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JTable jTable = new JTable(new HashVOTableModel(null));

	public TablePanel() {
		super(new BorderLayout());
		// Columns keep their own widths and the panel scrolls sideways instead of squeezing them.
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		add(new JScrollPane(jTable), BorderLayout.CENTER);
	}

	public JTable getJTable() {
		return jTable;
	}

	public void setVos(HashVO[] vos, boolean error) {
		jTable.setForeground(error ? Color.RED : Color.BLACK);
		// 定时刷新后保留选中的行，行上的命令不因刷新而失去选择
		int row = jTable.getSelectedRow();
		((HashVOTableModel) jTable.getModel()).setVos(vos);
		// Only the index is kept, so after a reorder the selection lands on whatever row now has
		// it.
		if (row >= 0 && row < jTable.getRowCount())
			jTable.setRowSelectionInterval(row, row);
	}
}
