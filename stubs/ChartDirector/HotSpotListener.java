// Stand-in for the ChartDirector renderer: listener of clicks on hot spots.
package ChartDirector;

import java.util.EventListener;

public interface HotSpotListener extends EventListener {
	void hotSpotClicked(HotSpotEvent e);
}
