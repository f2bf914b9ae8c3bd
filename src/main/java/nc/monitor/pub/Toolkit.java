/*
 * Static helpers shared by the monitor: emptiness checks, lenient number parsing, time text, file
 * reads and writes that print errors instead of throwing, SQL fragments, and ResultSet to HashVO
 * conversion.
 */
package nc.monitor.pub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * 公共工具方法
 */
public class Toolkit {
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * null、空白字符串、空数组、空集合和空Map都视为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null)
			return true;
		// Whitespace-only strings count as empty.
		if (o instanceof String)
			return ((String) o).trim().length() == 0;
		if (o.getClass().isArray())
			return Array.getLength(o) == 0;
		if (o instanceof Collection)
			return ((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return ((Map<?, ?>) o).isEmpty();
		// Every other object, including 0 and false, is not empty.
		return false;
	}

	public static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 数值字符串转double，null或非数值为0
	 */
	public static double getdouble(String s) {
		// Input is trimmed first, so " 2.5 " gives 2.5.
		if (isEmpty(s))
			return 0;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getCurTime() {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	/**
	 * 类路径上的图片，找不到时为null
	 */
	public static ImageIcon getIcon(String path) {
		// Looked up through the class loader, so the path is relative to the class path root and
		// has no leading slash.
		URL url = Toolkit.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}

	public static String byte2hex(String s) {
		StringBuffer sb = new StringBuffer();
		// Uses the platform default charset; each byte becomes two lowercase hex digits, e.g. byte
		// 10 gives "0a".
		for (byte b : s.getBytes())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * 组装 field in ('k1','k2') 形式的条件
	 */
	public static String getWherePartByKeys(String field, String[] keys) {
		StringBuffer sb = new StringBuffer(field).append(" in (");
		boolean first = true;
		for (int i = 0; keys != null && i < keys.length; i++) {
			// Null keys are skipped and single quotes are doubled.
			if (keys[i] == null)
				continue;
			if (!first)
				sb.append(',');
			sb.append('\'').append(keys[i].replace("'", "''")).append('\'');
			first = false;
		}
		// With no usable keys the result is field in (''), so the statement still parses.
		if (first)
			sb.append("''");
		return sb.append(')').toString();
	}

	/**
	 * 写文件，需要时建立上级目录；出错时只打印
	 */
	public static void writeFile(String path, byte[] content) {
		File file = new File(path);
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Null content leaves an empty file, and an existing file is truncated.
			if (content != null)
				out.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读文件的全部内容，出错时为null
	 */
	public static byte[] getFileBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 查询结果转为值对象，每行一个，属性名为小写的列名
	 */
	public static HashVO[] toHashVOs(ResultSet rs) throws Exception {
		List<HashVO> vos = new ArrayList<HashVO>();
		ResultSetMetaData md = rs.getMetaData();
		// The ResultSet is read to the end but not closed here.
		while (rs.next()) {
			HashVO vo = new HashVO();
			// Column labels are used, so aliases become attribute names; lower-casing gives
			// callers one spelling whatever case the database returns.
			for (int i = 1; i <= md.getColumnCount(); i++)
				vo.setAttributeValue(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
			vos.add(vo);
		}
		return vos.toArray(new HashVO[vos.size()]);
	}
}
