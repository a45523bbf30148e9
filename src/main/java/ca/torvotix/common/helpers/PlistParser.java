package ca.torvotix.common.helpers;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlistParser {
    /**
     * Elements with any other name fall through and the DOM Node itself is returned, so it ends up
     * as that object inside the JSON. An integer whose text Integer.parseInt rejects throws a
     * NumberFormatException that is not caught here.
     */
    private static Object parseNode(Node node) {
        Object object = node;
        String name = node.getNodeName();

        if ("dict".equals(name)) {
            JSONObject obj = new JSONObject();
            NodeList child = node.getChildNodes();

            for (int i = 0; i < child.getLength(); i++) {
                Node n = child.item(i);
                String localName = n.getNodeName();

                // A key is paired with the next non-text sibling. The loop index is advanced past
                // that value, so the value is not examined again as a possible key. Nodes other
                // than key elements at the top of this loop are skipped.
                if ("key".equals(localName)) {
                    String key = n.getTextContent();
                    Node valueNode;

                    for (i += 1; child.item(i).getNodeType() == Node.TEXT_NODE; i += 1) {}

                    valueNode = child.item(i);

                    try {
                        obj.put(key, parseNode(valueNode));
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

            object = obj;
        } else if ("array".equals(name)) {
            NodeList child = node.getChildNodes();
            JSONArray array = new JSONArray();

            for (int i = 0; i < child.getLength(); i++) {
                Node n = child.item(i);

                // Don't add whitespace-only text nodes as array items
                if (n.getNodeType() != Node.TEXT_NODE) {
                    array.put(parseNode(n));
                }
            }

            object = array;
        } else if ("string".equals(name)) {
            object = node.getTextContent();
        } else if ("integer".equals(name)) {
            // Values outside the int range fail here instead of becoming a long.
            object = Integer.parseInt(node.getTextContent());
        } else if ("true".equals(name)) {
            object = true;
        } else if ("false".equals(name)) {
            object = false;
        }

        return object;
    }

    public static JSONObject parse(String data) {
        if (null == data) {
            return null;
        }

        return parseBytes(data.getBytes(Charset.forName("utf-8")));
    }

    public static JSONObject documentToJson(Document document) {
        if (null == document) {
            return null;
        }

        // Reads the children of the document's root element and returns the first non-text child.
        // The top-level value must be a dict, otherwise the cast fails. A root with no element
        // child gives null.
        NodeList childNodes = document.getDocumentElement().getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);

            if (n.getNodeType() != Node.TEXT_NODE) {
                return (JSONObject) parseNode(n);
            }
        }

        return null;
    }

    public static JSONObject parseBytes(byte[] bs) {
        return documentToJson(toDocument(bs));
    }

    // Keep the parser from loading external entities and DTDs
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };

        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // Not every parser supports every feature
            }
        }
    }

    /**
     * Any exception during parsing is logged and turned into a null result. The stream is closed
     * in finally whether or not parsing succeeded.
     */
    private static Document toDocument(byte[] data) {
        if (null == data) return null;

        Document document = null;
        ByteArrayInputStream bais = null;

        try {
            bais = new ByteArrayInputStream(data);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With namespaces off, getNodeName returns the literal tag names that parseNode
            // compares against.
            factory.setNamespaceAware(false);
            disableExternalEntities(factory);
            document = factory.newDocumentBuilder().parse(bais);
        } catch (Exception e) {
            Log.w("CampusApp", "PlistHelper.getDocument exception: " + e.getClass() + ", message:" + e.getMessage());
            document = null;
        } finally {
            if (null != bais) {
                try {
                    bais.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                bais = null;
            }
        }

        return document;
    }
}
