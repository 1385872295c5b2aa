/*
 * Callbacks for changes to one LazyBlueprint: its structure, its requirements within a scope, its
 * state, and its selectable items and groups. Every method receives the blueprint concerned.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

public interface ILazyBlueprintListener {
    public void lazyBlueprintStructuralChange(LazyBlueprint blueprint);

    /**
     * The added, changed and removed events each carry both the scope and the requirement
     * involved.
     */
    public void lazyBlueprintRequirementAdded(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement);

    public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement);

    public void lazyBlueprintRequirementRemoved(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement);
    
    public void lazyBlueprintStateChange(LazyBlueprint blueprint);

    public void lazyBlueprintSelectItemChanged(LazyBlueprint blueprint, ClientBlueprintSelectableItem changedItem);
    
    /**
     * Reports a whole group's items at once, whereas lazyBlueprintSelectItemChanged reports a
     * single item.
     */
    public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint blueprint, ClientBlueprintSelectableGroup changedGroup);
}
