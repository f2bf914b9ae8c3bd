/*
 * Read-only access to a chart point's coordinates and label.
 */
package nc.monitor.ui.graph;

/**
 * 图形上的一个点
 */
public interface IPoint {
	float getX();

	float getY();

	String getLabel();
}
