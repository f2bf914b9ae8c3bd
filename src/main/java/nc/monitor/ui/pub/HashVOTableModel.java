/*
 * Adapts a HashVO array to a Swing table. Each object is one row, and the columns are the union of
 * attribute names in first-seen order, recomputed on every setVos.
 */
package nc.monitor.ui.pub;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import nc.monitor.pub.HashVO;

/**
 * 值对象表格模型：每个值对象一行，列为各行可显示属性名的并集，按出现顺序
 */
public class HashVOTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private HashVO[] vos = new HashVO[0];

	private List<String> columns = new ArrayList<String>();

	public HashVOTableModel(HashVO[] vos) {
		setVos(vos);
	}

	/**
	 * A null array becomes empty. Rows {a,b} and {b,c} give columns a, b, c.
	 */
	public void setVos(HashVO[] vos) {
		this.vos = vos == null ? new HashVO[0] : vos;
		List<String> cols = new ArrayList<String>();
		for (HashVO vo : this.vos)
			for (String name : vo.getAttributeNames())
				if (!cols.contains(name))
					cols.add(name);
		// An unchanged column list fires only a data change, so the view keeps its columns. Any
		// difference fires a structure change, which makes the table rebuild them.
		boolean sameColumns = cols.equals(columns);
		columns = cols;
		if (sameColumns)
			fireTableDataChanged();
		else
			fireTableStructureChanged();
	}

	public HashVO[] getData() {
		return vos;
	}

	public HashVO getVoByrow(int row) {
		return vos[row];
	}

	public Object getValue(int row, String columnKey) {
		return vos[row].getAttributeValue(columnKey);
	}

	public int getRowCount() {
		return vos.length;
	}

	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnName(int column) {
		return columns.get(column);
	}

	public Object getValueAt(int row, int column) {
		return vos[row].getAttributeValue(columns.get(column));
	}
}
