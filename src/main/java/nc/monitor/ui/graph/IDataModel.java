/*
 * Contract for chart data: series keyed by indicator name, each with its points and color, plus a
 * maximum value, a maximum point count and a title, with listeners told of changes.
 */
package nc.monitor.ui.graph;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * 图形的数据模型：若干指标，每个指标一列按时间顺序的点
 */
public interface IDataModel {
	void addModelChangedListener(IModelChangeListener l);

	void addPoint(String indexName, IPoint point);

	/**
	 * 每个指标同时加入一个新值
	 */
	void addPoints(Map<String, Double> values);

	List<String> getIndNames();

	List<IPoint> getPoints(String indName);

	Color getColor(String indName);

	float getMaxValue();

	int getMaxCount();

	String getTitle();
}
