/*
 * Checked exception with a message only; callers such as saveConfig put the cause's message into
 * the text.
 */
package nc.monitor.Exception;

/**
 * 远程调用异常：服务端的错误或通讯失败，作为调用结果返回给调用方
 */
public class RemoteException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteException(String msg) {
		super(msg);
	}
}
