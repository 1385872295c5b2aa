// Stand-in for the Pulse client platform: a group of pending changes the user may select.
package com.privavik.pulse2.client.common.provisioning.changes;

import java.util.Set;

/**
 * Setting the items (or the state of a group selected as a whole) ends the initialization and tells the parent
 * {@code itemsUpdated}; a changed state of one of its items reaches the parent's {@code itemChanged}.
 */
public class ClientBlueprintSelectableGroup {

	public enum GroupType {
		/** selected as a whole, its content computed by its parent */
		DYNAMIC_GROUPLEVEL,
		/** filled with items selected one by one */
		POPULATED_ITEMLEVEL
	}

	public enum GroupState {
		SELECTED, NOTSELECTED
	}

	private final ISelectableItemsParent parent;

	private final String groupID;

	private final GroupType type;

	private volatile GroupState state = GroupState.NOTSELECTED;

	private volatile Set<ClientBlueprintSelectableItem> items;

	private volatile boolean stateSet;

	public ClientBlueprintSelectableGroup(ISelectableItemsParent parent, String groupID, GroupType type) {
		this.parent = parent;
		this.groupID = groupID;
		this.type = type;
	}

	public String getGroupID() {
		return groupID;
	}

	public GroupState getState() {
		return state;
	}

	public void setState(GroupState state) {
		GroupState old = this.state;
		this.state = state;
		this.stateSet = true;
		if (old != state) {
			parent.itemsUpdated(this);
		}
	}

	/** @return the items, null while they are being calculated */
	public Set<ClientBlueprintSelectableItem> getItems() {
		return items;
	}

	public void setItems(Set<ClientBlueprintSelectableItem> items) {
		this.items = items;
		parent.itemsUpdated(this);
	}

	public boolean isInitializing() {
		if (type == GroupType.DYNAMIC_GROUPLEVEL) {
			return items == null && !stateSet;
		}
		return items == null;
	}

	/** The work of applying the group: one unit per item, at least one. */
	public int getApplicationCost() {
		Set<ClientBlueprintSelectableItem> current = items;
		return current == null || current.isEmpty() ? 1 : current.size();
	}

	void itemChanged(ClientBlueprintSelectableItem item) {
		parent.itemChanged(item);
	}

	@Override
	public String toString() {
		return groupID + " (" + state + ")";
	}
}
