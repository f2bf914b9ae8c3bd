/*
 * Plugin contract: process is called with one module configuration file and its check-item
 * records, then getResults hands back the findings.
 */
package nc.bpr.itf;

import java.io.File;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.npr.vo.XPRPluginResult;

/**
 * BPR插件：处理一个模块配置文件的各检查项，给出检查结果
 */
public interface IBPRPluginItf {
	void process(File file, HashVO[] vos) throws RemoteException;

	XPRPluginResult[] getResults() throws RemoteException;
}
