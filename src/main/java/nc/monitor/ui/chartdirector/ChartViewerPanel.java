/*
 * Swing panel that lays out several BaseChartViewer components in a scrollable grid, keyed by
 * name, with an optional toolbar for JPEG export and zooming. Callers register viewers with
 * addChartViewer and push samples with addNewData, which hands them to the viewer's
 * ChartViewerModel; the model then redraws its viewers. Sizing is driven by updateChartLayout,
 * which runs on each resize, on each new viewer and from the reset button. It gives every viewer
 * the same preferred size, computed from the scroll pane's size. The zoom buttons scale that
 * shared size in 10% steps until the next layout pass restores it.
 */
package nc.monitor.ui.chartdirector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import nc.monitor.ui.pub.ExceptionHandler;
import nc.monitor.ui.pub.ImageLoader;

/**
 * 图形报像保存时以JPG格式保存
 *
 */

public class ChartViewerPanel extends JPanel{

	private static final long serialVersionUID = -4821256506648517355L;

	private Map<String, BaseChartViewer> viewers = new HashMap<String,BaseChartViewer>();

	private JPanel viewPanel = new JPanel();

	private JScrollPane scrollPanel = new JScrollPane();

	/**
	 * Only stored by setViewNum; the layout that method picks is replaced by updateChartLayout on
	 * the next pass.
	 */
	private int viewNum = 0;

	/**
	 * Read once in initialize, so it must be set before that call, as the constructor does.
	 */
	private boolean hideToolbar = false;

	public ChartViewerPanel(){
		initialize();
	}

	public ChartViewerPanel(boolean hideToolbar){
		this.hideToolbar = hideToolbar;
		initialize();
	}

