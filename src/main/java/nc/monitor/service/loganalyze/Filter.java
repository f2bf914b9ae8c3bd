/*
 * One serializable condition on a single HashVO field.
 */
package nc.monitor.service.loganalyze;

import java.io.Serializable;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;

/**
 * 查询条件：字段、比较符（&gt;=、&lt;=、=、like）和值，值按字符串比较，like为包含
 */
public class Filter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String field;
	private String operator;
	private String value;

	public Filter(String field, String operator, String value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	/**
	 * 记录是否满足条件；值为空的条件不限制
	 */
	public boolean match(HashVO vo) {
		// An empty filter value matches every record, even one missing the field; otherwise a
		// missing field never matches.
		String v = vo.getStringValue(field);
		if (Toolkit.isEmpty(value))
			return true;
		if (v == null)
			return false;
		if ("like".equals(operator))
			return v.contains(value);
		// Comparison is by characters, not numbers: "9" >= "10" holds because '9' sorts after '1'.
		// Any operator other than like, >= and <= acts as equality.
		int c = v.compareTo(value);
		return ">=".equals(operator) ? c >= 0 : "<=".equals(operator) ? c <= 0 : c == 0;
	}
}
