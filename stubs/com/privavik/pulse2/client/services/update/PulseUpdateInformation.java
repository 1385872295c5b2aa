// Stand-in for the Pulse client platform: what the update services found for a blueprint.
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class PulseUpdateInformation {
	private final ClientBlueprint blueprint;
	private final PulseUpdatePlan optimalPlan;

	PulseUpdateInformation(ClientBlueprint blueprint, PulseUpdatePlan optimalPlan) {
		this.blueprint = blueprint;
		this.optimalPlan = optimalPlan;
	}

	/** Every installed IU updated to the newest IU of the update sites; null when nothing is installed. */
	public PulseUpdatePlan getOptimalPlan() {
		return optimalPlan;
	}

	public PulseUpdateRequest newUpdateRequest() {
		return new PulseUpdateRequest(blueprint);
	}
}
