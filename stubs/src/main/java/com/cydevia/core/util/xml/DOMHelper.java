package com.cydevia.core.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the platform's DOM helpers.
 */
public final class DOMHelper {

    private DOMHelper() {
    }

    @NotNull
    public static List<Node> getNodes(@NotNull NodeList nodeList) {
        List<Node> result = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            result.add(nodeList.item(i));
        }
        return result;
    }

    @NotNull
    public static String getContainedText(@NotNull Node node) {
        return node.getTextContent();
    }

    /**
     * Child elements with the given tag name.
     */
    @NotNull
    public static List<Element> getContainedElements(@NotNull Element element, @NotNull String tag) {
        List<Element> result = new ArrayList<>();
        for (Node child : getNodes(element.getChildNodes())) {
            if (child instanceof Element && tag.equalsIgnoreCase(((Element) child).getTagName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    @Nullable
    public static Element getContainedElement(@NotNull Element element, @NotNull String tag) {
        List<Element> elements = getContainedElements(element, tag);
        return elements.isEmpty() ? null : elements.get(0);
    }
}
