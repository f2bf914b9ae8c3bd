/*
 * Loads an icon by path, delegating entirely to Toolkit.getIcon.
 */
package nc.monitor.ui.pub;

import javax.swing.ImageIcon;

import nc.monitor.pub.Toolkit;

/**
 * 类路径上的图片
 */
public class ImageLoader {
	public static ImageIcon loadImage(String path) {
		return Toolkit.getIcon(path);
	}
}
