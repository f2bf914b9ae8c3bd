/*
 * Base Swing chart component on top of ChartDirector's ChartViewer that holds the drawing settings
 * its subclasses share: chart type, name, maximum, scatter mode, line width, symbol size and
 * colors. Every constructor chains into the four-argument one. That constructor wires the viewer
 * so that each view-port change calls the subclass's drawChartViewer, and each hot-spot click
 * opens a PropDlg near the pointer. A ChartViewerModel passed to setModel registers the viewer,
 * and the model then requests redraws whenever new data arrives.
 */
package nc.monitor.ui.chartdirector;

import ChartDirector.ChartViewer;
import ChartDirector.HotSpotAdapter;
import ChartDirector.HotSpotEvent;
import ChartDirector.HotSpotMotionAdapter;
import ChartDirector.ViewPortAdapter;
import ChartDirector.ViewPortChangedEvent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.SwingConstants;

/**
 * 最基本的图映射类
 * 点击时可以生成图形参数修改对话框
 *
 */
public abstract class BaseChartViewer extends ChartViewer {

	private static final long serialVersionUID = 1L;

	protected ChartViewerModel model = null;

	protected ChartType type = ChartType.LINE_CHART;

	protected String name = null;

	protected double max = 0;

	protected boolean scatter = false;

	protected int lineWidth = 4;

	protected int scatterSize = 8;

	protected int gridColor = 0xcccccc;

	protected int chartBgColor = 0x0ffffff0;

	public int getChartBgColor() {
		return chartBgColor;
	}

	public void setChartBgColor(int chartBgColor) {
		this.chartBgColor = chartBgColor;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public int getScatterSize() {
		return scatterSize;
	}

	public void setScatterSize(int scatterSize) {
		this.scatterSize = scatterSize;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public BaseChartViewer() {
		this(ChartType.LINE_CHART, null);
	}

	public BaseChartViewer(ChartType type){
		this(type,null);
	}

	public BaseChartViewer(ChartType type, String name){
		this(type,name,0);
	}

	public BaseChartViewer(ChartType type, String name, double max) {
		this.type = type;
		this.name = name;
		this.max = max;

		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		addViewPortListener(new ViewPortAdapter() {

			public void viewPortChanged(ViewPortChangedEvent e) {
				drawChartViewer();
			}
		});

		setHotSpotCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addHotSpotListener(new HotSpotAdapter() {

			public void hotSpotClicked(HotSpotEvent e) {
				onChartClick(e);
			}
		});
		addHotSpotMotionListener(new HotSpotMotionAdapter() {

			public void hotSpotDragged(HotSpotEvent e) {
			}
		});
	}

	/**
	 * 在鼠标单击位置弹出图形参数对话框，靠近屏幕边缘时向内偏移
	 */
	private void onChartClick(HotSpotEvent e) {
		PropDlg dlg = new PropDlg(e);
		Point p = ((ChartViewer) e.getSource()).getLocationOnScreen();
		int x = p.x + e.getX();
		int y = p.y + e.getY();
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension d = kit.getScreenSize();
		// Shifts the dialog left when it would reach within 400 px of the right screen edge: on a
		// 1920 px wide screen a click at x = 1600 gives 2000 >= 1920, so x becomes 1220.
		if((x + 400) >= d.width)
			x -= 380;
		// Same check vertically, with a 150 px margin and a 100 px shift: on a 1080 px high
		// screen, y = 950 becomes 850.
		if((y + 150) >= d.height)
			y -= 100;

		dlg.setLocation(x,y);
		dlg.pack();
		dlg.setVisible(true);
	}

	public ChartViewerModel getModel() {
		return model;
	}

	public void setModel(ChartViewerModel model) {
		this.model = model;
		// model must be non-null; each call registers this viewer again, so setting the same model
		// twice makes it redraw twice per update.
		model.addChartViewer(this);
	}

	public void setScatter(boolean scatter) {
		this.scatter = scatter;
	}

	public abstract void drawChartViewer();

}
