/*
 * Lays internal frames out as nested split panes: the first frame fills the panel, and each later
 * one splits an existing frame's place with it on the given side at the given ratio. Every
 * placement is kept as a HashVO of title, reference title, position and ratio, and the list is
 * rewritten to the layout file after each addition or divider drag. Each record follows its
 * reference frame's, so loadDataFromConfig replays the file in order, skipping titles not given to
 * setTitles and records whose reference was skipped.
 */
package nc.monitor.ui.pub.interframe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.HashVO2XML;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.ui.pub.ExceptionHandler;

/**
 * 多窗口面板：内部窗口按相对位置摆放，新窗口放在已有窗口的上、左、下、右，与它按比例分占原来的位置。
 * 布局（每个窗口的标题、参照窗口、位置、比例）保存在布局文件中，拖动分隔条后也保存，可从文件恢复
 */
public class MultiFramePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** 相对参照窗口的位置 */
	public static final int TOP = 1, LEFT = 2, BOTTOM = 3, RIGHT = 4;

	private String layoutFile;

	/**
	 * Starts empty, so nothing is restored until setTitles is called.
	 */
	private Set<String> titles = new HashSet<String>();

	private Map<String, JInternalFrame> frames = new HashMap<String, JInternalFrame>();

	/**
	 * Placement records in creation order; each Split edits its own record in place.
	 */
	private List<HashVO> layout = new ArrayList<HashVO>();

	public MultiFramePanel(String layoutFile) {
		super(new BorderLayout());
		this.layoutFile = layoutFile;
	}

	/**
	 * 标题对应的窗口内容，从布局文件恢复时取用
	 */
	public JComponent getInternalComp(String title) {
		// Returns null here, so restored frames stay empty unless a subclass supplies content.
		return null;
	}

	/**
	 * 可以显示的窗口标题，布局文件中其它标题的窗口不恢复
	 */
	public void setTitles(Collection<String> titles) {
		this.titles = new HashSet<String>(titles);
	}

	/**
	 * 第一个窗口，占满面板
	 */
	public void addInternal(JComponent comp, String title) {
		// Replaces whatever the panel held; the record given to save also clears the old layout
		// list.
		removeAll();
		add(frame(comp, title));
		save(record(title, "", 0, 0));
	}

	/**
	 * 新窗口放在参照窗口的position处；ratio为上（左）边窗口所占的比例
	 */
	public void addInternal(JComponent comp, String refTitle, int position, String title,
			double ratio) {
		// refTitle must name a frame already placed.
		JInternalFrame ref = frames.get(refTitle);
		Component parent = ref.getParent();
		Split split = new Split(position == TOP || position == BOTTOM, record(title, refTitle,
				position, ratio));
		// The new split takes the reference frame's slot: inside a split pane it replaces the same
		// side, otherwise it replaces the frame as the panel's child.
		if (parent instanceof JSplitPane) {
			JSplitPane p = (JSplitPane) parent;
			// This must run before ref goes into the new split, because adding it there removes it
			// from p and this comparison would fail.
			if (p.getLeftComponent() == ref)
				p.setLeftComponent(split);
			else
				p.setRightComponent(split);
		} else {
			remove(ref);
			add(split);
		}
		JInternalFrame f = frame(comp, title);
		// TOP and LEFT put the new frame first, so LEFT with ratio 0.3 gives it 30% of the width
		// when first laid out.
		boolean first = position == TOP || position == LEFT;
		split.setLeftComponent(first ? f : ref);
		split.setRightComponent(first ? ref : f);
		revalidate();
		// The Split constructor already appended the record, so save only writes.
		save(null);
	}

	/**
	 * 按布局文件重建窗口
	 */
	public void loadDataFromConfig() {
		try {
			for (HashVO vo : Xml2HashVO.convertToVO(layoutFile, "frame")) {
				String title = vo.getStringValue("title");
				String ref = vo.getStringValue("ref");
				if (!titles.contains(title))
					continue;
				// An empty ref marks a first frame, which clears the panel and the layout list;
				// replaying also rewrites the file as it goes.
				if (Toolkit.isEmpty(ref))
					addInternal(getInternalComp(title), title);
				else if (frames.containsKey(ref))
					addInternal(getInternalComp(title), ref, Integer.parseInt(vo
							.getStringValue("position")), title, Toolkit.getdouble(vo
							.getStringValue("ratio")));
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	private JInternalFrame frame(JComponent comp, String title) {
		JInternalFrame f = new JInternalFrame(title, false);
		if (comp != null)
			f.getContentPane().add(comp);
		f.setVisible(true);
		// A reused title replaces the map entry, so later lookups find the newest frame.
		frames.put(title, f);
		return f;
	}

	private HashVO record(String title, String ref, int position, double ratio) {
		HashVO vo = new HashVO();
		vo.setAttributeValue("title", title);
		vo.setAttributeValue("ref", ref);
		vo.setAttributeValue("position", String.valueOf(position));
		vo.setAttributeValue("ratio", String.valueOf(ratio));
		return vo;
	}

	/**
	 * 保存布局；first为第一个窗口时清除原有布局
	 */
	private void save(HashVO first) {
		if (first != null) {
			layout.clear();
			layout.add(first);
		}
		HashVO2XML.writeToXmlFile(layoutFile, layout.toArray(new HashVO[layout.size()]), "frame");
	}

	/**
	 * 一次相对摆放：第一次有大小时按比例放分隔条，拖动分隔条后记下新比例并保存
	 */
	private class Split extends JSplitPane implements PropertyChangeListener {
		private static final long serialVersionUID = 1L;

		private HashVO rec;

		private boolean placed = false;

		Split(boolean vertical, HashVO rec) {
			super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
			this.rec = rec;
			layout.add(rec);
			// A resize weight equal to the ratio shares extra space in the same proportion when
			// the panel grows or shrinks.
			setResizeWeight(ratio());
			setContinuousLayout(true);
			addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, this);
		}

		private double ratio() {
			return Toolkit.getdouble(rec.getStringValue("ratio"));
		}

		private int length() {
			// The space both sides share, without the divider.
			return (getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth()) - getDividerSize();
		}

		public void doLayout() {
			// A proportional divider location only takes effect once the split has a size, so it
			// is set on the first layout where length is above zero, and only once.
			if (!placed && length() > 0) {
				placed = true;
				setDividerLocation(ratio());
			}
			super.doLayout();
		}

		public void propertyChange(PropertyChangeEvent e) {
			// Ignores divider events before the first placement, so the default location is never
			// saved as the ratio.
			if (!placed || length() <= 0)
				return;
			// Rounds to two places: a divider at 150 of length 400 gives 37.5, rounded to 38, so
			// ratio 0.38.
			double r = Math.round(getDividerLocation() * 100.0 / length()) / 100.0;
			// Changes below 0.01 are ignored, which keeps small rounding shifts from rewriting the
			// file.
			if (Math.abs(r - ratio()) >= 0.01) {
				rec.setAttributeValue("ratio", String.valueOf(r));
				setResizeWeight(r);
				save(null);
			}
		}
	}
}
