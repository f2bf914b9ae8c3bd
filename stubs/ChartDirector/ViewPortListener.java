// Stand-in for the ChartDirector renderer: listener of ChartViewer.updateViewPort.
package ChartDirector;

import java.util.EventListener;

public interface ViewPortListener extends EventListener {
	void viewPortChanged(ViewPortChangedEvent e);
}
