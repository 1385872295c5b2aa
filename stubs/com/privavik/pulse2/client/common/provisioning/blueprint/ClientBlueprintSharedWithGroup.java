// Stand-in for the Pulse client platform: the blueprint is shared with a group.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/** Identity: the group id. */
public class ClientBlueprintSharedWithGroup extends ClientBlueprintRequirement {

	private int groupID;

	public ClientBlueprintSharedWithGroup() {
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	@Override
	protected String findProblem() {
		return getGroupID() <= 0 ? "no group id" : null;
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "groupID", groupID);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		String id = attribute(element, "groupID");
		groupID = id != null ? Integer.parseInt(id) : 0;
	}
}
