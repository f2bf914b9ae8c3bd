/*
 * Plain serializable holder for one alert. Its fields are set one by one, and none is checked or
 * required.
 */
package nc.monitor.service.message;

import java.io.Serializable;

import nc.monitor.service.center.ServiceResource;

/**
 * 一条告警消息：时间、来源资源、内容，需要时附带来源服务对资源的快照
 */
public class MessageEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String msg;
	private ServiceResource msgResource;
	/**
	 * Flags whether a snapshot is wanted; nothing here ties it to snapshot being set.
	 */
	private boolean needDump;
	/**
	 * Kept as text, not as a number.
	 */
	private String ts;
	/**
	 * May be any object, but serializing the entry throws NotSerializableException if the snapshot
	 * is not Serializable.
	 */
	private Object snapshot;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public ServiceResource getMsgResource() {
		return msgResource;
	}

	public void setMsgResource(ServiceResource msgResource) {
		this.msgResource = msgResource;
	}

	public boolean isNeedDump() {
		return needDump;
	}

	public void setNeedDump(boolean needDump) {
		this.needDump = needDump;
	}

	public String getTs() {
		return ts;
	}

	public void setTs(String ts) {
		this.ts = ts;
	}

	public Object getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(Object snapshot) {
		this.snapshot = snapshot;
	}
}
