// Stand-in for the ChartDirector renderer: empty HotSpotListener.
package ChartDirector;

public abstract class HotSpotAdapter implements HotSpotListener {
	public void hotSpotClicked(HotSpotEvent e) {
	}
}
