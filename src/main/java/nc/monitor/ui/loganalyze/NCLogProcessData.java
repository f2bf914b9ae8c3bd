/*
 * Writes rows through the base record handler, then adds one summary row per non-empty file to the
 * table named by setObject.
 */
package nc.monitor.ui.loganalyze;

import java.util.Collections;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.ui.logdb.LogDB;

/**
 * NC日志写入明细表，并在汇总表（setObject给出表名）记下每个文件抽取的记录数和首末时间
 */
public class NCLogProcessData extends RecordProcessData {
	public NCLogProcessData() {
		super(new String[] { "ts", "server", "filename", "record" });
	}

	public void processData(ServiceResource resource, String tableName, String file, HashVO[] vos)
			throws Exception {
		super.processData(resource, tableName, file, vos);
		if (vos.length == 0)
			return;
		// The summary takes server, file name and the first ts from the first row and the last ts
		// from the last row, so rows are expected in time order. An empty file adds no summary.
		LogDB.getLogDB().executeBatch("insert into " + obj
				+ " (host,ts,server,filename,recordnum,begints,endts) values (?,?,?,?,?,?,?)",
				Collections.singletonList(new Object[] { resource.getDisplayName(), Toolkit.getCurTime(),
						vos[0].getStringValue("server"), vos[0].getStringValue("filename"), vos.length,
						vos[0].getStringValue("ts"), vos[vos.length - 1].getStringValue("ts") }));
	}
}
