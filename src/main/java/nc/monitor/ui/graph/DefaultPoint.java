/*
 * Immutable point holding an x, a y and a label, set once in the constructor and returned by the
 * IPoint getters.
 */
package nc.monitor.ui.graph;

public class DefaultPoint implements IPoint {
	private float x;
	private float y;
	private String label;

	public DefaultPoint(float x, float y, String label) {
		this.x = x;
		this.y = y;
		this.label = label;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public String getLabel() {
		return label;
	}
}
