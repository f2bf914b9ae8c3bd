/*
 * Scans monitor records and, for each remote call method whose record reports a positive count of
 * unclosed connections, adds one report row holding the call id, user code, time, client address,
 * business action, method and that count.
 */
package nc.npr.service.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.npr.service.NPRGlobalControl;

public class RemoteCallConnNotClosePluginImpl extends AbsNPRPlugin {

	/**
	 * Methods already reported; the list lives as long as the instance, so each method yields at
	 * most one row across all process calls.
	 */
	private List<String> list = new ArrayList<String>();

	@Override
	public void process(File file, HashVO[] vos) throws RemoteException {
		if (checkProc(file, vos) == false) {
			return;
		}

		for (HashVO vo : vos) {
			if (checkVO(vo) == false) {
				continue;
			}
			if (checkVOBeginTime(vo) == false) {
				continue;
			}
			if (checkVOEndTime(vo) == false) {
				// Unlike the other checks, a record failing the end-time check ends the whole
				// scan, so later records are never examined.
				return;
			}
			if (checkVOByFilter(vo) == true) {
				continue;
			}

			int connCount = 0;
			try {
				connCount = vo.getMsgIntValueByField("notclosedconnectioncount",
						null);
			} catch (NumberFormatException e) {
				// A count that cannot be parsed skips the record.
				continue;
			}
			if (connCount <= 0) {
				continue;
			}
			String method = vo.getMsgStringValueByField("remoteCallMethod",
					null);
			if (this.list.contains(method) == true) {
				continue;
			}

			this.list.add(method);
			HashVO v = new HashVO();
			v.setAttributeValue("callid", vo.getStringValue("callid"));
			v.setAttributeValue("操作员编码(名称)", NPRGlobalControl.getInstance()
					.getUserCodeByPK(vo.getStringValue("userid")));
			v.setAttributeValue("发生时间", vo.getStringValue("ts"));
			v.setAttributeValue("客户端地址", vo.getMsgStringValueByField(
					"remoteAddr", null));
			v.setAttributeValue("业务动作", vo.getMsgStringValueByField(
					"busiaction", null));
			v.setAttributeValue("方法名称", vo.getMsgStringValueByField(
					"remoteCallMethod", null));
			v.setAttributeValue("泄露连接数", vo.getMsgIntValueByField(
					"notclosedconnectioncount", null));
			addContentVOs(new HashVO[] { v });
		}
	}
}
