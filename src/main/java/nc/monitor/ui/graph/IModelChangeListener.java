/*
 * Callback invoked when a chart data model's contents change.
 */
package nc.monitor.ui.graph;

/**
 * 数据模型变化的监听者
 */
public interface IModelChangeListener {
	void dataChanged();
}
