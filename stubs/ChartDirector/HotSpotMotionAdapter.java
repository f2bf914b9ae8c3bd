// Stand-in for the ChartDirector renderer: empty HotSpotMotionListener.
package ChartDirector;

public abstract class HotSpotMotionAdapter implements HotSpotMotionListener {
	public void hotSpotDragged(HotSpotEvent e) {
	}
}
