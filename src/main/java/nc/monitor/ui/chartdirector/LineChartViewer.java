/*
 * Draws a ChartDirector XYChart sized to the component's preferred size, with the model's
 * timestamps on the x axis and one line or area layer per shown series. The rendered image and a
 * clickable image map go back to the base viewer. Type, line width, symbols, grid color and max
 * are inherited fields that the properties dialog edits, so each redraw uses their latest values.
 */
package nc.monitor.ui.chartdirector;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import ChartDirector.XYChart;

/**
 * 按时间画模型中指标的折线图或面积图，图形大小取PreferredSize
 */
public class LineChartViewer extends BaseChartViewer {

	private static final long serialVersionUID = 1L;

	/**
	 * 要显示的指标，null时显示模型中的全部指标
	 */
	private String[] seriesToShow = null;

	public LineChartViewer(ChartType type, String name, double max) {
		super(type, name, max);
	}

	public LineChartViewer(ChartType type, String name, double max, String[] seriesToShow) {
		super(type, name, max);
		this.seriesToShow = seriesToShow;
	}

	public void drawChartViewer() {
		Dimension d = getPreferredSize();
		XYChart c = new XYChart(d.width, d.height);
		c.setBackground(chartBgColor);
		// The plot area leaves 50 px on the left for y labels and 22 px on top for the title; for
		// example, a 400x200 size gives a 335x158 plot.
		c.setPlotArea(50, 22, d.width - 65, d.height - 42, 0xffffff, 0xf6f6f6, 0x999999, gridColor);
		c.addTitle(name);
		c.xAxis().setLabels(model.getTimeStamps());
		// A max of zero or less leaves the y axis scaled automatically.
		if (max > 0)
			c.yAxis().setUpperBound(max);

		// 指定的指标在收到第一个值之前还不在模型中，先不画
		List<ChartData> datas = new ArrayList<ChartData>();
		if (seriesToShow == null)
			datas.addAll(model.getDatas());
		else
			for (String s : seriesToShow)
				if (model.getData(s) != null)
					datas.add(model.getData(s));

		for (ChartData data : datas) {
			List<Double> values = data.getViewDatas();
			double[] v = new double[values.size()];
			// The values are unboxed into a primitive array because the layer methods take
			// double[].
			for (int i = 0; i < v.length; i++)
				v[i] = values.get(i);
			// 面积半透明，使重叠的面积都能看到
			XYChart.Layer layer = type == ChartType.AREA_CHART ? c.addAreaLayer(v,
					0x80000000 | (data.getColor() & 0xffffff)) : c.addLineLayer(v, data.getColor());
			layer.setLineWidth(lineWidth);
			if (scatter)
				layer.setSymbolSize(scatterSize);
		}

		setImage(c.makeImage());
		setImageMap(c.getHTMLImageMap("clickable", "", "title='单击修改图形参数'"));
	}
}
