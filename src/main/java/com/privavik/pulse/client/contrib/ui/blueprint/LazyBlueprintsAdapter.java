/*
 * Gives an empty implementation of every callback in both listener interfaces. A listener can
 * extend it and override only the events it cares about.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.List;

/**
 * Being concrete, it must implement every method of both interfaces, so any method added to either
 * one needs an empty body here as well.
 */
public class LazyBlueprintsAdapter implements ILazyBlueprintsListener {
    /**
     * Every body here is empty, so overrides need not call super.
     */
    public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) {
    }

    public void lazyBlueprintRequirementAdded(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement) {
    }

    public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement) {
    }

    public void lazyBlueprintRequirementRemoved(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement) {
    }

    public void lazyBlueprintStateChange(LazyBlueprint blueprint) {
    }

    /**
     * Pairs with lazyBlueprintsRemoved, which delivers a list rather than one blueprint.
     */
    public void lazyBlueprintAdded(LazyBlueprint blueprint) {
    }

    public void lazyBlueprintsOnlineStateChanged() {
    }

    public void lazyBlueprintsRemoved(List<LazyBlueprint> blueprints) {
    }

    public void lazyBlueprintGroupAdded(LazyBlueprintGroup group) {
    }

    public void lazyBlueprintGroupRemoved(LazyBlueprintGroup group) {
    }

    /**
     * Takes no arguments; an override learns the current blueprints from elsewhere.
     */
    public void lazyBlueprintsSyncComplete() {
    }

    public void lazyBlueprintSelectItemChanged(LazyBlueprint blueprint,
            ClientBlueprintSelectableItem changedItem) {
    }

    /**
     * Receives the group as a whole rather than the individual items that changed.
     */
    public void lazyBlueprintSelectItemsUpdatedForGroup(
            LazyBlueprint blueprint, ClientBlueprintSelectableGroup changedGroup) {
    }
}
