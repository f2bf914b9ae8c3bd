/*
 * Paints a line chart directly with Java2D from an IDataModel. It registers itself as the model's
 * listener, so every data change triggers a repaint. paintComponent recomputes the y scale, then
 * draws the title, a four-band grid with labels, and one polyline per shown indicator. Nothing is
 * cached between paints; the model is read afresh each time.
 */
package nc.monitor.ui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

/**
 * 用Swing直接画的折线图（monitor.chartstyle不为default时使用），模型变化时重画
 */
public class LineChartPanel extends JPanel implements IModelChangeListener {

	private static final long serialVersionUID = 1L;

	private IDataModel model = null;

	/**
	 * 要画的指标，null时画模型中的全部指标
	 */
	private String[] indicatorNames = null;

	/**
	 * Y轴最大值，0时取模型的最大值，再为0时按数据自动
	 */
	private double maxValue = 0;

	public LineChartPanel() {
		this(null, 0);
	}

	public LineChartPanel(String[] indicatorNames, double maxValue) {
		this.indicatorNames = indicatorNames;
		this.maxValue = maxValue;
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(320, 160));
	}

	/**
	 * Registers this panel as a listener on each model set, so the model must not be null.
	 */
	public void setDataModel(IDataModel model) {
		this.model = model;
		model.addModelChangedListener(this);
		repaint();
	}

	public void dataChanged() {
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		if (model == null)
			return;
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		List<String> all = model.getIndNames();
		List<String> names = indicatorNames == null ? all : Arrays.asList(indicatorNames);

		// Scale choice: an explicit maxValue, else the model's value, else 110% of the largest
		// shown y; e.g. a peak of 50 gives 55. If every value is zero or missing, 1 keeps the
		// division below from using zero.
		double max = maxValue > 0 ? maxValue : model.getMaxValue();
		if (max <= 0) {
			for (String name : names)
				if (all.contains(name))
					for (IPoint p : model.getPoints(name))
						max = Math.max(max, p.getY() * 1.1);
			if (max <= 0)
				max = 1;
		}

		FontMetrics fm = g.getFontMetrics();
		String[] marks = new String[5];
		int left = 0, top = fm.getHeight() + 6;
		for (int k = 0; k < marks.length; k++) {
			// Labels are 0, ¼, ½, ¾ and the full max with at most one decimal, e.g. max 10 gives
			// 0, 2.5, 5, 7.5, 10. The left margin fits the widest label.
			marks[k] = new DecimalFormat("0.#").format(max * k / 4);
			left = Math.max(left, fm.stringWidth(marks[k]) + 10);
		}
		int w = getWidth() - left - 10, h = getHeight() - top - 10;
		if (model.getTitle() != null) {
			g.setColor(Color.BLACK);
			g.drawString(model.getTitle(), (getWidth() - fm.stringWidth(model.getTitle())) / 2, fm.getAscent() + 2);
		}
		// 4格水平网格及刻度
		for (int k = 0; k <= 4; k++) {
			int y = top + h - h * k / 4;
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(left, y, left + w, y);
			g.setColor(Color.DARK_GRAY);
			g.drawString(marks[k], left - 4 - fm.stringWidth(marks[k]), y + fm.getAscent() / 2);
		}
		g.drawLine(left, top, left, top + h);

		g.setStroke(new BasicStroke(2));
		g.setClip(left, top, w + 1, h + 1);
		for (String name : names) {
			// Names listed in indicatorNames that the model lacks are skipped until they appear.
			if (!all.contains(name))
				continue;
			List<IPoint> points = model.getPoints(name);
			// The x spacing divides the width by one less than the longest series, and by at least
			// 1. A single point sits at the left edge, and shorter series end early rather than
			// stretching.
			int n = Math.max(Math.max(model.getMaxCount(), points.size()) - 1, 1);
			int[] xs = new int[points.size()], ys = new int[points.size()];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = left + w * i / n;
				// Points above max land above the top and are cut off by the clip set earlier.
				ys[i] = top + h - (int) (h * points.get(i).getY() / max);
			}
			g.setColor(model.getColor(name));
			g.drawPolyline(xs, ys, xs.length);
		}
	}
}
