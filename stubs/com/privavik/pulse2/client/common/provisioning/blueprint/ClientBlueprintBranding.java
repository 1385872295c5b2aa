// Stand-in for the Pulse client platform: the branding of a blueprint (title, shortcut name, group name).
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/** One per scope; merging takes the fields a later scope sets. */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {

	private String title;

	private String shortcutName;

	private String groupName;

	public ClientBlueprintBranding() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShortcutName(String shortcutName) {
		this.shortcutName = shortcutName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement alreadyMerged) {
		if (!(alreadyMerged instanceof ClientBlueprintBranding)) {
			return null;
		}
		// a copy of the earlier branding (a plain requirement even when given a facade), overridden by ours
		ClientBlueprintBranding merged = (ClientBlueprintBranding) alreadyMerged.clone();
		if (title != null) {
			merged.title = title;
		}
		if (shortcutName != null) {
			merged.shortcutName = shortcutName;
		}
		if (groupName != null) {
			merged.groupName = groupName;
		}
		merged.initialize(getScopeIfKnown());
		return merged;
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "title", title);
		setAttribute(element, "shortcutName", shortcutName);
		setAttribute(element, "groupName", groupName);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		title = attribute(element, "title");
		shortcutName = attribute(element, "shortcutName");
		groupName = attribute(element, "groupName");
	}
}
