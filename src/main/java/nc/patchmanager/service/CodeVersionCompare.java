/*
 * Compares MD5 digests of every file under NC_HOME/modules on this node with those returned by
 * each remote node, and as a daemon thread repeats this every sleepInterval, sending a message
 * tagged with PatchManager.resource when anything differs. getDigest walks the tree into a map
 * sorted by relative path, and compareVersion unions both key sets to report each different,
 * missing or extra file per node.
 */
package nc.patchmanager.service;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceRegister;
import nc.monitor.service.message.MessageEntry;
import nc.monitor.service.message.MsgSender;

/**
 * 代码版本比较：各监控节点NC home中代码（modules目录）每个文件的摘要与服务中心的比较。作为线程时每隔
 * sleepInterval比较一次，有不同时发出告警消息
 */
public class CodeVersionCompare extends Thread {
	/** 比较间隔，毫秒（参数VERSION_COMPARE_INTERVAL，分钟） */
	public static long sleepInterval = 60 * 60 * 1000;

	/**
	 * Static, so setRun affects every instance; it must be true before start or run returns at
	 * once.
	 */
	private static volatile boolean run = false;

	public CodeVersionCompare() {
		super("CodeVersionCompare");
		setDaemon(true);
	}

	public static void setRun(boolean b) {
		run = b;
	}

	@Override
	public void run() {
		while (run) {
			try {
				// The sleep comes first, so the first comparison runs one interval after start; an
				// interrupt only shortens it.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
			}
			// Checked again so a stop during the sleep skips the comparison.
			String result = run ? compareVersion() : null;
			if (!Toolkit.isEmpty(result)) {
				MessageEntry msg = new MessageEntry();
				msg.setMsg(result);
				msg.setMsgResource(PatchManager.resource);
				msg.setTs(Toolkit.getCurTime());
				MsgSender.send(msg);
			}
		}
	}

	/**
	 * 与服务中心不同的文件，每行一个：节点 文件 不同/缺少/多出；都相同时为空
	 */
	public String compareVersion() {
		Map<String, String> center = getDigest();
		String[] nodes = ((ServiceRegister) ServiceHolder.getInstance().getServer("serviceregister"))
				.getRemoteHost();
		Object[] digests = PatchManager.callRemoteNodes("getDigest", new Class<?>[0], new Object[0]);
		StringBuffer sb = new StringBuffer();
		// Replies are matched to nodes by index, so digests[i] must answer nodes[i]; a reply that
		// is not a map is reported as it is.
		for (int i = 0; digests != null && i < digests.length; i++) {
			if (!(digests[i] instanceof Map)) {
				sb.append(nodes[i]).append(" ").append(digests[i]).append('\n');
				continue;
			}
			Map<?, ?> node = (Map<?, ?>) digests[i];
			TreeSet<Object> files = new TreeSet<Object>(center.keySet());
			files.addAll(node.keySet());
			// Example: centre {a:x, b:y} and node {a:x, c:z} give a line for b missing and one for
			// c extra; a is equal and skipped.
			for (Object file : files)
				if (!Toolkit.isEqual(center.get(file), node.get(file)))
					sb.append(nodes[i]).append(" ").append(file).append(node.get(file) == null ? " 缺少"
							: center.get(file) == null ? " 多出" : " 不同").append('\n');
		}
		return sb.toString();
	}

	/**
	 * 本节点NC home代码的文件摘要（MD5），按相对路径
	 */
	public static Map<String, String> getDigest() {
		Map<String, String> digests = new TreeMap<String, String>();
		digest(new File(Env.NC_HOME, "modules"), "modules/", digests);
		return digests;
	}

	private static void digest(File dir, String path, Map<String, String> digests) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = path + files[i].getName();
			if (files[i].isDirectory())
				digest(files[i], name + "/", digests);
			else
				try {
					// BigInteger drops leading zeros, so a digest may be shorter than 32 hex
					// digits; an unreadable file stores the exception text in place of a digest.
					digests.put(name, new BigInteger(1, MessageDigest.getInstance("MD5").digest(
							Toolkit.getFileBytes(files[i].getPath()))).toString(16));
				} catch (Exception e) {
					digests.put(name, e.toString());
				}
		}
	}
}
