package nc.npr.service.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.npr.service.NPRGlobalControl;
import nc.npr.vo.XPRPluginResult;

/**
 * Stand-in for the NPR report engine's plug-in base (another program). The engine hands each log
 * file's records (ts, callid, userid, msg = "field=value;...") to process(); a plug-in keeps the
 * records that pass the checks below and adds rows to its table, which getResult() gives.
 */
public abstract class AbsNPRPlugin {
	private List<HashVO> contents = new ArrayList<HashVO>();

	public abstract void process(File file, HashVO[] vos) throws RemoteException;

	/** 有文件和记录时才处理 */
	protected boolean checkProc(File file, HashVO[] vos) {
		return file != null && !Toolkit.isEmpty(vos);
	}

	/** 有时间(ts)的才是有效记录 */
	protected boolean checkVO(HashVO vo) {
		return vo != null && !Toolkit.isEmpty(vo.getStringValue("ts"));
	}

	/** 不早于开始时间 */
	protected boolean checkVOBeginTime(HashVO vo) {
		String begin = NPRGlobalControl.getInstance().getBeginTime();
		return begin == null || vo.getStringValue("ts").compareTo(begin) >= 0;
	}

	/** 不晚于结束时间 */
	protected boolean checkVOEndTime(HashVO vo) {
		String end = NPRGlobalControl.getInstance().getEndTime();
		return end == null || vo.getStringValue("ts").compareTo(end) <= 0;
	}

	/** true：记录含过滤文本，不处理 */
	protected boolean checkVOByFilter(HashVO vo) {
		String filter = NPRGlobalControl.getInstance().getFilter();
		return filter != null && vo.toString0().contains(filter);
	}

	protected void addContentVOs(HashVO[] vos) {
		contents.addAll(Arrays.asList(vos));
	}

	/** 插件的表，标题为插件类名 */
	public XPRPluginResult getResult() {
		return result(getClass().getSimpleName(), contents);
	}

	static XPRPluginResult result(String title, List<HashVO> rows) {
		XPRPluginResult result = new XPRPluginResult(title);
		result.setFormat("table");
		result.setContentVos(rows.toArray(new HashVO[rows.size()]));
		return result;
	}
}
