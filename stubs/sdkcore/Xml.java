/*
 * Part of the stand-in for libsdk-core (the printer SDK's native library, which can't be had): reads the
 * XML form of printer replies (see CLSSMakeCommand: one cmd element, one child per value, a list being
 * one element a value) into values and into the public fields of the SDK's structs.
 */
package sdkcore;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

final class Xml {
    private Xml() {
    }

    /** The cmd element of a reply; throws IllegalArgumentException for anything else. */
    static Element parse(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (root.getTagName().equals("cmd")) {
                return root;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("not a reply");
    }

    /** The direct children of parent with that name. */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && c.getNodeName().equals(name)) {
                list.add((Element) c);
            }
        }
        return list;
    }

    static List<String> texts(Element parent, String name) {
        List<String> list = new ArrayList<>();
        for (Element e : children(parent, name)) {
            list.add(e.getTextContent().trim());
        }
        return list;
    }

    /** The values of a list, or null when the reply has none. */
    static int[] ints(Element parent, String name) {
        List<String> t = texts(parent, name);
        return t.isEmpty() ? null : t.stream().mapToInt(Integer::parseInt).toArray();
    }

    static long[] longs(Element parent, String name) {
        List<String> t = texts(parent, name);
        return t.isEmpty() ? null : t.stream().mapToLong(Long::parseLong).toArray();
    }

    static int integer(Element parent, String name, int absent) {
        List<String> t = texts(parent, name);
        return t.isEmpty() ? absent : Integer.parseInt(t.get(0));
    }

    static boolean bool(Element parent, String name) {
        List<String> t = texts(parent, name);
        return !t.isEmpty() && (t.get(0).equals("true") || t.get(0).equals("1"));
    }

    static boolean contains(int[] list, int value) {
        if (list != null) {
            for (int v : list) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sets every public field of target (its class and superclasses) that the element has a child for. */
    static void fill(Object target, Element parent) {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isPublic(f.getModifiers()) || Modifier.isStatic(f.getModifiers())
                        || children(parent, f.getName()).isEmpty()) {
                    continue;
                }
                try {
                    f.set(target, value(f.getType(), parent, f.getName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Object value(Class<?> type, Element parent, String name) {
        List<String> t = texts(parent, name);
        if (type == int.class) {
            return Integer.parseInt(t.get(0));
        } else if (type == long.class) {
            return Long.parseLong(t.get(0));
        } else if (type == boolean.class) {
            return bool(parent, name);
        } else if (type == int[].class) {
            return ints(parent, name);
        } else if (type == long[].class) {
            return longs(parent, name);
        } else if (type == String[].class) {
            return t.toArray(new String[0]);
        }
        return t.get(0);
    }
}
