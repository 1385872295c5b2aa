// Stand-in for the Pulse client platform: touchpoint data (a keyed value) of a blueprint.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/** Identity: the key. */
public class ClientBlueprintTouchpointData extends ClientBlueprintRequirement {

	private String key;

	private String value;

	public ClientBlueprintTouchpointData() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	protected String findProblem() {
		return getKey() == null || getKey().isEmpty() ? "no key" : null;
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "key", key);
		setAttribute(element, "value", value);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		key = attribute(element, "key");
		value = attribute(element, "value");
	}
}
