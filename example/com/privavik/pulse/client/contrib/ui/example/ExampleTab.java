/*
 * Builds a blueprint tab whose form part rebuilds all of its contents each time the form is given
 * a blueprint. The part keeps the composite it gets in createContents; setFormInput disposes what
 * is in it and calls fill with the form's toolkit. fill stacks titled sections in one scrolled
 * composite: the software-updates group as a summary over a checkbox table, a single-checkbox
 * table for each other pending-changes group, and a tree of the blueprint's requirements by scope.
 * The tree listens to the shared version loader only while the scrolled composite lives, and
 * unregisters when it is disposed.
 */
package com.privavik.pulse.client.contrib.ui.example;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.AvailableSoftwareUpdate;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChanges;
import com.privavik.pulse.client.contrib.ui.blueprint.SoftwareUpdatesService;
import com.privavik.pulse.client.contrib.ui.provisional.software.IVersionLazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.software.SoftwareVersionLazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat.VersionFormatStyle;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.SingleCheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledCheckableSummaryViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The host's blueprint tab: the pending changes of the blueprint, with the
 * software updates, and its requirements.
 */
public class ExampleTab extends AbstractClientBlueprintTab {

	/**
	 * One left-aligned column without a header name, shared by every table built here; the index
	 * argument is ignored because there is only ever column 0.
	 */
	private static final IColumnProvider ONE_COLUMN = new IColumnProvider() {
		public int getNumberOfColumns() {
			return 1;
		}

		public int getColumnStyle(int i) {
			return SWT.LEFT;
		}

		public String getColumnName(int i) {
			return null;
		}
	};

	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		// The parent field stays null until createContents runs, so setFormInput must only be
		// called after it.
		return new ClientBlueprintTabFormPart() {
			private Composite parent;

			@Override
			public void createContents(Composite parent) {
				this.parent = parent;
				// FillLayout lets the single scrolled composite that fill adds take up the whole
				// tab.
				parent.setLayout(new FillLayout());
			}

			@Override
			public boolean setFormInput(Object input) {
				// Without this, a second input would add a second scrolled composite next to the
				// first instead of replacing it.
				for (Control child : parent.getChildren()) {
					child.dispose(); // the contents of the previous input
				}
				// The input must be a LazyBlueprint; any other object fails the cast with a
				// ClassCastException.
				fill(parent, getManagedForm().getToolkit(), (LazyBlueprint) input);
				return true;
			}
		};
	}

	static void fill(final Composite parent, FormToolkit toolkit, final LazyBlueprint blueprint) {
		final TitledViewersScrolledComposite sc = new TitledViewersScrolledComposite(parent, toolkit);
		Composite sections = (Composite) sc.getContent();
		// The code expects the pending changes to hold the software-updates group, because its ID
		// and items are read below without a null check.
		PendingChanges pending = blueprint.getTransientContext().getPendingChanges();

		// software updates: a summary over a checkbox table
		ClientBlueprintSelectableGroup updatesGroup = pending.getGroup(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID);
		TitledCheckableSummaryViewer summary = new TitledCheckableSummaryViewer(sections, toolkit) {
			{
				// The instance initializer runs after the superclass constructor has made stack
				// and detailsComposite, so the checkbox table is on top from the start rather than
				// the collapsed summary.
				stack.topControl = detailsComposite; // details shown
			}
		};
		// The table is created under the summary's child parent and then attached to it, so the
		// two sit together as one section.
		CheckboxTitledTableViewer updates = new CheckboxTitledTableViewer(summary.getParentForChild(), toolkit,
				ONE_COLUMN, true);
		summary.setChildTitledViewer(updates);
		summary.setTitle(PendingChanges.getGroupTitle(updatesGroup.getGroupID()));
		summary.setContentProvider(new ArrayContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The input is the group itself, and its items are the rows.
				return ((ClientBlueprintSelectableGroup) input).getItems().toArray();
			}
		});
		summary.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Every item's data must be an AvailableSoftwareUpdate; an update named tool with
				// latest version 2.1 reads "tool 2.1".
				AvailableSoftwareUpdate update = (AvailableSoftwareUpdate) ((ClientBlueprintSelectableItem) element)
						.getData();
				return update.getName() + " " + update.getLatestVersion(); //$NON-NLS-1$
			}
		});
		summary.setInput(updatesGroup);
		for (ClientBlueprintSelectableItem item : updatesGroup.getItems()) {
			// Any state other than NOTSELECTED counts as checked, so SELECTED items and items in
			// any other state both show a check mark.
			updates.setChecked(item, item.getState() != ItemState.NOTSELECTED);
		}
		summary.refresh();
		sc.addTitledSection(summary);

		// every other group: managed changes and the contributed topics
		for (ClientBlueprintSelectableGroup group : pending.getGroups()) {
			// The comparison is by identity and skips the group that already has its own section
			// above.
			if (group == updatesGroup) {
				continue;
			}
			SingleCheckboxTitledTableViewer viewer = new SingleCheckboxTitledTableViewer(sections, toolkit, ONE_COLUMN);
			viewer.setTitle(PendingChanges.getGroupTitle(group.getGroupID()));
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setLabelProvider(new LabelProvider());
			boolean managed = group.getGroupID().equals(PendingChanges.MANAGED_CHANGES_ID);
			// The managed-changes group shows the dynamic content from the pending changes instead
			// of its own items; a null set gives an empty table.
			Set<?> contents = managed ? pending.getDynamicContent(group) : group.getItems();
			viewer.setInput(contents == null ? new Object[0] : contents.toArray());
			// For the managed group, the box follows the group's own state.
			boolean checked = group.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED;
			if (!managed) {
				// For other groups, the box is checked if any item is not NOTSELECTED: items
				// NOTSELECTED and SELECTED give checked, while all NOTSELECTED or no items give
				// unchecked.
				checked = false;
				for (ClientBlueprintSelectableItem item : group.getItems()) {
					if (item.getState() != ItemState.NOTSELECTED) {
						checked = true;
					}
				}
			}
			viewer.setChecked(checked);
			sc.addTitledSection(viewer);
		}

		// the requirements by scope
		final TitledTreeViewer requirements = new TitledTreeViewer(sections, toolkit, false);
		// versions are looked up while someone listens; show them when they come
		final IVersionLazyLoaderListener versionListener = new IVersionLazyLoaderListener() {
			public void versionCalculated() {
				// asyncExec hands the refresh to the parent's display thread, where SWT widgets
				// must be touched; by the time it runs the tab may already have been rebuilt or
				// closed, hence the isDisposed check.
				parent.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!sc.isDisposed()) {
							requirements.refresh();
						}
					}
				});
			}
		};
		// The loader is a shared default, so every listener added here is removed again when sc is
		// disposed; without that, each rebuild would leave the loader holding an old tree.
		SoftwareVersionLazyLoader.getDefault().addListener(versionListener);
		sc.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				SoftwareVersionLazyLoader.getDefault().removeListener(versionListener);
			}
		});
		requirements.setTitle("Requirements of " + blueprint.getBranding().getTitle()); //$NON-NLS-1$
		requirements.setContentProvider(new ITreeContentProvider() {
			// Roots are only the scopes that have at least one requirement, in the order of
			// values(); empty scopes are hidden.
			public Object[] getElements(Object input) {
				List<ClientBlueprintRequirementScope> scopes = new ArrayList<ClientBlueprintRequirementScope>();
				for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
					if (!blueprint.getRequirementsByScope(scope).isEmpty()) {
						scopes.add(scope);
					}
				}
				return scopes.toArray();
			}

			public Object[] getChildren(Object element) {
				// Scopes have their requirements as children; anything else is a leaf.
				return element instanceof ClientBlueprintRequirementScope ? blueprint.getRequirementsByScope(
						(ClientBlueprintRequirementScope) element).toArray() : new Object[0];
			}

			public Object getParent(Object element) {
				// Null means the tree cannot walk up from a requirement to its scope.
				return null;
			}

			public boolean hasChildren(Object element) {
				// Every scope answers true, which holds because getElements lists only non-empty
				// scopes.
				return element instanceof ClientBlueprintRequirementScope;
			}
		});
		requirements.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof LazyBlueprintRequiredSoftware) {
					LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) element;
					// Required software shows title, installed and latest version without a
					// qualifier, as in "tool 1.2.0, latest 1.3.0".
					return software.getTitle() + " " //$NON-NLS-1$
							+ software.getInstalledVersion(VersionFormatStyle.NO_QUALIFIER) + ", latest " //$NON-NLS-1$
							+ software.getLatestVersion(VersionFormatStyle.NO_QUALIFIER);
				}
				// Other requirements use their pretty string; scopes fall through to toString.
				return element instanceof ClientBlueprintRequirement ? ((ClientBlueprintRequirement) element)
						.toPrettyString() : element.toString();
			}
		});
		// expandAll runs after setInput so that every scope shown starts opened; the cast assumes
		// the viewer is a TreeViewer.
		requirements.setInput(blueprint);
		((TreeViewer) requirements.getViewer()).expandAll();
		sc.addTitledSection(requirements);
		// Laying out all descendants is needed because the sections were added after the parent
		// was last laid out.
		parent.layout(true, true);
	}
}
