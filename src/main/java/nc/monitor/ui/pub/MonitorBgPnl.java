/*
 * Paints its image stretched to the panel's full current size behind its children; with a null
 * image it paints as a plain panel.
 */
package nc.monitor.ui.pub;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * 以图片为背景的面板
 */
public class MonitorBgPnl extends JPanel {
	private static final long serialVersionUID = 1L;

	private Image image;

	public MonitorBgPnl(Image image) {
		this.image = image;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null)
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
