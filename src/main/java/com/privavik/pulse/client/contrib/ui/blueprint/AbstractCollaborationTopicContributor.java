/*
 * Counts the applicable requirements of a blueprint per scope and turns the counts into a sharing
 * label. getSharingLabel and getApplicableCount both sum getApplicableRequirementCount over each
 * requirement of the scopes they read, so for the same scopes they agree. id and isManaged are
 * filled from extension initialization data.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractCollaborationTopicContributor implements
		ICollaborationTopicContributor {

	private String id;

	private boolean isManaged;

	public String getId() {
		return id;
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Each call sets at most one field, chosen by propertyName; any other property name is
		// ignored.
		if ("id".equals(propertyName)) { //$NON-NLS-1$
			id = (String) data;
		}
		if ("isManaged".equals(propertyName)) { //$NON-NLS-1$
			// Boolean.valueOf yields true only for the text true, ignoring case; null or anything
			// else gives false.
			isManaged = Boolean.valueOf((String) data);
		}
	}

	public boolean isManaged() {
		return isManaged;
	}

	public String getSharingLabel(LazyBlueprint collaboratedObject) {
		if (collaboratedObject == null)
			return ""; //$NON-NLS-1$
		int sharedCount = countApplicableRequirements(collaboratedObject
				.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED));
		int personalCount = countApplicableRequirements(collaboratedObject
				.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL));
		// A zero count gives null so that scope is left out of the label; e.g. 2 shared and 0
		// personal returns 2 shared, while 2 and 3 return 2 shared/3 personal.
		String sharedLabel = sharedCount > 0 ? MessageFormat.format(
				"{0} shared", sharedCount) : null; //$NON-NLS-1$
		String personalLabel = personalCount > 0 ? MessageFormat.format(
				"{0} personal", personalCount) : null; //$NON-NLS-1$
		if (sharedLabel == null) {
			if (personalLabel == null)
				return ""; //$NON-NLS-1$
			return personalLabel;
		} else {
			if (personalLabel == null)
				return sharedLabel;
			return MessageFormat.format("{0}/{1}", sharedLabel, personalLabel); //$NON-NLS-1$
		}
	}

	public int getApplicableCount(LazyBlueprint collaboratedObject,
			Collection<ClientBlueprintRequirementScope> scopes) {
		int count = 0;
		// An empty scopes collection returns 0.
		for (ClientBlueprintRequirementScope scope : scopes) {
			count += countApplicableRequirements(collaboratedObject
					.getRequirementsByScope(scope));
		}
		return count;
	}

	private int countApplicableRequirements(
			SortedSet<ClientBlueprintRequirement> requirements) {
		int count = 0;
		for (ClientBlueprintRequirement requirement : requirements) {
			count += getApplicableRequirementCount(requirement);
		}
		return count;
	}

}
