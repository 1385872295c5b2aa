// Stand-in for the Pulse client platform: a requirement conflicts with one already in the scope.
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ClientBlueprintRequirement requirement;
	private final ClientBlueprintRequirement existing;

	public ConflictingRequirementsException(ClientBlueprintRequirement requirement, ClientBlueprintRequirement existing) {
		super(requirement + " conflicts with " + existing);
		this.requirement = requirement;
		this.existing = existing;
	}

	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	public ClientBlueprintRequirement getConflictingRequirement() {
		return existing;
	}
}
