/*
 * Parses XML with the default DOM parser and turns every element with the given tag, at any depth,
 * into a HashVO. Its XML attributes come first, then its direct child elements by name with
 * trimmed text. This reads back HashVO2XML output and the service list that ServiceHolder loads.
 */
package nc.monitor.pub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 把XML中指定名称的每个元素读成一个值对象：属性和子元素的文本按名称存入
 */
public class Xml2HashVO {
	public static HashVO[] convertToVO(String path, String elementName) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			// The stream is closed by try-with-resources once parsing is done.
			return convertToVO(in, elementName);
		}
	}

	public static HashVO[] convertToVO(InputStream in, String elementName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(in);
		// The whole document is searched, so nested matches also become records, in document
		// order.
		NodeList nodes = doc.getElementsByTagName(elementName);
		List<HashVO> vos = new ArrayList<HashVO>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			HashVO vo = new HashVO();
			NamedNodeMap attrs = element.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++)
				vo.setAttributeValue(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
			NodeList children = element.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				// A repeated child name overwrites the earlier one, so the last wins; the child's
				// full nested text is taken, not only its own text.
				if (child.getNodeType() == Node.ELEMENT_NODE)
					vo.setAttributeValue(child.getNodeName(), child.getTextContent().trim());
			}
			vos.add(vo);
		}
		return vos.toArray(new HashVO[vos.size()]);
	}
}
