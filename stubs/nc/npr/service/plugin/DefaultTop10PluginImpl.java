package nc.npr.service.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.npr.vo.XPRPluginResult;
import nc.vo.pub.lang.UFDateTime;

/**
 * Stand-in for the NPR report engine's top-ten plug-in (another program). It counts the records of
 * the master's log (a file in a folder named master) and/or the other servers' logs per value of the
 * group field (per call when not counting by group) and gives the ten largest counts: the display
 * column, the count, the average per minute over the records' time range, and a total row of all.
 */
public class DefaultTop10PluginImpl extends AbsNPRPlugin {
	private String groupColName, busiActionColName, busiActionField, countColName, avgColName;
	private boolean groupInMsg, busiActionInMsg, countByGroup, dealMaster, dealServers, sum, showCallid, showTimeRange;

	/** 分组值 → 该组第一条记录(按出现顺序) */
	private Map<String, HashVO> firsts = new LinkedHashMap<String, HashVO>();
	private Map<String, Integer> counts = new HashMap<String, Integer>();
	private String minTs, maxTs;

	@Override
	public void process(File file, HashVO[] vos) throws RemoteException {
		boolean master = file != null && "master".equals(file.getAbsoluteFile().getParentFile().getName());
		if (!checkProc(file, vos) || !(master ? dealMaster : dealServers))
			return;
		for (HashVO vo : vos) {
			if (!checkVO(vo) || !checkVOBeginTime(vo))
				continue;
			if (!checkVOEndTime(vo))
				return;
			if (checkVOByFilter(vo))
				continue;
			String key = countByGroup ? value(vo, groupColName, groupInMsg) : vo.getStringValue("callid");
			if (!firsts.containsKey(key))
				firsts.put(key, vo);
			counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
			String ts = vo.getStringValue("ts");
			if (minTs == null || ts.compareTo(minTs) < 0)
				minTs = ts;
			if (maxTs == null || ts.compareTo(maxTs) > 0)
				maxTs = ts;
		}
	}

	@Override
	public XPRPluginResult getResult() {
		List<String> keys = new ArrayList<String>(firsts.keySet());
		keys.sort((a, b) -> counts.get(b) - counts.get(a));
		double minutes = minTs == null ? 1 : Math.max(1,
				(new UFDateTime(maxTs).getMillis() - new UFDateTime(minTs).getMillis()) / 60000.0);
		List<HashVO> rows = new ArrayList<HashVO>();
		int total = 0;
		for (int i = 0; i < keys.size(); i++) {
			HashVO first = firsts.get(keys.get(i));
			total += counts.get(keys.get(i));
			if (i < 10)
				rows.add(row(first, value(first, busiActionField, busiActionInMsg), counts.get(keys.get(i)), minutes));
		}
		if (sum)
			rows.add(row(null, "合计", total, minutes));
		return result(getClass().getSimpleName() + (showTimeRange && minTs != null ? " " + minTs + " ~ " + maxTs : ""), rows);
	}

	private HashVO row(HashVO first, String name, int count, double minutes) {
		HashVO row = new HashVO();
		if (showCallid)
			row.setAttributeValue("callid", first == null ? "" : first.getStringValue("callid"));
		row.setAttributeValue(busiActionColName, name);
		row.setAttributeValue(countColName, count);
		if (avgColName != null)
			row.setAttributeValue(avgColName, String.format("%.2f", count / minutes));
		return row;
	}

	private static String value(HashVO vo, String field, boolean inMsg) {
		return inMsg ? vo.getMsgStringValueByField(field, null) : vo.getStringValue(field);
	}

	/** 分组字段，inMsg为消息(msg)中的字段 */
	public void setGroupColName(String groupColName, boolean inMsg) {
		this.groupColName = groupColName;
		this.groupInMsg = inMsg;
	}

	public void setCountByGroup(boolean countByGroup) {
		this.countByGroup = countByGroup;
	}

	/** 显示列：列名和取值字段 */
	public void setBusiActionColName(String colName, String field, boolean inMsg) {
		this.busiActionColName = colName;
		this.busiActionField = field;
		this.busiActionInMsg = inMsg;
	}

	public void setCountColName(String countColName) {
		this.countColName = countColName;
	}

	public void setAvgColName(String avgColName) {
		this.avgColName = avgColName;
	}

	public void setDealMaster(boolean dealMaster) {
		this.dealMaster = dealMaster;
	}

	public void setDealServers(boolean dealServers) {
		this.dealServers = dealServers;
	}

	public void setSum(boolean sum) {
		this.sum = sum;
	}

	public void setShowCallid(boolean showCallid) {
		this.showCallid = showCallid;
	}

	public void setShowTimeRange(boolean showTimeRange) {
		this.showTimeRange = showTimeRange;
	}
}
