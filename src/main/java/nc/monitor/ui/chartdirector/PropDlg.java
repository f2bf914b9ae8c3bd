/*
 * Opens as a modal dialog from a chart hotspot click. The constructor takes the clicked
 * BaseChartViewer from the event source, seeds each control with its current type, line width,
 * symbol settings, grid color and y maximum, and lays them out as label/control pairs. Only OK
 * runs apply, which writes every value back to the viewer and redraws it. Cancel just disposes the
 * dialog and leaves the viewer untouched.
 */
package nc.monitor.ui.chartdirector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import nc.monitor.pub.Toolkit;
import ChartDirector.HotSpotEvent;

/**
 * 图形参数修改对话框：修改被单击图形的类型、线宽、数据点、网格颜色和Y轴最大值，确定后重画
 */
public class PropDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private BaseChartViewer viewer;

	private JComboBox<ChartType> typeBox = new JComboBox<ChartType>(ChartType.values());

	private JSpinner lineWidthSp;

	private JCheckBox scatterChk = new JCheckBox("显示");

	private JSpinner scatterSizeSp;

	private JButton gridBtn = new JButton();

	/**
	 * Holds the grid color being edited, kept apart from the button text so the chosen value
	 * survives until apply. It changes only through setGrid.
	 */
	private int gridColor;

	private JTextField maxFld;

	public PropDlg(HotSpotEvent e) {
		// The event source is cast to BaseChartViewer, so the clicked component must be one.
		super(SwingUtilities.getWindowAncestor((Component) e.getSource()), "图形参数", ModalityType.APPLICATION_MODAL);
		viewer = (BaseChartViewer) e.getSource();
		typeBox.setSelectedItem(viewer.type);
		// The viewer's current width must lie in 1–20 and symbol size in 1–30, since
		// SpinnerNumberModel rejects an initial value outside its bounds.
		lineWidthSp = new JSpinner(new SpinnerNumberModel(viewer.getLineWidth(), 1, 20, 1));
		scatterChk.setSelected(viewer.scatter);
		scatterSizeSp = new JSpinner(new SpinnerNumberModel(viewer.getScatterSize(), 1, 30, 1));
		setGrid(viewer.getGridColor());
		gridBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The chooser opens on the RGB part only, so a transparent grid starts from its
				// underlying color. A cancelled chooser returns null and keeps the old value. A
				// picked color has its top byte cleared, which makes the grid show as a hex color
				// again.
				Color c = JColorChooser.showDialog(PropDlg.this, "网格颜色", new Color(gridColor & 0xffffff));
				if (c != null)
					setGrid(c.getRGB() & 0xffffff);
			}
		});
		maxFld = new JTextField(String.valueOf(viewer.max), 8);

		JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
		p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		p.add(new JLabel("图形类型"));
		p.add(typeBox);
		p.add(new JLabel("线宽"));
		p.add(lineWidthSp);
		p.add(new JLabel("数据点"));
		p.add(scatterChk);
		p.add(new JLabel("数据点大小"));
		p.add(scatterSizeSp);
		p.add(new JLabel("网格颜色"));
		p.add(gridBtn);
		p.add(new JLabel("Y轴最大值(0为自动)"));
		p.add(maxFld);

		JButton ok = new JButton("确定");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				apply();
				dispose();
			}
		});
		JButton cancel = new JButton("取消");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		});
		JPanel btns = new JPanel();
		btns.add(ok);
		btns.add(cancel);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(btns, BorderLayout.SOUTH);
	}

	/**
	 * 透明网格（最高字节为0xff）显示为"无"
	 */
	private void setGrid(int color) {
		gridColor = color;
		// Example: 0x00cccccc shows as #cccccc, while any value whose top byte is 0xff shows 无.
		gridBtn.setText((color >>> 24) == 0xff ? "无" : String.format("#%06x", color & 0xffffff));
	}

	private void apply() {
		viewer.type = (ChartType) typeBox.getSelectedItem();
		viewer.setLineWidth((Integer) lineWidthSp.getValue());
		viewer.setScatter(scatterChk.isSelected());
		viewer.setScatterSize((Integer) scatterSizeSp.getValue());
		viewer.setGridColor(gridColor);
		// A value of 0 returns the y axis to automatic scaling, because LineChartViewer sets an
		// upper bound only when max > 0.
		viewer.max = Toolkit.getdouble(maxFld.getText());
		// Redraws only after every field is set, so one redraw reflects all the changes.
		viewer.updateViewPort(true, false);
	}
}
