// Stand-in for the Pulse client platform: listens to the client's local blueprints.
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface IClientBlueprintListener {

	void clientBlueprintAdded(ClientBlueprint blueprint);

	void clientBlueprintRemoved(ClientBlueprint blueprint);

	void clientBlueprintChanged(ClientBlueprint blueprint);

	void clientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID);
}
