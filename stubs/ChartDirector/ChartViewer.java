// Stand-in for the ChartDirector renderer: a label that shows a chart image and turns mouse
// clicks and drags inside the hot spots of its image map into hot-spot events.
package ChartDirector;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ChartViewer extends JLabel {
	private static final long serialVersionUID = 1L;

	private List<Rectangle> areas = new ArrayList<Rectangle>();

	private List<String> tips = new ArrayList<String>();

	private Cursor hotSpotCursor = null;

	public ChartViewer() {
		MouseAdapter m = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (hit(e) >= 0)
					for (HotSpotListener l : listenerList.getListeners(HotSpotListener.class))
						l.hotSpotClicked(new HotSpotEvent(ChartViewer.this, e.getX(), e.getY()));
			}

			public void mouseDragged(MouseEvent e) {
				if (hit(e) >= 0)
					for (HotSpotMotionListener l : listenerList.getListeners(HotSpotMotionListener.class))
						l.hotSpotDragged(new HotSpotEvent(ChartViewer.this, e.getX(), e.getY()));
			}

			public void mouseMoved(MouseEvent e) {
				int i = hit(e);
				setCursor(i >= 0 ? hotSpotCursor : null);
				setToolTipText(i >= 0 ? tips.get(i) : null);
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	/**
	 * 鼠标所在的热点序号，不在热点内为-1；图像按标签的对齐方式放置
	 */
	private int hit(MouseEvent e) {
		if (getIcon() == null)
			return -1;
		int w = getIcon().getIconWidth(), h = getIcon().getIconHeight();
		int x = e.getX() - (getHorizontalAlignment() == SwingConstants.CENTER ? (getWidth() - w) / 2 : 0);
		int y = e.getY() - (getHeight() - h) / 2;
		for (int i = 0; i < areas.size(); i++)
			if (areas.get(i).contains(x, y))
				return i;
		return -1;
	}

	public void setImage(Image image) {
		setIcon(image == null ? null : new ImageIcon(image));
	}

	/**
	 * map: XYChart.getHTMLImageMap的结果，每行一个热点 "x1,y1,x2,y2 属性"，属性中的title='..'作为提示
	 */
	public void setImageMap(String map) {
		// This stub parses only its own lines of "x1,y1,x2,y2 attributes" into rectangles, unlike
		// ChartDirector, whose setImageMap takes the HTML area tags written by getHTMLImageMap.
		List<Rectangle> a = new ArrayList<Rectangle>();
		List<String> t = new ArrayList<String>();
		for (String line : map == null ? new String[0] : map.split("\n")) {
			if (line.trim().length() == 0)
				continue;
			int sp = line.indexOf(' ');
			String[] r = (sp < 0 ? line : line.substring(0, sp)).split(",");
			int x1 = Integer.parseInt(r[0]), y1 = Integer.parseInt(r[1]);
			a.add(new Rectangle(x1, y1, Integer.parseInt(r[2]) - x1, Integer.parseInt(r[3]) - y1));
			int ti = line.indexOf("title='");
			t.add(ti < 0 ? null : line.substring(ti + 7, line.indexOf('\'', ti + 7)));
		}
		areas = a;
		tips = t;
	}

	public void setHotSpotCursor(Cursor c) {
		hotSpotCursor = c;
	}

	public void addHotSpotListener(HotSpotListener l) {
		listenerList.add(HotSpotListener.class, l);
	}

	public void addHotSpotMotionListener(HotSpotMotionListener l) {
		listenerList.add(HotSpotMotionListener.class, l);
	}

	public void addViewPortListener(ViewPortListener l) {
		listenerList.add(ViewPortListener.class, l);
	}

	/**
	 * 通知所有ViewPortListener重画图形
	 */
	public void updateViewPort(boolean needUpdateChart, boolean needUpdateImageMap) {
		// Both flags are ignored in this stub, unlike ChartDirector, which passes them to
		// listeners in the event.
		for (ViewPortListener l : listenerList.getListeners(ViewPortListener.class))
			l.viewPortChanged(new ViewPortChangedEvent(this));
	}
}
