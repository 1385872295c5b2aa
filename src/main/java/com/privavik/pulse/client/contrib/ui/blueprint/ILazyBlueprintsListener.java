/*
 * Adds collection-level events to the single-blueprint callbacks: blueprints and groups added or
 * removed, sync completion, and online-state change.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.List;

public interface ILazyBlueprintsListener extends ILazyBlueprintListener {
    public void lazyBlueprintAdded(LazyBlueprint blueprint);
    
    /**
     * Removals arrive as a list, while additions come one blueprint per call.
     */
    public void lazyBlueprintsRemoved(List<LazyBlueprint> blueprints);
    
    public void lazyBlueprintGroupAdded(LazyBlueprintGroup group);
    
    public void lazyBlueprintGroupRemoved(LazyBlueprintGroup group);
    
    public void lazyBlueprintsSyncComplete();
    
    public void lazyBlueprintsOnlineStateChanged();
}
