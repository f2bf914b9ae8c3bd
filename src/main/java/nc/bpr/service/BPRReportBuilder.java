/*
 * BPRDataAnalyzer supplies the plugin results, and each one becomes a heading; results in table
 * format also get a table of their content records. The page goes into a fresh timestamped folder
 * under webapps/bpr, which ServerEnv.start serves under /bpr. The URL is built from ServerEnv's
 * configured host and port and stored back into the same parameter object, which is returned.
 */
package nc.bpr.service;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.HashVO2XML;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServerEnv;
import nc.npr.vo.XPRPluginResult;

/**
 * 生成BPR报告：分析结果按顺序(数据源信息，然后模块、分组、检查结果)写成webapps/bpr/BPR&lt;时间&gt;/bpr.html，
 * 报告地址为服务中心上该文件的URL
 */
public class BPRReportBuilder {
	public BPRExecParaVO createReport(BPRExecParaVO paraVO) throws RemoteException {
		XPRPluginResult[] results = new BPRDataAnalyzer().getBPRPluginResults(paraVO);
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>BPR</title></head><body>\n");
		sb.append("<h1>Business Data Pattern Report</h1>\n<p>").append(esc(paraVO.getDataSrcName()))
				.append(' ').append(Toolkit.getCurTime()).append("</p>\n");
		// A null result array yields a page with only the title and the data-source line.
		for (int i = 0; results != null && i < results.length; i++) {
			// 样式层数0~2依次为h2~h4
			int h = 2 + (Integer) results[i].getPluginInfo().getAttributeValue("show-level");
			sb.append("<h").append(h).append('>').append(esc(results[i].getTitle())).append("</h").append(h).append(">\n");
			// Results in any other format add only their heading.
			if ("table".equals(results[i].getFormat()))
				appendTable(sb, results[i].getContentVos());
		}
		sb.append("</body></html>\n");
		// A millisecond timestamp gives each report its own folder unless two start in the same
		// millisecond.
		String dir = "BPR" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		Toolkit.writeFile("./webapps/bpr/" + dir + "/bpr.html", sb.toString().getBytes(StandardCharsets.UTF_8));
		InetSocketAddress addr = ServerEnv.getInstance().getLocalSocket();
		// The host is the configured name (default localhost), not a resolved address.
		paraVO.setReportURL("http://" + addr.getHostString() + ":" + addr.getPort() + "/bpr/" + dir + "/bpr.html");
		return paraVO;
	}

	/**
	 * Column headers come from the first record only, and later records are read by those names,
	 * so their extra attributes are dropped and missing ones show as empty cells.
	 */
	private void appendTable(StringBuilder sb, HashVO[] vos) {
		if (Toolkit.isEmpty(vos)) {
			sb.append("<p>无记录</p>\n");
			return;
		}
		String[] names = vos[0].getAttributeNames();
		sb.append("<table border=\"1\"><tr>");
		for (String name : names)
			sb.append("<th>").append(esc(name)).append("</th>");
		for (HashVO vo : vos) {
			// Each pass closes the previous row (the header row first) and opens its own; the last
			// row is closed after the loop.
			sb.append("</tr>\n<tr>");
			for (String name : names)
				sb.append("<td>").append(esc(vo.getStringValue(name))).append("</td>");
		}
		sb.append("</tr></table>\n");
	}

	/**
	 * Null becomes empty text; otherwise &, < and > are escaped and quotes are left as they are.
	 */
	private static String esc(String s) {
		return s == null ? "" : HashVO2XML.escape(s);
	}
}
