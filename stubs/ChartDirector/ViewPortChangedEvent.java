// Stand-in for the ChartDirector renderer: fired by ChartViewer.updateViewPort.
package ChartDirector;

import java.util.EventObject;

/**
 * Carries no needUpdateChart or needUpdateImageMap flags, unlike ChartDirector's event.
 */
public class ViewPortChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ViewPortChangedEvent(ChartViewer source) {
		super(source);
	}
}
