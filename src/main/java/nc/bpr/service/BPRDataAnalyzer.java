/*
 * Turns the modules selected in a BPRExecParaVO into one ordered array of report entries for a
 * single data source. For each selected config file it reads the module name, runs a fresh
 * BPRPlugin over the file's items and files the results under that module. sortResults then lays
 * everything out as data source info, module captions, group captions and check results. Each
 * entry is tagged with a show-level from getPluginInfo.
 */
package nc.bpr.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nc.bpr.plugins.BPRPlugin;
import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.db.DBSourceInfoHolder;
import nc.monitor.service.db.DbSourceInfo;
import nc.npr.vo.XPRPluginResult;

public class BPRDataAnalyzer {	
	// 目前只支持单个数据源
	public XPRPluginResult[] getBPRPluginResults(BPRExecParaVO paraVO) throws RemoteException {
		XPRPluginResult[] retvos = null;
		BPRPlugin bprPlugin = null;
		
		Set<String> fileNames = paraVO.getSelectXmlFileNameSet();
		if(Toolkit.isEmpty(fileNames))
			throw new RemoteException("请至少选择一个模块进行分析");
	
		File file = null;
		BPRResourceManager resMnger = new BPRResourceManager(paraVO);
		String moduleName = null;
		Map<String,ArrayList<XPRPluginResult>> map = new HashMap<String,ArrayList<XPRPluginResult>>();
	 
		for(String fileName:fileNames){
			file = resMnger.getBPRConfigXmls(fileName);
			// 获得模块名称
			try {
				// Only the first module-summary node supplies the name, and a missing or blank
				// name aborts the whole analysis.
				HashVO[] groupVOs = Xml2HashVO.convertToVO(new FileInputStream(file),"module-summary");
				if(Toolkit.isEmpty(groupVOs)||Toolkit.isEmpty(groupVOs[0])||Toolkit.isEmpty(groupVOs[0].getStringValue("name")))
					throw new RemoteException("文件【" + file.getName() + "】没有指定模块名称,请修改配置文件");
				moduleName = groupVOs[0].getStringValue("name");
			} catch(FileNotFoundException e){
				e.printStackTrace();
				throw new RemoteException("未找到指定的模块配置文件");
			}catch(RemoteException e){
				// Rethrown unchanged so the specific module-name message is not replaced by the
				// generic parse error below.
				throw e;
			}catch (Exception e) {
				e.printStackTrace();
				throw new RemoteException("配置文件解析错误");
			}  
			
			HashVO[] vos = resMnger.getConfigVOs(file);
			// A new plugin per file keeps one file's groups from leaking into the next file's
			// results.
			bprPlugin = new BPRPlugin(paraVO.getDataSrcName());
			bprPlugin.process(file, vos);
			retvos = bprPlugin.getResults();
			if (Toolkit.isEmpty(retvos))
				continue;
			for(XPRPluginResult r:retvos){
				// Files that declare the same module name share one list, so their results appear
				// under a single caption.
				ArrayList<XPRPluginResult> list = map.get(moduleName);
				if(Toolkit.isEmpty(list)){
					list = new ArrayList<XPRPluginResult>();
					map.put(moduleName, list);
				}
				r.setPluginInfo(getPluginInfo(2));
				r.setFormat("table");
				list.add(r);
			}
		}
		return sortResults(map,paraVO);
	}

	// 按模块、分组组织结果：数据源信息在前，然后依次为模块标题(0)、分组标题(1)、检查结果(2)
	private XPRPluginResult[] sortResults(Map<String, ArrayList<XPRPluginResult>> map, BPRExecParaVO paraVO) {
		// With no results at all this returns null, and even the data source entry is omitted.
		if (Toolkit.isEmpty(map))
			return null;
		// 乱序只增加，无修改，迭代器迭代即可
		ArrayList<XPRPluginResult> retList = new ArrayList<XPRPluginResult>();
		// 首先添加数据源信息
		retList.add(getDataSourceInfo(paraVO.getDataSrcName()));
		
		String currKey = null;
		String tempKey = null;
		
		// Modules come out in HashMap order; each key is distinct, so every entry gets exactly one
		// level-0 caption.
		for (Map.Entry<String, ArrayList<XPRPluginResult>> entry : map.entrySet()) {
			tempKey = entry.getKey();
			// 模块分类
			if (!tempKey.equals(currKey)) {
				currKey = tempKey;
				XPRPluginResult caption = new XPRPluginResult(tempKey);
				// 样式类型：层数，0~2
				caption.setPluginInfo(getPluginInfo(0));
				retList.add(caption);
			}
			
			String currgroup = null;
			String tempgroup = null;
			for (XPRPluginResult r : entry.getValue()) {
				// A group caption is emitted whenever the parent differs from the previous
				// result's, so parents A, A, B, A yield captions A, B, A, with A appearing twice.
				tempgroup = r.getParentNode();
				// 分组名称
				if (!tempgroup.equals(currgroup)) {
					currgroup = tempgroup;
					XPRPluginResult group = new XPRPluginResult(tempgroup);
					group.setParentNode(tempKey);
					group.setPluginInfo(getPluginInfo(1));
					retList.add(group);
				}
				// 添加检查结果
				retList.add(r);
			}
		}
		return retList.toArray(new XPRPluginResult[retList.size()]);
	}

	/** 获得数据库信息
	 * @param dataSrc
	 * @return
	 */
	private XPRPluginResult getDataSourceInfo(String dataSrc) {
		DbSourceInfo dbinfo = DBSourceInfoHolder.getInstance().getDBserverInfo(dataSrc);
		XPRPluginResult result = new XPRPluginResult("数据源信息");
		result.setPluginInfo(getPluginInfo(0)); // 类别样式
		result.setFormat("table");
		// An unknown data source still yields the caption entry, just without a content row.
		if (Toolkit.isEmpty(dbinfo))
			return result;
		HashVO vo = new HashVO();
		vo.setAttributeValue("数据源名称", dbinfo.getDatasourcename());
		vo.setAttributeValue("数据库类型", dbinfo.getDbtype());
		vo.setAttributeValue("数据库地址", dbinfo.getUrl());
		vo.setAttributeValue("用户名", dbinfo.getUsername());
		// The password is never copied; a fixed mask is shown in its place.
		vo.setAttributeValue("密码", "******");
		vo.setAttributeValue("最大连接数", dbinfo.getMaxCon());
		vo.setAttributeValue("最小连接数", dbinfo.getMinCon());
		result.setContentVos(new HashVO[] { vo });
		return result;
	}

	/**
	 * 获得报告信息 pluginfo - show-level，设置报告显示样式
	 * @param level - 显示等级
	 * @return
	 */
	private HashVO getPluginInfo(int level) {
		HashVO pluginfo = new HashVO();
		pluginfo.setAttributeValue("show-level", level);
		return pluginfo;
	}
}
