// Stand-in for the Pulse client platform: one difference between two blueprints' requirements.
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

public class ClientBlueprintDiffEntry {

	public enum Operation {
		ADDITION, REMOVAL, CHANGE
	}

	private final Operation operation;

	private final ClientBlueprintRequirement requirement;

	/**
	 * @param requirement the added or changed requirement (as it is now), or the removed one
	 */
	public ClientBlueprintDiffEntry(Operation operation, ClientBlueprintRequirement requirement) {
		this.operation = operation;
		this.requirement = requirement;
	}

	public Operation getOperation() {
		return operation;
	}

	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintDiffEntry)) {
			return false;
		}
		ClientBlueprintDiffEntry other = (ClientBlueprintDiffEntry) obj;
		return operation == other.operation && requirement.equals(other.requirement);
	}

	@Override
	public int hashCode() {
		return operation.hashCode() * 31 + requirement.hashCode();
	}

	@Override
	public String toString() {
		return operation + " " + requirement.toPrettyString();
	}
}
