// Stand-in for the Pulse client platform: a group (team) of Pulse users.
package com.privavik.pulse2.client.common.provisioning.user;

public class ClientGroup {

	private final int groupID;

	public ClientGroup(int groupID) {
		this.groupID = groupID;
	}

	public int getGroupID() {
		return groupID;
	}
}
