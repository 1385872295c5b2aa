// Stand-in for the Pulse client platform: the parent told about changes of selectable groups and items.
package com.privavik.pulse2.client.common.provisioning.changes;

public interface ISelectableItemsParent {

	void itemChanged(ClientBlueprintSelectableItem item);

	void itemsUpdated(ClientBlueprintSelectableGroup group);
}
