/*
 * Writes each log record as one XML line. A toString0-style message is split into one element per
 * key=value field.
 */
package nc.monitor.service.loganalyze;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import nc.monitor.pub.HashVO2XML;
import nc.monitor.pub.Text2HashVO;

/**
 * 日志记录写成XML：每条一个record元素。消息为HashVO.toString0的格式（key=value$$key=value）时每个字段
 * 一个子元素，其它文本为message元素；Xml2HashVO可读回
 */
public class LogXmlFormater extends Formatter {
	@Override
	public String format(LogRecord record) {
		StringBuffer sb = new StringBuffer("<record>");
		String msg = formatMessage(record);
		for (String field : msg.split(Pattern.quote(Text2HashVO.SEPARATOR))) {
			int eq = field.indexOf('=');
			// A field without '=' becomes a message element with its full text, since eq is -1 and
			// substring(0) keeps everything. A field starting with '=' also becomes message, minus
			// that '='.
			String key = eq > 0 ? field.substring(0, eq) : "message";
			sb.append('<').append(key).append('>').append(HashVO2XML.escape(field.substring(eq + 1)))
					.append("</").append(key).append('>');
		}
		return sb.append("</record>").append(System.lineSeparator()).toString();
	}
}
