/*
 * Serves the alert messages held by MsgSender to callers as HashVO rows, and turns snapshot
 * results into display text. Every read takes a fresh copy of the stored list from
 * MsgSender.getMessages, so the rows reflect the store at call time. deleteAllMsg empties that
 * shared store. snapshot asks the named source service for its resources, dumps the one whose
 * display name matches, and toText renders either that dump or a stored snapshot.
 */
package nc.monitor.service.message;

import java.util.ArrayList;
import java.util.List;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ISnapShot;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceResource;

/**
 * 消息服务：取、删除服务端保存的告警消息，对消息的资源做快照
 */
public class MessageProcessor implements IServer {
	/** 最新消息的条数 */
	private static final int LATEST = 20;

	/**
	 * 最新的消息（时间、来源、内容），按时间先后
	 */
	public HashVO[] getLatestMsg() {
		MessageEntry[] all = MsgSender.getMessages();
		// Keeps the last min(20, n) entries in stored order. With 25 messages the array has 20
		// slots, filled from all[5] to all[24]; with 3 messages all three are used.
		HashVO[] vos = new HashVO[Math.min(LATEST, all.length)];
		for (int i = 0; i < vos.length; i++)
			vos[i] = toVO(all[all.length - vos.length + i], false);
		return vos;
	}

	/**
	 * 所有消息（时间、来源服务、资源、内容、快照），没有快照时为N/A
	 */
	public HashVO[] getAllMsg() {
		MessageEntry[] all = MsgSender.getMessages();
		HashVO[] vos = new HashVO[all.length];
		for (int i = 0; i < vos.length; i++)
			vos[i] = toVO(all[i], true);
		return vos;
	}

	public Integer deleteAllMsg() {
		return MsgSender.clear();
	}

	/**
	 * 来源服务对资源的快照
	 */
	public String snapshot(String service, String resource) {
		Object server = ServiceHolder.getInstance().getServer(service);
		// Resources are fetched only when the service also implements ISnapShot. Otherwise res
		// stays null, the loop does nothing and the result is N/A.
		ServiceResource[] res = server instanceof ISnapShot ? ((IServer) server)
				.getServerResouce(ServiceHolder.getInstance().getServiceDesc(service)) : null;
		for (int i = 0; res != null && i < res.length; i++)
			if (res[i].getDisplayName().equals(resource))
				return toText(((ISnapShot) server).dump(res[i]));
		return toText(null);
	}

	/**
	 * The all flag adds the service name and snapshot columns. A message without a resource gets
	 * null in service and resource.
	 */
	private HashVO toVO(MessageEntry entry, boolean all) {
		HashVO vo = new HashVO();
		ServiceResource res = entry.getMsgResource();
		vo.setAttributeValue("ts", entry.getTs());
		if (all)
			vo.setAttributeValue("service", res == null ? null : res.getServiceName());
		vo.setAttributeValue("resource", res == null ? null : res.getDisplayName());
		vo.setAttributeValue("msg", entry.getMsg());
		if (all)
			vo.setAttributeValue("snapshot", toText(entry.getSnapshot()));
		return vo;
	}

	/**
	 * 结果的文本：数组每个元素一行，空为N/A
	 */
	public static String toText(Object o) {
		// Whatever Toolkit.isEmpty counts as empty renders as N/A. An array becomes one line per
		// element, so {"a", "b"} gives a and b on two lines; any other object goes through
		// String.valueOf.
		if (Toolkit.isEmpty(o))
			return "N/A";
		if (!(o instanceof Object[]))
			return String.valueOf(o);
		List<String> lines = new ArrayList<String>();
		for (Object e : (Object[]) o)
			lines.add(String.valueOf(e));
		return String.join("\n", lines);
	}

	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		return new ServiceResource[] { ServerEnv.getInstance().getLocalResource(serviceDesc,
				"message-" + ServerEnv.getHostName()) };
	}

	@Override
	public void refreshEnv() {
	}

	@Override
	public void startServer() {
	}

	@Override
	public void stopServer() {
	}
}
