// Stand-in for the vendor SDK's config XML parser (outside code, not served by any registry): reads the campus
// config (and the institution list) with the JDK/Android DOM parser into a ConfigNode tree.
//
// XML FORMAT (what a campus server serves at the config URL)
//   - The root element (any name) is the root node. Each element becomes a node; its attributes are its
//     text values, read by name (get/getString/getValue/getAttribute).
//   - A child element with no attributes and no child elements is a text value of its parent, named by the
//     element: <url>http://...</url> reads like url="http://...".
//   - A child element with no attributes whose child elements are all <item> is a list, read with
//     getChildren/getArray/getNodes/getList; each <item> is a node (or, text-only, a text entry, as in an
//     events item's <values><item>url</item></values>).
//   - Any other child element is a child node, read with getNode/getChild; getKeys() lists the names of all
//     values and children of a node. Repeated sibling elements with the same name also form a list.
//   - The modules are the children of the root, named by module key (LoginModule, CoursesModule,
//     InfoModule, NotificationsModule, EventsModule, NewsModule, WebModule105, RSSFeedModule1, AppModule1,
//     OrientationModule1, ...); the config counts as a campus config only when it has a LoginModule node.
//     The module list is a list of records, e.g.
//       <moduleList><item moduleKey="EventsModule" type="EventsRootVC" title="Events" category="Campus"
//         private="false"/>...</moduleList>
//     Feed modules hold <Items><item title=".." url=".." visible="true" private="false"/></Items>.
//   - The institution list (the config URL's chooser) has one child node per institution:
//       <institutions><NAIT displayName="NAIT" configUrl="http://.../config.xml"/></institutions>
//   Example:
//     <config>
//       <LoginModule url="http://127.0.0.1:8080/login"/>
//       <CoursesModule url="http://127.0.0.1:8080/courses" purchasedTextbooksVisible="false">
//         <bookstoreMemberIds><item campusName="Main" bookstoreMemberId="1" termId="2026W"
//           termStart="01/05/2026" termEnd="04/30/2026"/></bookstoreMemberIds>
//       </CoursesModule>
//       <InfoModule organization="NAIT" serviceTag="campus">
//         <contactPhone value="555-0100" title="Call us"/>
//       </InfoModule>
//     </config>
package com.app.parsers;

import com.c.a.model.ConfigNode;
import com.campus.app.util.HashtableList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class DomParser {

	/** The root node of the XML, or null when the stream holds no well-formed XML. */
	public ConfigNode parseDom(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(in).getDocumentElement();
			return root == null ? null : new ConfigNode(toTable(root));
		} catch (Exception e) {
			return null;
		}
	}

	private static Hashtable<String, Object> toTable(Element element) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			table.put(a.getNodeName(), a.getNodeValue());
		}
		List<Element> children = childElements(element);
		Set<String> done = new HashSet<String>();
		for (Element child : children) {
			String name = child.getNodeName();
			if (!done.add(name)) {
				continue;
			}
			List<Element> same = new ArrayList<Element>();
			for (Element other : children) {
				if (name.equals(other.getNodeName())) {
					same.add(other);
				}
			}
			if (same.size() == 1) {
				table.put(name, toValue(child));
			} else {
				HashtableList list = new HashtableList();
				for (Element other : same) {
					list.add(toValue(other));
				}
				table.put(name, list);
			}
		}
		return table;
	}

	private static Object toValue(Element element) {
		List<Element> children = childElements(element);
		boolean noAttributes = element.getAttributes().getLength() == 0;
		if (noAttributes && children.isEmpty()) {
			return element.getTextContent().trim();
		}
		if (noAttributes && allItems(children)) {
			HashtableList list = new HashtableList();
			for (Element item : children) {
				list.add(toValue(item));
			}
			return list;
		}
		return toTable(element);
	}

	private static boolean allItems(List<Element> children) {
		for (Element child : children) {
			if (!"item".equals(child.getNodeName())) {
				return false;
			}
		}
		return !children.isEmpty();
	}

	private static List<Element> childElements(Element element) {
		List<Element> out = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				out.add((Element) nodes.item(i));
			}
		}
		return out;
	}
}
