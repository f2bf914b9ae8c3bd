/*
 * Draws one icon per middleware server, labelled with its name and status, followed by a database
 * icon, all sized by a scale factor. The constructor builds the labels once, and updateData
 * repaints the existing ones by server name.
 */
package nc.monitor.ui.chartdirector;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import nc.monitor.service.process.MwServerInfo;

/**
 * 中间件服务器状态面板：每个服务器一个图标，下方为服务器名和状态；最后是数据库服务器图标
 */
public class HostPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private double scale = 1;

	/**
	 * Keyed by server name. A server first seen in updateData has no label and is ignored, and
	 * duplicate names keep only the last label.
	 */
	private Map<String, JLabel> labels = new HashMap<String, JLabel>();

	public HostPanel(MwServerInfo[] servers, double scale) {
		this.scale = scale;
		// Gaps, font size and icon size all scale together: at scale 1.5 the gaps are 30 and 15
		// pixels.
		setLayout(new FlowLayout(FlowLayout.LEFT, (int) (20 * scale), (int) (10 * scale)));
		for (MwServerInfo server : servers) {
			JLabel label = new JLabel();
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setVerticalTextPosition(SwingConstants.BOTTOM);
			label.setFont(label.getFont().deriveFont((float) (12 * scale)));
			labels.put(server.getServerName(), label);
			add(label);
			showServer(label, server);
		}
		// 数据库服务器图标，点击打开数据源的进程监控
		add(new DBImagePanel("数据库", scale));
	}

	/**
	 * 按服务器名更新已有图标的状态，没有数据时保持原样
	 */
	public void updateData(MwServerInfo[] servers) {
		if (servers == null)
			return;
		for (MwServerInfo server : servers) {
			JLabel label = labels.get(server.getServerName());
			if (label != null)
				showServer(label, server);
		}
	}

	private void showServer(JLabel label, MwServerInfo server) {
		label.setText("<html><center>" + server.getServerName() + "<br>"
				+ MwServerInfo.SERVERSTATUSALL[server.getStatus()] + "</center></html>");
		label.setIcon(new ServerIcon(server.getStatus() == 1));
	}

	/**
	 * 服务器机箱图标：运行时蓝色机箱绿灯，停止时灰色机箱红灯
	 */
	private class ServerIcon implements Icon {
		private boolean running;

		ServerIcon(boolean running) {
			this.running = running;
		}

		public int getIconWidth() {
			return (int) (40 * scale);
		}

		public int getIconHeight() {
			return (int) (56 * scale);
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// At scale 1 the icon is 40 by 56 with u = 4. That gives three 24-pixel stripes at
			// y+12, y+24 and y+36, and an 8-pixel lamp at x+24, y+40.
			int w = getIconWidth(), h = getIconHeight(), u = (int) (4 * scale);
			g.setColor(running ? new Color(0x4a78b0) : Color.GRAY);
			g.fillRoundRect(x, y, w, h, 2 * u, 2 * u);
			g.setColor(running ? new Color(0xc8daf0) : Color.LIGHT_GRAY);
			for (int i = 1; i <= 3; i++)
				g.fillRect(x + 2 * u, y + i * 3 * u, w - 4 * u, u);
			g.setColor(running ? Color.GREEN : Color.RED);
			g.fillOval(x + w - 4 * u, y + h - 4 * u, 2 * u, 2 * u);
		}
	}
}
