// Stand-in for the ChartDirector renderer: listener of mouse drags on hot spots.
package ChartDirector;

import java.util.EventListener;

public interface HotSpotMotionListener extends EventListener {
	void hotSpotDragged(HotSpotEvent e);
}
