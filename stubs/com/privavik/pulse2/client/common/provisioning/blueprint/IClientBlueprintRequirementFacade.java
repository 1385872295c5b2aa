// Stand-in for the Pulse client platform: marks a facade standing for a blueprint requirement.
package com.privavik.pulse2.client.common.provisioning.blueprint;

public interface IClientBlueprintRequirementFacade {
}
