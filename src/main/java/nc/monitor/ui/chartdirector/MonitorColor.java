/*
 * Fixed palette of six series colors as 0xRRGGBB integers.
 */
package nc.monitor.ui.chartdirector;

/**
 * 监控图形的曲线颜色表（0xRRGGBB）
 */
public class MonitorColor {
	public static int[] COLORS = { 0x3366cc, 0xdc3912, 0xff9900, 0x109618, 0x990099, 0x0099c6 };
}
