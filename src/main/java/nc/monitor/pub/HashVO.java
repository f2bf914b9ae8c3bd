/*
 * Ordered name-to-value record. Visible attributes keep insertion order and drive the column lists
 * and the text, XML and SQL output, while hidden attributes are reached only through the value
 * getters. Text2HashVO, Xml2HashVO and Toolkit.toHashVOs build records, and toString0 and toXml0
 * write out only the visible part.
 */
package nc.monitor.pub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 通用值对象，按插入顺序保存属性名和值。隐藏属性随对象传递，但不作为表格列显示。
 */
public class HashVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 消息字段默认所在的属性 */
	public static final String MSG_FIELD = "msg";

	private LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();

	private LinkedHashMap<String, Object> hideAttributes = new LinkedHashMap<String, Object>();

	public void setAttributeValue(String key, Object value) {
		// Setting an existing key again keeps its original position.
		attributes.put(key, value);
	}

	public void setHideAttributeValue(String key, String value) {
		hideAttributes.put(key, value);
	}

	public Object getAttributeValue(String key) {
		// A visible attribute wins over a hidden one with the same key; a visible key set to null
		// returns null, not the hidden value.
		if (attributes.containsKey(key))
			return attributes.get(key);
		return hideAttributes.get(key);
	}

	/**
	 * 属性值的字符串形式，属性不存在或值为null时返回null
	 */
	public String getStringValue(String key) {
		Object value = getAttributeValue(key);
		return value == null ? null : value.toString();
	}

	public double getDoubleValue(String key) {
		// Missing or non-numeric values give 0, so 0 cannot be told apart from absent.
		return Toolkit.getdouble(getStringValue(key));
	}

	/**
	 * 可显示的属性名，按插入顺序
	 */
	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	/**
	 * 从消息属性(默认msg)中取 field=value 形式的字段值，字段之间以";"分隔
	 */
	public String getMsgStringValueByField(String field, String msgKey) {
		String msg = getStringValue(msgKey == null ? MSG_FIELD : msgKey);
		if (msg == null)
			return null;
		// Example: with msg "a=1; b = 2" and field b the result is "2". Keys and values are
		// trimmed, tokens with no '=' or with '=' first are skipped, and the first match wins.
		StringTokenizer st = new StringTokenizer(msg, ";");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int idx = pair.indexOf('=');
			if (idx > 0 && pair.substring(0, idx).trim().equals(field))
				return pair.substring(idx + 1).trim();
		}
		return null;
	}

	/**
	 * 同getMsgStringValueByField，字段缺失或不是整数时抛出NumberFormatException
	 */
	public int getMsgIntValueByField(String field, String msgKey) {
		return Integer.parseInt(getMsgStringValueByField(field, msgKey));
	}

	/**
	 * 单行文本形式：key=value$$key=value，Text2HashVO可读回
	 */
	public String toString0() {
		StringBuffer sb = new StringBuffer();
		for (Iterator<Map.Entry<String, Object>> it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> e = it.next();
			// Null is written as empty text, so reading it back gives "" rather than null.
			sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
			if (it.hasNext())
				sb.append(Text2HashVO.SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * XML片段形式，每个属性一个元素
	 */
	public String toXml0() {
		StringBuffer sb = new StringBuffer("<vo>\n");
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			// Keys become element names without escaping, so they must be valid XML names.
			sb.append("  <").append(e.getKey()).append('>')
					.append(HashVO2XML.escape(e.getValue() == null ? "" : e.getValue().toString()))
					.append("</").append(e.getKey()).append(">\n");
		}
		return sb.append("</vo>\n").toString();
	}

	/**
	 * 按属性生成插入到指定表的sql
	 */
	public String toSql(String tableName) {
		List<String> values = new ArrayList<String>();
		// Each non-null value becomes a quoted string literal with single quotes doubled, null
		// becomes SQL null, and columns follow insertion order.
		for (Object v : attributes.values())
			values.add(v == null ? "null" : "'" + v.toString().replace("'", "''") + "'");
		return "insert into " + tableName + "(" + String.join(",", attributes.keySet())
				+ ") values (" + String.join(",", values) + ")";
	}

	/**
	 * Same as toString0, so printing a record shows its visible attributes.
	 */
	public String toString() {
		return toString0();
	}
}
