// Stand-in for the Pulse client platform: the flag of a required capability.
package com.privavik.pulse2.client.common.provisioning.blueprint;

public enum ClientBlueprintRequiredCapabilityFlag {
	NONE
}
