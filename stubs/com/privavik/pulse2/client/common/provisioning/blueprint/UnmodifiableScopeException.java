// Stand-in for the Pulse client platform: a blueprint's scope may not be modified.
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IClientBlueprintMeta blueprint;
	private final ClientBlueprintRequirementScope scope;

	public UnmodifiableScopeException(IClientBlueprintMeta blueprint, ClientBlueprintRequirementScope scope) {
		super("Scope " + scope + " of blueprint " + blueprint.getPrimaryID() + " is not modifiable");
		this.blueprint = blueprint;
		this.scope = scope;
	}

	public IClientBlueprintMeta getBlueprint() {
		return blueprint;
	}

	public ClientBlueprintRequirementScope getScope() {
		return scope;
	}
}
