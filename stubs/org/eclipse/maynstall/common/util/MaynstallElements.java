// Stand-in for the Pulse client platform: DOM helpers for the server's request and response data.
package org.eclipse.maynstall.common.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MaynstallElements {

	/** Appends a new child element of that name to the parent and answers it. */
	public static Element createElement(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/** The parent's child elements of that name, in document order. */
	public static List<Element> findChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
