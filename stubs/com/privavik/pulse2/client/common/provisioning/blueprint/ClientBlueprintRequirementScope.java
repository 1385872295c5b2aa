// Stand-in for the Pulse client platform: the scopes of a blueprint's requirements (declaration order = merge order).
package com.privavik.pulse2.client.common.provisioning.blueprint;

public enum ClientBlueprintRequirementScope {
	BASE, SHARED, PERSONAL, DYNAMIC
}
