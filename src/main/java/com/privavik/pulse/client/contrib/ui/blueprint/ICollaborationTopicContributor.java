package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Collection;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public interface ICollaborationTopicContributor extends IExecutableExtension {
    /**
     * the id of this kind of topic
     */
    public String getId();
    
    /**
     * true if this is a managed contributor
     */
    public boolean isManaged();
    
    /**
     * the name of the topic
     */
    public String getTopicName();
    
    /**
     * the label to be put on a sharing control
     * @param lazyBlueprint
     */
    public String getSharingLabel(LazyBlueprint lazyBlueprint);

    /**
     * create the section part
     * @param parent
     * @param toolkit
     */
    public BlueprintAwareSectionPart createSectionPart(Composite parent, FormToolkit toolkit);
    
    /**
     * get the number of applicable requirements in the given scopes of the lazy blueprint
     * @param lazyBlueprint
     * @param scopes
     */
    public abstract int getApplicableCount(LazyBlueprint lazyBlueprint, Collection<ClientBlueprintRequirementScope> scopes);

    /**
     * get the number of applicable requirements in one requirement
     * @param requirement
     */
    public abstract int getApplicableRequirementCount(ClientBlueprintRequirement requirement);
}
