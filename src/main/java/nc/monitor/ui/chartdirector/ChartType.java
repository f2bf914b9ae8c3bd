/*
 * Lists the two chart kinds; toString shows each one's Chinese label.
 */
package nc.monitor.ui.chartdirector;

/**
 * 图形类型：折线图或面积图
 */
public enum ChartType {
	LINE_CHART("折线图"), AREA_CHART("面积图");

	private String label;

	private ChartType(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
