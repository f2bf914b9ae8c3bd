/*
 * Case-insensitive allow-list of sender addresses; reset, addRule and isAllowed all run under the
 * same lock.
 */
package nc.monitor.connector.mail;

import java.util.HashSet;
import java.util.Set;

import nc.monitor.connector.pub.IAccessRule;

/**
 * 按发信地址的访问规则：允许的地址（不分大小写）
 */
public class MailAddrAccessRule implements IAccessRule {
	private Set<String> addrs = new HashSet<String>();

	public synchronized void reset() {
		addrs.clear();
	}

	public synchronized void addRule(String addr) {
		// Trimmed and lower-cased so that differences in case and surrounding spaces still match.
		addrs.add(addr.trim().toLowerCase());
	}

	public synchronized boolean isAllowed(Object source) {
		// Any object is compared by its trimmed, lower-cased toString; null is refused.
		return source != null && addrs.contains(source.toString().trim().toLowerCase());
	}
}
