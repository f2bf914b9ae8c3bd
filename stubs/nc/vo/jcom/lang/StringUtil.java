package nc.vo.jcom.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stand-in for the NC platform's string helper: split on any of the delimiter's characters,
 * dropping empty tokens.
 */
public class StringUtil {
	public static String[] split(String s, String delimiter) {
		if (s == null)
			return new String[0];
		List<String> tokens = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(s, delimiter);
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
		return tokens.toArray(new String[tokens.size()]);
	}
}
