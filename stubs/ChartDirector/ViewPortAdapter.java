// Stand-in for the ChartDirector renderer: empty ViewPortListener.
package ChartDirector;

public abstract class ViewPortAdapter implements ViewPortListener {
	public void viewPortChanged(ViewPortChangedEvent e) {
	}
}
