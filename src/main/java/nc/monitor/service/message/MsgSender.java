/*
 * Holds every alert message in one static list shared by all callers, in the order send received
 * them. When an entry asks for a snapshot, send takes it from the message's source service before
 * storing. Readers get array copies, and clear empties the list.
 */
package nc.monitor.service.message;

import java.util.ArrayList;
import java.util.List;

import nc.monitor.service.center.ISnapShot;
import nc.monitor.service.center.ServiceHolder;

/**
 * 告警消息的存放：消息保存在服务端，要求快照时先由来源服务对资源做快照
 */
public class MsgSender {
	private static final List<MessageEntry> messages = new ArrayList<MessageEntry>();

	public static void send(MessageEntry entry) {
		if (entry == null)
			return;
		// The dump runs before the lock is taken, so a slow snapshot does not block readers or
		// other senders. Entries without a resource, or whose service is not an ISnapShot, are
		// stored without a snapshot.
		if (entry.isNeedDump() && entry.getMsgResource() != null) {
			Object server = ServiceHolder.getInstance().getServer(
					entry.getMsgResource().getServiceName());
			if (server instanceof ISnapShot)
				entry.setSnapshot(((ISnapShot) server).dump(entry.getMsgResource()));
		}
		synchronized (messages) {
			messages.add(entry);
		}
	}

	/**
	 * 保存的消息，按时间先后
	 */
	public static MessageEntry[] getMessages() {
		synchronized (messages) {
			return messages.toArray(new MessageEntry[messages.size()]);
		}
	}

	/**
	 * 删除保存的消息，返回删除的条数
	 */
	public static int clear() {
		synchronized (messages) {
			// Size and clear happen under the same lock, so a concurrent send is either counted
			// and removed or kept.
			int n = messages.size();
			messages.clear();
			return n;
		}
	}
}
