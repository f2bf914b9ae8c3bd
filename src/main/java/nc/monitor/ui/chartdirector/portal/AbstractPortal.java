/*
 * Base for overview panels that refresh on a separate thread, giving them a shared stop flag and
 * an error path that stops only the failing panel.
 */
package nc.monitor.ui.chartdirector.portal;

import javax.swing.SwingUtilities;

import nc.monitor.ui.pub.ExceptionHandler;

/**
 * 总览面板的基类：canRun为false时面板不再刷新
 */
public abstract class AbstractPortal implements IMonitorPortal {
	/**
	 * Volatile so that a stop set on one thread is seen by the refresh thread.
	 */
	protected volatile boolean canRun = true;

	/**
	 * 刷新失败：停止本面板的刷新，只提示一次；提示框不占用刷新线程，其它面板照常刷新
	 */
	protected void handleException(Exception e) {
		canRun = false;
		final Exception ex = new Exception(getClass().getSimpleName() + "已停止刷新：" + e, e);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ExceptionHandler.handleException(ex);
			}
		});
	}
}
