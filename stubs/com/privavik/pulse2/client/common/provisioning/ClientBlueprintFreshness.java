// Stand-in for the Pulse client platform: how fresh a requested blueprint must be (local copy or server copy).
package com.privavik.pulse2.client.common.provisioning;

public enum ClientBlueprintFreshness {
	/** the local copy only */
	LOCALONLY,
	/** the server copy when online (local changes sent first), else the local copy */
	SERVERPREFERRED,
	/** the server copy (local changes sent first); fails when offline */
	SERVERREQUIRED,
	/** the server copy, dropping local changes; fails when offline */
	REVERTTOSERVER
}
