/*
 * Contributes a collaboration topic that turns each touchpoint-data requirement of a blueprint
 * into one pending change. Touchpoint data count one each as applicable requirements and anything
 * else counts zero. createSelectableItems walks the merged requirements and makes one preselected
 * item per data, keyed by its key. Applying items only prints each one and reports OK. The section
 * part describes the managed form's current input as form markup.
 */
package com.privavik.pulse.client.contrib.ui.example;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.FormTextSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChangesPresentationDefinition;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The host's collaboration topic: a blueprint's workspace settings (its
 * touchpoint data), one selectable pending change each.
 */
public class ExampleTopic extends AbstractCollaborationTopicContributor implements
		IUserSelectableCollaborationTopicContributor {

	/**
	 * The name is also the section title set in initializeSection.
	 */
	public String getTopicName() {
		return "Workspace Settings"; //$NON-NLS-1$
	}

	/**
	 * These per-requirement counts are what the sharing label in the section message adds up.
	 */
	public int getApplicableRequirementCount(ClientBlueprintRequirement requirement) {
		return requirement instanceof ClientBlueprintTouchpointData ? 1 : 0;
	}

	public Set<ClientBlueprintSelectableItem> createSelectableItems(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup group, IProgressMonitor monitor) {
		Set<ClientBlueprintSelectableItem> items = new HashSet<ClientBlueprintSelectableItem>();
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements()) {
			if (requirement instanceof ClientBlueprintTouchpointData) {
				String key = ((ClientBlueprintTouchpointData) requirement).getKey();
				// Items start SELECTED, so in a tab like ExampleTab this group's checkbox shows
				// checked whenever it has at least one item.
				items.add(new ClientBlueprintSelectableItem(group, key, requirement, "Setting " + key, //$NON-NLS-1$
						ItemState.SELECTED));
			}
		}
		return items;
	}

	public IStatus applySelectableItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor monitor) {
		// Each item is printed and OK is returned whatever the items are; an empty collection
		// prints nothing.
		for (ClientBlueprintSelectableItem item : items) {
			System.out.println("applied " + item); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	public PendingChangesPresentationDefinition getPresentation() {
		// No presentation definition is given for this topic.
		return null;
	}

	/** The blueprint's section: its title and how many settings it shares. */
	public BlueprintAwareSectionPart createSectionPart(Composite parent, FormToolkit toolkit) {
		// The message is rebuilt from the form's input each time it is asked for, so it follows
		// the current blueprint.
		return new FormTextSectionPart(parent, toolkit) {
			@Override
			protected void initializeSection(SizzleSection section) {
				section.setText(getTopicName());
				section.setDescription("The settings this blueprint brings to the workspace."); //$NON-NLS-1$
			}

			@Override
			protected String getMessage() {
				// Before the part is in a form, or before the form has an input, this gives the
				// "No blueprint" message.
				LazyBlueprint blueprint = getManagedForm() == null ? null : (LazyBlueprint) getManagedForm().getInput();
				if (blueprint == null) {
					return "<form><p>No blueprint</p></form>"; //$NON-NLS-1$
				}
				// Escaping & first keeps the later replacements from being escaped twice: "A<B"
				// becomes "A&lt;B", not "A&amp;lt;B", so the title cannot break the form markup.
				String title = blueprint.getBranding().getTitle().replace("&", "&amp;").replace("<", "&lt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
				// The result reads, for example, "<form><p><b>Team</b> (installed)</p><p>Settings:
				// 2 shared/1 personal</p></form>".
				return "<form><p><b>" + title + "</b> (" //$NON-NLS-1$ //$NON-NLS-2$
						+ (blueprint.isInstalled() ? "installed" : "not installed") + ")</p><p>Settings: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ getSharingLabel(blueprint) + "</p></form>"; //$NON-NLS-1$
			}
		};
	}
}
