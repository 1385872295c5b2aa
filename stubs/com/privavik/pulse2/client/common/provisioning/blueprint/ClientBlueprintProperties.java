// Stand-in for the Pulse client platform: the properties of a blueprint.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** One per scope; merging lays the properties of a later scope over the earlier ones. */
public class ClientBlueprintProperties extends ClientBlueprintRequirement {

	private TreeMap<String, String> properties = new TreeMap<String, String>();

	public ClientBlueprintProperties() {
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	/** A null value removes the property. */
	public void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	@Override
	public ClientBlueprintRequirement clone() {
		ClientBlueprintProperties clone = (ClientBlueprintProperties) super.clone();
		clone.properties = new TreeMap<String, String>(properties);
		return clone;
	}

	@Override
	public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement alreadyMerged) {
		if (!(alreadyMerged instanceof ClientBlueprintProperties)) {
			return null;
		}
		// a copy of the earlier properties (a plain requirement even when given a facade), overridden by ours
		ClientBlueprintProperties merged = (ClientBlueprintProperties) alreadyMerged.clone();
		merged.properties.putAll(properties);
		merged.initialize(getScopeIfKnown());
		return merged;
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Element property = element.getOwnerDocument().createElement("property");
			property.setAttribute("key", entry.getKey());
			property.setAttribute("value", entry.getValue());
			element.appendChild(property);
		}
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		properties.clear();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && "property".equals(child.getNodeName())) {
				Element property = (Element) child;
				properties.put(property.getAttribute("key"), property.getAttribute("value"));
			}
		}
	}
}
