/*
 * Contributes a collaboration topic for the tests: each touchpoint-data requirement becomes one
 * unselected item keyed by its data key, and every apply call is recorded in applied. Under the ID
 * test.failing, apply still records the items but then returns an error; under any other ID it
 * returns OK. setInitializationData keeps the weight handed in, so a test can tell which of two
 * contributions with the same ID was kept.
 */
package com.privavik.pulse.client.contrib.ui;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChangesPresentationDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A collaboration topic contributed by the tests: touchpoint data are its
 * requirements, one selectable item each; the topic "test.failing" fails to
 * apply them.
 */
public class TestTopic extends AbstractCollaborationTopicContributor implements
		IUserSelectableCollaborationTopicContributor {
	/**
	 * This is set only when the property name is "weight" and is null otherwise;
	 * ExtensionPointsTest reads "5" here to see the heavier test.topic win.
	 */
	public String weight;
	/**
	 * There is one entry per apply call, in call order, so the last entry is the latest apply.
	 */
	public final List<Collection<ClientBlueprintSelectableItem>> applied = new ArrayList<Collection<ClientBlueprintSelectableItem>>();

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		// The superclass goes first so that its own setup from the configuration element still
		// happens.
		super.setInitializationData(config, propertyName, data);
		if ("weight".equals(propertyName)) {
			weight = (String) data;
		}
	}

	public String getTopicName() {
		// For example, "Topic test.topic", which is also what the pending changes use as that
		// group's title.
		return "Topic " + getId();
	}

	public BlueprintAwareSectionPart createSectionPart(Composite parent, FormToolkit toolkit) {
		return null;
	}

	public int getApplicableRequirementCount(ClientBlueprintRequirement requirement) {
		return requirement instanceof ClientBlueprintTouchpointData ? 1 : 0;
	}

	public Set<ClientBlueprintSelectableItem> createSelectableItems(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableGroup group, IProgressMonitor monitor) {
		Set<ClientBlueprintSelectableItem> items = new HashSet<ClientBlueprintSelectableItem>();
		for (ClientBlueprintRequirement requirement : lazyBlueprint.getMergedRequirements()) {
			// The cast below holds only while getApplicableRequirementCount counts nothing but
			// touchpoint data.
			if (getApplicableRequirementCount(requirement) > 0) {
				ClientBlueprintTouchpointData data = (ClientBlueprintTouchpointData) requirement;
				// NOTSELECTED makes these items start unchecked, unlike those of ExampleTopic.
				items.add(new ClientBlueprintSelectableItem(group, data.getKey(), data, data.getKey(),
						ItemState.NOTSELECTED));
			}
		}
		return items;
	}

	public IStatus applySelectableItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor monitor) {
		// The items are recorded before the ID check, so a failing apply is still visible to the
		// tests.
		applied.add(items);
		if ("test.failing".equals(getId())) {
			// For example, three items give "could not apply 3 items".
			return new Status(IStatus.ERROR, "tests", "could not apply " + items.size() + " items");
		}
		return Status.OK_STATUS;
	}

	public PendingChangesPresentationDefinition getPresentation() {
		return null;
	}
}
