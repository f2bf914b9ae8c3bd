/*
 * Single-check contract; MailAddrAccessRule tests a sender address against its allow-list.
 */
package nc.monitor.connector.pub;

/**
 * 访问规则：来源是否允许访问
 */
public interface IAccessRule {
	boolean isAllowed(Object source);
}
