/*
 * Writes records as a UTF-8 XML list, using each record's visible attribute names as child element
 * names; escape is shared with HashVO.toXml0 and the BPR report page.
 */
package nc.monitor.pub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 把值对象写成XML文件，每个值对象一个元素，每个属性一个子元素；Xml2HashVO可读回
 */
public class HashVO2XML {
	public static void writeToXmlFile(String path, HashVO[] vos, String elementName) {
		File file = new File(path);
		// Parent folders are created first so that a new path works.
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
			// A null array writes an empty list.
			for (int i = 0; vos != null && i < vos.length; i++) {
				w.write("  <" + elementName + ">\n");
				for (String key : vos[i].getAttributeNames()) {
					String value = vos[i].getStringValue(key);
					w.write("    <" + key + ">" + escape(value == null ? "" : value) + "</" + key
							+ ">\n");
				}
				w.write("  </" + elementName + ">\n");
			}
			w.write("</list>\n");
		} catch (Exception e) {
			// Write errors are only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}

	/**
	 * & must be replaced first, or the & in &lt; and &gt; would be escaped again. A null argument
	 * throws.
	 */
	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
