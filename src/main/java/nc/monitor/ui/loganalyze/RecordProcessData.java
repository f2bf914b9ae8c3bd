/*
 * Turns extracted value objects into rows of a local log table and inserts them all in one
 * parameterized batch. Only fields and the resource's display name feed processData; setObject
 * just keeps a value in obj.
 */
package nc.monitor.ui.loganalyze;

import java.util.ArrayList;
import java.util.List;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.logdb.LogDB;

/**
 * 记录写入本地日志表：资源名为host列，其后为各字段列（空值写null）
 */
public class RecordProcessData implements IProcessData {
	private String[] fields;

	protected Object obj;

	public RecordProcessData(String[] fields) {
		this.fields = fields;
	}

	public void setObject(Object obj) {
		this.obj = obj;
	}

	public void processData(ServiceResource resource, String tableName, String file, HashVO[] vos)
			throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (HashVO vo : vos) {
			// Slot 0 holds the host, so each row is one longer than fields; with fields {a, b} a
			// row is {host, a, b}.
			Object[] row = new Object[fields.length + 1];
			row[0] = resource.getDisplayName();
			for (int i = 0; i < fields.length; i++)
				row[i + 1] = Toolkit.isEmpty(vo.getStringValue(fields[i])) ? null : vo.getStringValue(fields[i]);
			rows.add(row);
		}
		// The statement has one placeholder for host plus one per field, so two fields give values
		// (?,?,?). An empty vos still reaches executeBatch, with no rows added.
		LogDB.getLogDB().executeBatch("insert into " + tableName + " (host," + String.join(",", fields)
				+ ") values (?" + ",?".repeat(fields.length) + ")", rows);
	}
}
