// Stand-in for the Pulse client platform: a pending change the user may select, in a selectable group.
package com.privavik.pulse2.client.common.provisioning.changes;

/** Items are equal when they have the same id in the same group. */
public class ClientBlueprintSelectableItem {

	public enum ItemState {
		NOTSELECTED, SELECTED, REQUIRED
	}

	private final ClientBlueprintSelectableGroup group;

	private final String id;

	private final Object data;

	private final String name;

	private volatile ItemState state;

	public ClientBlueprintSelectableItem(ClientBlueprintSelectableGroup group, String id, Object data, String name,
			ItemState state) {
		this.group = group;
		this.id = id;
		this.data = data;
		this.name = name;
		this.state = state;
	}

	public Object getData() {
		return data;
	}

	public ItemState getState() {
		return state;
	}

	/** A changed state is told to the group's parent. */
	public void setState(ItemState state) {
		ItemState old = this.state;
		this.state = state;
		if (old != state) {
			group.itemChanged(this);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintSelectableItem)) {
			return false;
		}
		ClientBlueprintSelectableItem other = (ClientBlueprintSelectableItem) obj;
		return group == other.group && (id == null ? other.id == null : id.equals(other.id));
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(group) * 31 + (id != null ? id.hashCode() : 0);
	}

	/** The name, as label providers show it. */
	@Override
	public String toString() {
		return name;
	}
}
