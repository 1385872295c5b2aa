// Stand-in for the Pulse client platform: compares the merged requirements of two blueprints.
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientBlueprintDiffCalculator {

	/**
	 * Requirements are paired by kind and identity: ADDITION for one only in {@code to}, REMOVAL for one only in
	 * {@code from}, CHANGE (with the requirement of {@code to}) when the content (its XML form) differs.
	 * 
	 * @param includeCustomizations passed to {@link IClientBlueprintMeta#getMergedRequirements(boolean)}
	 */
	public static ClientBlueprintDiffs compare(IClientBlueprintMeta from, IClientBlueprintMeta to,
			boolean includeCustomizations) {
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> before = byIdentity(from.getMergedRequirements(includeCustomizations));
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> after = byIdentity(to.getMergedRequirements(includeCustomizations));
		Set<ClientBlueprintDiffEntry> diffs = new LinkedHashSet<ClientBlueprintDiffEntry>();
		Document document = newDocument();
		for (ClientBlueprintRequirement requirement : after.values()) {
			ClientBlueprintRequirement old = before.get(requirement);
			if (old == null) {
				diffs.add(new ClientBlueprintDiffEntry(Operation.ADDITION, requirement));
			} else if (!contentOf(document, old).equals(contentOf(document, requirement))) {
				diffs.add(new ClientBlueprintDiffEntry(Operation.CHANGE, requirement));
			}
		}
		for (ClientBlueprintRequirement requirement : before.values()) {
			if (!after.containsKey(requirement)) {
				diffs.add(new ClientBlueprintDiffEntry(Operation.REMOVAL, requirement));
			}
		}
		return new ClientBlueprintDiffs(diffs);
	}

	private static Map<ClientBlueprintRequirement, ClientBlueprintRequirement> byIdentity(
			Set<ClientBlueprintRequirement> requirements) {
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> map = new TreeMap<ClientBlueprintRequirement, ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : requirements) {
			map.put(requirement, requirement);
		}
		return map;
	}

	private static String contentOf(Document document, ClientBlueprintRequirement requirement) {
		Element element = document.createElement("requirement");
		requirement.toXML(element);
		StringBuilder content = new StringBuilder();
		append(element, content);
		return content.toString();
	}

	/* attributes in name order, then the children */
	private static void append(Element element, StringBuilder content) {
		content.append('<').append(element.getNodeName());
		Map<String, String> attributes = new TreeMap<String, String>();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		content.append(attributes).append('>');
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				append((Element) child, content);
			} else {
				content.append(child.getTextContent());
			}
		}
		content.append("</>");
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
