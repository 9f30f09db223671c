/*
 * Stand-in for part of the native library eppdt-lib (not to be had): reading the template XML files
 * of the shipped presets (theme.xml, ThemeExInfo.xml, <layout>.settings.xml and its .default.xml).
 * Used by ShadowEppDataManager.
 */
package eppdt;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

final class EppdtXml {
    private EppdtXml() {
    }

    /** The document element of an XML text, or null when the text is missing or not XML. */
    static Element root(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The child elements of parent, all of them when tag is null. */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        if (parent == null) {
            return list;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** An attribute of the root element, "" when absent. */
    static String rootAttribute(String xml, String name) {
        Element root = root(xml);
        return root == null ? "" : root.getAttribute(name);
    }

    /** The attributes of an element as a JSON object; whole and decimal numbers become numbers. */
    static JSONObject attributes(Element e) throws JSONException {
        JSONObject json = new JSONObject();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            json.put(a.getNodeName(), value(a.getNodeValue()));
        }
        return json;
    }

    private static Object value(String s) {
        if (s.matches("-?(0|[1-9][0-9]{0,8})")) {
            return Integer.parseInt(s);
        }
        if (s.matches("-?[0-9]+\\.[0-9]+")) {
            return Double.parseDouble(s);
        }
        return s;
    }

    /** The entry of ThemeExInfo.xml for lang (falling back to "en", then the first), "" if none. */
    static String themeExInfoName(String themeExInfo, String lang, String attribute) {
        List<Element> names = children(root(themeExInfo), "name");
        for (String l : new String[]{lang, "en"}) {
            for (Element e : names) {
                if (e.getAttribute("lang").equals(l)) {
                    return e.getAttribute(attribute);
                }
            }
        }
        return names.isEmpty() ? "" : names.get(0).getAttribute(attribute);
    }
}
