/*
 * Reads a UTF-8 text file into records, one per non-blank line, splitting on the given separator,
 * which is normally SEPARATOR to match toString0.
 */
package nc.monitor.pub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 把文本文件读成值对象：每行一条记录，字段之间以分隔符隔开，字段为 key=value（HashVO.toString0的格式）
 */
public class Text2HashVO {
	public static final String SEPARATOR = "$$";

	public HashVO[] convertToVO(String filePath, String separator) throws Exception {
		List<HashVO> vos = new ArrayList<HashVO>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(filePath), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (Toolkit.isEmpty(line))
					continue;
				HashVO vo = new HashVO();
				int from = 0;
				while (from <= line.length()) {
					// Example with $$: "a=1$$b=2" gives a=1 and b=2. Only the first '=' splits, so
					// "c=x=y" stores x=y, and a field without '=' or with '=' first is dropped.
					// The separator must not be empty, or from would never advance.
					int to = line.indexOf(separator, from);
					String field = line.substring(from, to < 0 ? line.length() : to);
					int eq = field.indexOf('=');
					if (eq > 0)
						vo.setAttributeValue(field.substring(0, eq), field.substring(eq + 1));
					if (to < 0)
						break;
					from = to + separator.length();
				}
				vos.add(vo);
			}
		}
		return vos.toArray(new HashVO[vos.size()]);
	}
}
