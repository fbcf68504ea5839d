/*
 * DOM helpers that parse a stream into its root element and read elements and text below it. Tag
 * lookups either search all descendants through getElementsByTagName or walk only direct children,
 * and return a NodeList either way. The text readers build on these lookups and strip line breaks
 * and tabs from each text. A null parent gives null or empty results from the lookups and text
 * readers rather than an exception.
 */
package com.obleno.sdk.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the VAST and settings documents. "ByTag" lookups search all descendants
 * unless told to keep to direct children.
 */
public final class XmlUtils {
    public static final String DEFAULT_VALUE = "Missing value: ";
    private static final Random random = new Random();

    private XmlUtils() {
    }

    public static Element parseXml(InputStream stream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Not namespace-aware, so tags are matched by their full name as written, prefix included.
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(stream).getDocumentElement();
    }

    public static String cacheBuster() {
        return String.valueOf(random.nextInt(Integer.MAX_VALUE));
    }

    /**
     * Trims the text and drops its line breaks and tabs.
     */
    public static String cleanText(String text) {
        // Removes line breaks and tabs anywhere, not only at the ends: newline, two spaces, Ad,
        // tab, One, space becomes AdOne.
        return text == null ? null : text.replaceAll("[\\r\\n\\t]", "").trim();
    }

    public static String getElementText(Element element) {
        return cleanText(element.getTextContent());
    }

    public static NodeList findElementsByTag(Element parent, String tag, boolean recursive) {
        if (parent == null) {
            return null;
        }
        if (recursive) {
            return parent.getElementsByTagName(tag);
        }
        // Direct children are copied into a list and wrapped, so, unlike the live list from
        // getElementsByTagName, this one does not follow later DOM changes.
        final List<Node> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals(tag)) {
                children.add(child);
            }
        }
        return new NodeList() {
            @Override
            public Node item(int index) {
                // Out-of-range indexes give null, as the NodeList contract requires.
                return index >= 0 && index < children.size() ? children.get(index) : null;
            }

            @Override
            public int getLength() {
                return children.size();
            }
        };
    }

    public static Element getFirstElementByTag(Element parent, String tag, boolean recursive) {
        NodeList list = findElementsByTag(parent, tag, recursive);
        // Null both when the parent is null and when no element matches.
        return list != null && list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    public static Element getFirstElement(Element parent, String tag) {
        return getFirstElementByTag(parent, tag, true);
    }

    /**
     * The first of the given names that a direct child carries, or "" when none does.
     */
    public static String findChildTagName(Element parent, String... tags) {
        for (String tag : tags) {
            // Names are tried in the order given, so the first listed name found wins, even when a
            // later name appears earlier in the document.
            if (getFirstElementByTag(parent, tag, false) != null) {
                return tag;
            }
        }
        return "";
    }

    public static String getElementTextByTag(Element parent, String tag) {
        Element element = getFirstElement(parent, tag);
        return element != null ? getElementText(element) : null;
    }

    public static ArrayList<String> getNonEmptyTexts(Element parent, String tag) {
        ArrayList<String> texts = new ArrayList<>();
        NodeList list = findElementsByTag(parent, tag, true);
        // Searches all descendants in document order and skips texts that are blank after
        // cleaning.
        for (int i = 0; list != null && i < list.getLength(); i++) {
            String text = getElementText((Element) list.item(i));
            if (Strings.isValid(text)) {
                texts.add(text);
            }
        }
        return texts;
    }

    public static String getFirstNonEmptyText(Element parent, String tag) {
        ArrayList<String> texts = getNonEmptyTexts(parent, tag);
        return texts.isEmpty() ? null : texts.get(0);
    }

    public static int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