	private void initialize() {
		// Two columns by default. updateChartLayout switches to one column when exactly one viewer
		// is shown, and back to two when there are more.
		viewPanel.setLayout(new GridLayout(0,2));
		scrollPanel.setViewportView(viewPanel);
		//尺寸变化时重新调整图形布局
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e) {
				updateChartLayout();
			}
		});
		setLayout(new BorderLayout());
		if(!hideToolbar){
			add(createToolBar(), BorderLayout.NORTH);
		}
		this.add(scrollPanel, BorderLayout.CENTER);
	}

	private Component createToolBar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		Action action = null;

		action = new AbstractAction("",ImageLoader.loadImage("workbench/save.gif")){
			public void actionPerformed(ActionEvent e) {
				exportImage();
			}
		};
		toolbar.add(action).setToolTipText("输出为文件(ctrl+s)");

		action = new AbstractAction("",ImageLoader.loadImage("workbench/zoom.gif")){
			public void actionPerformed(ActionEvent e) {
				updateChartLayout();
			}
		};
		toolbar.add(action).setToolTipText("恢复显示比例");

		action = new AbstractAction("",ImageLoader.loadImage("workbench/zoomin.gif")){
			public void actionPerformed(ActionEvent e) {
				zoomControlViewSize(1.1);
			}
		};
		toolbar.add(action).setToolTipText("放大");

		action = new AbstractAction("",ImageLoader.loadImage("workbench/zoomout.gif")){
			public void actionPerformed(ActionEvent e) {
				zoomControlViewSize(0.9);
			}
		};
		toolbar.add(action).setToolTipText("缩小");

		return toolbar;
	}

	/**
	 * 放大或缩小图表的尺寸
	 */
	private void zoomControlViewSize(double scale) {
		if (viewers.isEmpty()) {
			return;
		}
		Iterator<BaseChartViewer> iter = viewers.values().iterator();
		// After updateChartLayout all viewers share one size, so any one of them serves as the
		// base: 480x250 scaled by 1.1 becomes 528x275 for all viewers.
		BaseChartViewer view = iter.next();
		Dimension oldDimen = view.getPreferredSize();
		Dimension newDimen = new Dimension((int)(oldDimen.width * scale), (int)(oldDimen.height * scale));

		for (BaseChartViewer viewer : viewers.values()) {
			viewer.setPreferredSize(newDimen);
			viewer.updateViewPort(true, false);
		}
	}


	/**
	 * 导出图形文件，目前只支持jpg格式
	 */
	private void exportImage() {
		JFileChooser chooser = new JFileChooser();
		// The user picks a folder, and the image is always written there as monitor.jpeg,
		// replacing any earlier file of that name.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		String filePath = "";

		int result = chooser.showOpenDialog(null);
		if (result == JFileChooser.CANCEL_OPTION) {
			return;
		}

		filePath = chooser.getSelectedFile().getPath();
		BufferedImage bi = (BufferedImage) viewPanel.createImage(viewPanel.getWidth(), viewPanel.getHeight());
		// Paints the whole grid panel, with all viewers, into the image, not just the part visible
		// in the scroll pane.
		viewPanel.paint(bi.getGraphics());

		OutputStream out = null;

		try {
			File file = new File(filePath,"monitor.jpeg");
			out = new FileOutputStream(file);
			ImageIO.write(bi,"jpeg",out);
			out.flush();
			out.close();
		} catch (IOException e1) {
			ExceptionHandler.handleException(e1);
		} finally {
			if(out != null){
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}


	/**
	 * 添加需要显示图形的组件
	 */
	public void addChartViewer(String name,BaseChartViewer viewer){
		// Starting size of 500x100, replaced right away by updateChartLayout once the pane has a
		// size.
		viewer.setPreferredSize(new Dimension(500,100));
		viewPanel.add(viewer);
		viewers.put(name, viewer);
		updateChartLayout();
	}

	/**
	 * 设置各指标的alarm值
	 * @param alarmValues
	 */
	public void setAlarmValues(Map<String,Double> alarmValues){
		if(alarmValues != null && alarmValues.size() > 0){
			for(Map.Entry<String,Double> alarmValue : alarmValues.entrySet()){
				for (BaseChartViewer viewer : viewers.values()) {
					// Each threshold goes to every viewer's model; models without that series
					// ignore it.
					viewer.getModel().setAlarmValue(alarmValue.getKey(), alarmValue.getValue());
				}
			}
		}
	}

	/**
	 * 添加读取的新值,等同于调用addNewData(name,values,new Date());
	 * @param name 要更新的图形组件名
	 * @param values 要更新的值MAP，指标名-值
	 *
	 */
	public void addNewData(String name, Map<String,Double> values){
		Date date = new java.util.Date();
		addNewData(name,values,date);
	}

	/**
	 * 添加读取的新值
	 * @param name 要更新的图形组件名
	 * @param values 要更新的值MAP，指标名-值
	 * @param date 时间戳
	 *
	 */
	public void addNewData(String name, Map<String,Double> values, Date date){
		// name must match a viewer given to addChartViewer, because the lookup is not checked for
		// null.
		BaseChartViewer viewer = viewers.get(name);

    	ChartViewerModel viewModel = viewer.getModel();
    	viewModel.addNewDatas(date, values);
	}

	/**
	 * 重新调整ChartViewer的尺寸与位置
	 */
	private void updateChartLayout(){
		Dimension dimen = scrollPanel.getSize();

		// Before the first layout the pane has zero size, so sizing waits until the resize
		// listener fires. With no viewers there is nothing to size.
		if(dimen.height == 0 || dimen.width == 0 || viewers.isEmpty())
			return;

		Dimension d = null;
		if(viewers.size() == 1){
			viewPanel.setLayout(new GridLayout(0,1));
			// A single viewer fills the pane minus 20 px: a 1000x600 pane gives 980x580.
			d = new Dimension(dimen.width - 20, dimen.height - 20);
		}else{
			viewPanel.setLayout(new GridLayout(0,2));
			// Two columns: with a 1000x600 pane and 3 viewers, the width is 1000/2-20 = 480, the
			// row count is ceil(1.5) = 2 and the height is 600/2-50 = 250.
			d = new Dimension(dimen.width / 2 - 20, dimen.height / (int)Math.ceil(viewers.size() / 2.0) - 50);
		}

		// Minimums of 320x100 keep charts readable when the pane is small; the scroll pane then
		// scrolls instead.
		if(d.width < 320){
			d.width = 320;
		}
		if(d.height < 100){
			d.height = 100;
		}

		for (BaseChartViewer viewer : viewers.values()) {
			viewer.setPreferredSize(d);
			viewer.updateViewPort(true, false);
		}
	}

	public void setViewNum(int viewNum) {
		this.viewNum = viewNum;
		if(this.viewNum == 1){
			this.viewPanel.setLayout(new GridLayout(0,1));
		}else
			this.viewPanel.setLayout(new GridLayout(0,2));
	}

	public Map<String, BaseChartViewer> getViewers() {
		return viewers;
	}
}
