// Stand-in for the Pulse client platform: the blueprint is shared with a member.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/** Identity: the member id. */
public class ClientBlueprintSharedWithMember extends ClientBlueprintRequirement {

	private int memberID;

	public ClientBlueprintSharedWithMember() {
	}

	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	@Override
	protected String findProblem() {
		return getMemberID() <= 0 ? "no member id" : null;
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "memberID", memberID);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		String id = attribute(element, "memberID");
		memberID = id != null ? Integer.parseInt(id) : 0;
	}
}
