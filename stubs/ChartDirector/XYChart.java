// Stand-in for the ChartDirector renderer: an XY chart (line, area and scatter layers over a
// plot area with grid and axes, texts and a title) drawn with Java2D into a BufferedImage.
// Colours are 0xAARRGGBB where the alpha byte is transparency: 0x00 opaque, 0xff invisible.
package ChartDirector;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class XYChart {

	/**
	 * 坐标轴：颜色、标签（x轴）、上限（y轴，0为自动）
	 */
	public static class Axis {
		private int color = 0x000000;

		private String[] labels;

		private double upper = 0;

		public void setColors(int color) {
			this.color = color;
		}

		/**
		 * 按HH:mm:ss显示的时间标签，null为空标签；标签个数即x轴的点数
		 */
		public void setLabels(Date[] ts) {
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
			labels = new String[ts.length];
			for (int i = 0; i < ts.length; i++)
				labels[i] = ts[i] == null ? "" : f.format(ts[i]);
		}

		public void setUpperBound(double upper) {
			this.upper = upper;
		}
	}

	/**
	 * 一个图层，只有一个数据集（getDataSet返回图层本身）
	 */
	public static class Layer {
		private boolean line, area;

		private double[] x, y;

		private int color;

		private int lineWidth = 1;

		private int symbolSize = 0;

		private Image symbol;

		public Layer getDataSet(int i) {
			return this;
		}

		public void setLineWidth(int w) {
			lineWidth = w;
		}

		/**
		 * 数据点画成该直径的圆点，0为不画
		 */
		public void setSymbolSize(int size) {
			symbolSize = size;
		}

		/**
		 * 数据点画成类路径上的图片
		 */
		public void setDataSymbol2(String path) {
			try {
				symbol = ImageIO.read(XYChart.class.getClassLoader().getResource(path));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		double xAt(int i) {
			return x == null ? i : x[i];
		}
	}

	private int width, height;

	private int bgColor = 0xffffff;

	private int px, py, pw, ph;

	private int plotBg = 0xffffff, plotAltBg = 0xff000000, plotEdge = 0x000000, grid = 0xcccccc;

	private Axis xAxis = new Axis(), yAxis = new Axis();

	private List<Layer> layers = new ArrayList<Layer>();

	private List<Object[]> texts = new ArrayList<Object[]>();

	private String title;

	public XYChart(int width, int height) {
		this.width = width;
		this.height = height;
		setPlotArea(0, 0, width, height, plotBg, plotAltBg, plotEdge, grid);
	}

	public void setBackground(int color) {
		bgColor = color;
	}

	/**
	 * 绘图区位置、大小；底色、隔行底色、边框色、网格色
	 */
	public void setPlotArea(int x, int y, int w, int h, int bg, int altBg, int edge, int gridColor) {
		px = x;
		py = y;
		pw = w;
		ph = h;
		plotBg = bg;
		plotAltBg = altBg;
		plotEdge = edge;
		grid = gridColor;
	}

	public Axis xAxis() {
		return xAxis;
	}

	public Axis yAxis() {
		return yAxis;
	}

	public void addTitle(String text) {
		title = text;
	}

	private Layer addLayer(double[] x, double[] y, int color, boolean line, boolean area) {
		Layer l = new Layer();
		l.x = x;
		l.y = y;
		l.color = color;
		l.line = line;
		l.area = area;
		layers.add(l);
		return l;
	}

	/**
	 * 折线，第i个值画在x轴第i个标签处
	 */
	public Layer addLineLayer(double[] data, int color) {
		return addLayer(null, data, color, true, false);
	}

	/**
	 * 折线下方填充color，折线用color的不透明色
	 */
	public Layer addAreaLayer(double[] data, int color) {
		return addLayer(null, data, color, true, true);
	}

	public Layer addScatterLayer(double[] x, double[] y) {
		Layer l = addLayer(x, y, 0x000000, false, false);
		l.symbolSize = 7;
		return l;
	}

	/**
	 * (x,y)为文字左上角；font如"宋体 bold"
	 */
	public void addText(int x, int y, String text, String font, int size, int color) {
		texts.add(new Object[] { x, y, text, font, size, color });
	}

	static Color color(int c) {
		return new Color((c & 0xffffff) | (255 - (c >>> 24)) << 24, true);
	}

	/**
	 * 不小于v的1、2、5乘10的幂
	 */
	private static double nice(double v) {
		if (v <= 0)
			return 1;
		double p = Math.pow(10, Math.floor(Math.log10(v)));
		double m = v / p;
		return (m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10) * p;
	}

	private static String num(double v) {
		return new DecimalFormat("0.##").format(v);
	}

	public Image makeImage() {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(color(bgColor));
		g.fillRect(0, 0, width, height);

		// 比例：x轴覆盖所有标签与数据，y轴从0（或更小的数据）到上限
		String[] labels = xAxis.labels == null ? new String[0] : xAxis.labels;
		double xlo = labels.length > 0 ? 0 : Double.MAX_VALUE, xhi = labels.length - 1, ylo = 0, ymax = 0;
		for (Layer l : layers)
			for (int i = 0; i < l.y.length; i++) {
				xlo = Math.min(xlo, l.xAt(i));
				xhi = Math.max(xhi, l.xAt(i));
				ylo = Math.min(ylo, l.y[i]);
				ymax = Math.max(ymax, l.y[i]);
			}
		if (xhi <= xlo) {
			xlo = xhi < xlo ? -1 : xlo - 1;
			xhi = xlo + 2;
		}
		double yhi = yAxis.upper > 0 ? yAxis.upper : nice(ymax * 1.1);
		double sx = pw / (xhi - xlo), sy = ph / (yhi - ylo);

		// 绘图区、隔行底色、水平网格与y轴标签
		g.setFont(new Font("Dialog", Font.PLAIN, 10));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(color(plotBg));
		g.fillRect(px, py, pw, ph);
		int n = 4;
		for (int k = 0; k <= n; k++) {
			int y = py + ph - ph * k / n;
			if (k % 2 == 1 && k < n) {
				g.setColor(color(plotAltBg));
				g.fillRect(px, py + ph - ph * (k + 1) / n, pw, ph * (k + 1) / n - ph * k / n);
			}
			g.setColor(color(grid));
			g.drawLine(px, y, px + pw, y);
			String s = num(ylo + (yhi - ylo) * k / n);
			g.setColor(color(yAxis.color));
			g.drawString(s, px - 4 - fm.stringWidth(s), y + fm.getAscent() / 2);
		}
		// 竖直网格与x轴标签，标签过密时隔几个画一个
		int step = Math.max(1, (int) Math.ceil(labels.length * (fm.stringWidth("00:00:00") + 10.0) / Math.max(pw, 1)));
		for (int i = 0; i < labels.length; i += step) {
			int x = px + (int) ((i - xlo) * sx);
			g.setColor(color(grid));
			g.drawLine(x, py, x, py + ph);
			g.setColor(color(xAxis.color));
			g.drawString(labels[i], x - fm.stringWidth(labels[i]) / 2, py + ph + fm.getAscent() + 2);
		}
		g.setColor(color(plotEdge));
		g.drawRect(px, py, pw, ph);
		g.setColor(color(yAxis.color));
		g.drawLine(px, py, px, py + ph);
		g.setColor(color(xAxis.color));
		g.drawLine(px, py + ph, px + pw, py + ph);

		// 图层
		g.clipRect(px, py, pw + 1, ph + 1);
		for (Layer l : layers) {
			int m = l.y.length;
			Polygon p = new Polygon();
			for (int i = 0; i < m; i++)
				p.addPoint(px + (int) Math.round((l.xAt(i) - xlo) * sx), py + ph - (int) Math.round((l.y[i] - ylo) * sy));
			Color solid = new Color(l.color & 0xffffff);
			if (l.area && m > 0) {
				Polygon a = new Polygon(p.xpoints, p.ypoints, m);
				a.addPoint(p.xpoints[m - 1], py + ph);
				a.addPoint(p.xpoints[0], py + ph);
				g.setColor(color(l.color));
				g.fillPolygon(a);
			}
			g.setColor(solid);
			if (l.line) {
				g.setStroke(new BasicStroke(l.lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawPolyline(p.xpoints, p.ypoints, m);
			}
			for (int i = 0; i < m; i++) {
				if (l.symbol != null)
					g.drawImage(l.symbol, p.xpoints[i] - l.symbol.getWidth(null) / 2, p.ypoints[i] - l.symbol.getHeight(null) / 2, null);
				else if (l.symbolSize > 0)
					g.fillOval(p.xpoints[i] - l.symbolSize / 2, p.ypoints[i] - l.symbolSize / 2, l.symbolSize, l.symbolSize);
			}
		}
		g.setClip(null);

		// 文字与标题
		for (Object[] t : texts) {
			String f = (String) t[3];
			boolean bold = f.toLowerCase().endsWith(" bold");
			g.setFont(new Font(bold ? f.substring(0, f.length() - 5) : f, bold ? Font.BOLD : Font.PLAIN, (Integer) t[4]));
			g.setColor(color((Integer) t[5]));
			g.drawString((String) t[2], (Integer) t[0], (Integer) t[1] + g.getFontMetrics().getAscent());
		}
		if (title != null) {
			g.setFont(new Font("Dialog", Font.BOLD, 12));
			g.setColor(Color.BLACK);
			g.drawString(title, (width - g.getFontMetrics().stringWidth(title)) / 2, g.getFontMetrics().getAscent() + 2);
		}
		g.dispose();
		return img;
	}

	/**
	 * 热点表：绘图区一个矩形 "x1,y1,x2,y2 extraAttr"，由ChartViewer.setImageMap读回；url与queryFormat不用
	 */
	public String getHTMLImageMap(String url, String queryFormat, String extraAttr) {
		// Unlike ChartDirector, which returns HTML area tags for the hot spots of the drawn data,
		// this stub always gives one line covering the whole plot area, so every point shares one
		// hot spot and one tooltip.
		return px + "," + py + "," + (px + pw) + "," + (py + ph) + " " + extraAttr + "\n";
	}
}
