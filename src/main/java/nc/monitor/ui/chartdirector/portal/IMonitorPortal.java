/*
 * Contract for an overview panel: supply its component and refresh its data.
 */
package nc.monitor.ui.chartdirector.portal;

import javax.swing.JComponent;

public interface IMonitorPortal {
	public JComponent getPortal();

	public void doRefresh();
}
