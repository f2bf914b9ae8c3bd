/*
 * Prints the stack trace and shows an error dialog over the main window with the message, or
 * toString when the message is null.
 */
package nc.monitor.ui.pub;

import javax.swing.JOptionPane;

/**
 * 异常的提示
 */
public class ExceptionHandler {
	public static void handleException(Throwable e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(StatContext.getInstance().getMf(),
				e.getMessage() == null ? e.toString() : e.getMessage(), "错误",
				JOptionPane.ERROR_MESSAGE);
	}
}
