// Stand-in for the Pulse client platform: adds requirements to a blueprint when it is provisioned.
package com.privavik.pulse2.client.common.provisioning.customizer;

public interface IPulseProvisioningCustomizer {

	void customizeBlueprint(ProvisioningCustomizationContext context);
}
