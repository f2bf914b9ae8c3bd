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
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		add(new JScrollPane(jTable), BorderLayout.CENTER);
	}

	public JTable getJTable() {
		return jTable;
	}

	public void setVos(HashVO[] vos, boolean error) {
		jTable.setForeground(error ? Color.RED : Color.BLACK);
		((HashVOTableModel) jTable.getModel()).setVos(vos);
	}
}
