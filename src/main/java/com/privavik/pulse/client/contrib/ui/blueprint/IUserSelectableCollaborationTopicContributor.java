package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IUserSelectableCollaborationTopicContributor extends ICollaborationTopicContributor {
    /**
     * Create the selectable items for the given blueprint and group.
     * This version is used for the pending changes view
     * @param lazyBlueprint the blueprint
     * @param groups the selectable group
     * @param monitor the progress monitor
     * @return the set of selectable items
     */
    public Set<ClientBlueprintSelectableItem> createSelectableItems(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableGroup groups, IProgressMonitor monitor);

    /**
     * Apply the selected items of the contributor
     * @param items the selected items, for each of which the selection status might have changed
     * @param monitor the progress monitor
     */
    public IStatus applySelectableItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor monitor);
    
    public PendingChangesPresentationDefinition getPresentation();
}
