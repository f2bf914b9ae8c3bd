/*
 * A plain holder for one report section; only the title is fixed at construction, while plugin
 * info, format, parent node and rows are set afterwards and are null until then.
 */
package nc.npr.vo;

import nc.monitor.pub.HashVO;

/**
 * 报告的一节：标题、样式(pluginInfo的show-level：0类别或模块，1分组，2检查结果)、格式和表格内容
 */
public class XPRPluginResult {
	private String title;
	private HashVO pluginInfo;
	private String format;
	private String parentNode;
	/**
	 * The array is stored and returned as given, not copied.
	 */
	private HashVO[] contentVos;

	public XPRPluginResult(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public HashVO getPluginInfo() {
		return pluginInfo;
	}

	public void setPluginInfo(HashVO pluginInfo) {
		this.pluginInfo = pluginInfo;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getParentNode() {
		return parentNode;
	}

	public void setParentNode(String parentNode) {
		this.parentNode = parentNode;
	}

	public HashVO[] getContentVos() {
		return contentVos;
	}

	public void setContentVos(HashVO[] contentVos) {
		this.contentVos = contentVos;
	}
}
