// Stand-in for the ChartDirector renderer: a mouse event on a hot spot of a ChartViewer.
package ChartDirector;

import java.util.EventObject;

/**
 * This stub carries only the mouse position, unlike ChartDirector's event, which also gives the
 * hot spot's attributes through getAttrValues.
 */
public class HotSpotEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private int x;

	private int y;

	/**
	 * x, y: mouse position in the viewer's coordinates
	 */
	public HotSpotEvent(ChartViewer source, int x, int y) {
		super(source);
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
