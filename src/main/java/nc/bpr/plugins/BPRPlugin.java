/*
 * Runs the SQL of each configured item against one data source and collects the outcomes grouped
 * by the item's group name. process records the current file, which is used only in error
 * messages, and feeds each item to procItemVO. procItemVO validates the item, builds a result
 * through getFunctionResult and execSql, and files it under its group. getResults then flattens
 * every group into one array. Results accumulate across process calls, so an instance keeps mixing
 * files unless a fresh one is used per file.
 */
package nc.bpr.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.bpr.itf.IBPRPluginItf;
import nc.bpr.service.BPRResourceManager;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.npr.vo.XPRPluginResult;

public class BPRPlugin implements IBPRPluginItf {

	/**
	 * The key is the group name, and each list keeps results in the order their items were
	 * processed.
	 */
	private Map<String, List<XPRPluginResult>> mapResults = new HashMap<String, List<XPRPluginResult>>();
	private File currProcFile = null;
	private String dataSource = null;

	public BPRPlugin(String data_source) {
		this.dataSource = data_source;
	}

	@Override
	public void process(File file, HashVO[] vos) throws RemoteException {
		currProcFile = file;
		if (Toolkit.isEmpty(vos))
			// 当前配置文件中没有有效的监控项
			return;
		for (HashVO itemVO : vos) {
			procItemVO(itemVO);
		}
	}

	// 处理item节点下的数据
	public void procItemVO(HashVO itemVO) throws RemoteException {
		String groupName = itemVO.getStringValue("group");
		if (Toolkit.isEmpty(groupName))
			throw new RemoteException("处理文件【"
					+ currProcFile.getName()
					+ "】时发生错误，没有当前item的group子节点");

		XPRPluginResult result = getFunctionResult(groupName, itemVO);
		if (Toolkit.isEmpty(result))
			return;

		result.setParentNode(groupName);
		List<XPRPluginResult> list = mapResults.get(groupName);
		if (Toolkit.isEmpty(list)) {
			list = new ArrayList<XPRPluginResult>();
			mapResults.put(groupName, list);
		}
		
		list.add(result);
	}

	protected XPRPluginResult getFunctionResult(String groupName, HashVO hsvo)
			throws RemoteException {
		String function = hsvo.getStringValue("function");
		if (Toolkit.isEmpty(function))
			throw new RemoteException("处理文件【"
					+ currProcFile.getName()
					+ "】时发生错误，没有当前item的function子节点");
		XPRPluginResult result = new XPRPluginResult(function);
		String sql = hsvo.getStringValue("sql");
		if (Toolkit.isEmpty(sql))
			throw new RemoteException("处理文件【"
					+ currProcFile.getName()
					+ "】时发生错误，没有当前item的sql子节点");
		HashVO[] vos = execSql(sql);
		result.setContentVos(vos);
		return result;
	}

	protected HashVO[] execSql(String sql) {
		HashVO[] retVOs = null;
		// Any failure, including a failed cast, becomes a single row whose "分析失败" column holds the
		// exception message, so one bad query shows up in the report instead of stopping the
		// remaining items.
		try {
			retVOs = (HashVO[]) BPRResourceManager.getDBMonitor().exec(dataSource, sql);
		} catch (Exception e) {  
			System.out.println("执行错误,SQL【" + sql + "】");	
			e.printStackTrace();
			retVOs = new HashVO[1];
			retVOs[0] = new HashVO();
			retVOs[0].setAttributeValue("分析失败", e.getMessage());//记录异常信息
		}
		return retVOs;
	}

	/*
	 * Map数据转换为ArrayList数据
	 * @see nc.bpr.itf.IBPRPluginItf#getResults()
	 */
	public XPRPluginResult[] getResults() throws RemoteException {
		// Returns null rather than an empty array when nothing was collected; groups come out in
		// HashMap order, not in insertion order.
		if (mapResults.size() == 0)
			return null;
		ArrayList<XPRPluginResult> retList = new ArrayList<XPRPluginResult>();
		for (Map.Entry<String, List<XPRPluginResult>> entry : mapResults
				.entrySet()) {
			List<XPRPluginResult> list = entry.getValue();
			if (Toolkit.isEmpty(list))
				continue;
			retList.addAll(list);
		}
		return retList.toArray(new XPRPluginResult[mapResults.size()]);
	}

}
