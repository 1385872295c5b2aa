/*
 * Adds accessors that let a lazy requirement facade hand back its underlying requirement, owning
 * blueprint and scope.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;

public interface ILazyRequirement extends IClientBlueprintRequirementFacade {
    
    /**
     * The proxy interceptor answers this with the requirement as it was before any lazy wrapping.
     */
    ClientBlueprintRequirement getActualRequirement();
    
    LazyBlueprint getBlueprint();
    
    ClientBlueprintRequirementScope getScope();    
    
}
