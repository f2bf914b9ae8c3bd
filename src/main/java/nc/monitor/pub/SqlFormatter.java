/*
 * Collapses all whitespace to single spaces, then starts a new line before each main clause
 * keyword and puts each and/or on an indented line.
 */
package nc.monitor.pub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * sql格式化：主要子句另起一行，条件连接词缩进
 */
public class SqlFormatter {
	private static final Pattern CLAUSE = Pattern.compile(
			"\\s+(from|where|group\\s+by|order\\s+by|having|union(\\s+all)?|inner\\s+join|left\\s+(outer\\s+)?join|right\\s+(outer\\s+)?join|join|set|values)\\s+",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern CONDITION = Pattern.compile("\\s+(and|or)\\s+",
			Pattern.CASE_INSENSITIVE);

	public String format(String sql) {
		if (sql == null)
			return null;
		String text = sql.trim().replaceAll("\\s+", " ");
		Matcher m = CLAUSE.matcher(text);
		// Example: "select a from t where x=1 and y=2" becomes four lines: select a, from t, where
		// x=1, then an indented and y=2; $1 keeps the keyword's original case.
		text = m.replaceAll("\n$1 ");
		m = CONDITION.matcher(text);
		return m.replaceAll("\n    $1 ");
	}
}
