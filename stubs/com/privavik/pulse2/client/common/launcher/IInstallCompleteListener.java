// Stand-in for the Pulse client platform: told when the launcher finished installing a blueprint.
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface IInstallCompleteListener {

	void installationComplete(ClientBlueprint newClientBP);
}
