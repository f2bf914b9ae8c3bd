/*
 * Subtype of RemoteException, so a handler that catches RemoteException also catches permission
 * denials.
 */
package nc.monitor.Exception;

/**
 * 用户没有调用该服务的权限
 */
public class SecurityNotPermissionException extends RemoteException {
	private static final long serialVersionUID = 1L;

	public SecurityNotPermissionException(String msg) {
		super(msg);
	}
}
