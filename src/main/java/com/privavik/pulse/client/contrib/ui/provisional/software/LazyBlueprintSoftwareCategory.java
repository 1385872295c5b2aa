/*
 * Holds one blueprint's software requirements for a single scope and fetches them from
 * LazyBlueprintRequirementsService only on first use, caching the result until refreshChildren
 * discards it.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.SortedSet;

public class LazyBlueprintSoftwareCategory {
    private final LazyBlueprint blueprint;
    private final ClientBlueprintRequirementScope scope;
    /**
     * Null means not yet loaded or invalidated; only getChildren fills it.
     */
    private SortedSet<ClientBlueprintRequirement> children;

    public LazyBlueprintSoftwareCategory( LazyBlueprint blueprint, ClientBlueprintRequirementScope scope ) {
        this.blueprint = blueprint;
        this.scope = scope;
    }

    public LazyBlueprint getBlueprint() {
        return blueprint;
    }

    public SortedSet<ClientBlueprintRequirement> getChildren() {
        // Queries the service only on the first call after construction or a refresh, and later
        // calls return the same cached set.
        if (children == null)
            children = LazyBlueprintRequirementsService.getSoftwareDisplayedRequirements( blueprint, scope );
        return children;
    }

    public boolean containsRequirement( ClientBlueprintRequirement req ) {
        // May trigger the service query if the cache is empty.
        return getChildren().contains( req );
    }

    public ClientBlueprintRequirementScope getScope() {
        return scope;
    }

    public void refreshChildren() {
        // Clearing the cache makes the next getChildren or containsRequirement query the service
        // again.
        children = null;
    }
}
