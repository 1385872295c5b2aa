// Stand-in for the Pulse client platform: what the customizers see of a blueprint and the requirements they add.
package com.privavik.pulse2.client.common.provisioning.customizer;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public abstract class ProvisioningCustomizationContext {

	private final IClientBlueprintMeta blueprintMeta;

	private final Set<ClientBlueprintRequirement> requirements = new TreeSet<ClientBlueprintRequirement>();

	public ProvisioningCustomizationContext(IClientBlueprintMeta blueprintMeta) {
		this.blueprintMeta = blueprintMeta;
	}

	/** The blueprint being customized (without customizations). */
	public IClientBlueprintMeta getBlueprintMeta() {
		return blueprintMeta;
	}

	/** Called by a customizer: the requirement is merged over the blueprint's own. */
	public void addRequirement(ClientBlueprintRequirement requirement) {
		requirements.add(requirement);
	}

	/** @return the added requirements, null when none were added */
	public Set<ClientBlueprintRequirement> getRequirements() {
		return requirements.isEmpty() ? null : Collections.unmodifiableSet(requirements);
	}
}
