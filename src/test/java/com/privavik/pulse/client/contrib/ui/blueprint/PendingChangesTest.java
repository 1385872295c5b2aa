/*
 * Drives PendingChanges through a blueprint's TransientContext. Raising fidelity to MEDIUM leads
 * the managed-changes group and the contributed topic groups to be processed, and tests wait for
 * each group before reading its items. The cases are a newly required software shown as one
 * selected ADDITION, a selected topic applied through its contributor, when resetPendingChanges
 * builds a new instance, and the statuses returned when a contributor fails or an update plan has
 * no selection.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup.GroupState;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class PendingChangesTest {
	static {
		TestHost.start();
	}

	static ClientBlueprint blueprint(String id, int userID) {
		ClientBlueprint blueprint = new ClientBlueprint(id, userID);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, GoLazyTest.branding("Title " + id));
		// Every blueprint here carries base data i5.key, which is the item the test.topic
		// contributor is expected to apply.
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, data("i5.key"));
		return blueprint;
	}

	static ClientBlueprintTouchpointData data(String key) {
		ClientBlueprintTouchpointData data = new ClientBlueprintTouchpointData();
		data.setKey(key);
		// Unlike the monitor test's helper, this one sets a value as well as the key.
		data.setValue("v");
		return data;
	}

	/** Installs the blueprint by hand, as the launcher leaves it: profile, folder, registry entry, snapshot. */
	static LazyBlueprint installed(ClientBlueprint blueprint) throws Exception {
		ClientBlueprint stored = ClientBlueprintServices.addLocalBlueprint(blueprint);
		TestHost.install(stored);
		return LazyBlueprint.goLazy(stored);
	}

	static PendingChanges processed(LazyBlueprint lazy, String... groupIDs) {
		// Fidelity is raised before the pending changes are fetched. Each listed group is then
		// awaited in turn, and its ID becomes the failure message if the wait times out.
		lazy.getTransientContext().setFidelity(BlueprintFidelity.MEDIUM);
		PendingChanges pc = lazy.getTransientContext().getPendingChanges();
		for (String id : groupIDs) {
			assertTrue(id, TestHost.waitUntil(() -> pc.isGroupProcessed(id)));
		}
		return pc;
	}

	static void selectAll(PendingChanges pc, String groupID) {
		// Marks every item of one group SELECTED, whatever state it had before.
		for (ClientBlueprintSelectableItem item : pc.getGroup(groupID).getItems()) {
			item.setState(ItemState.SELECTED);
		}
	}

	@Test
	public void installedBlueprintGainsSoftwareAndAppliesTopic() throws Exception {
		LazyBlueprint lazy = installed(blueprint("i5-job", 500));
		assertTrue(lazy.isInstalled());
		ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
		software.setCatalogSoftwareID(5501);
		// A PERSONAL software requirement flushed after install is the difference that managed
		// changes should report.
		lazy.addRequirement(ClientBlueprintRequirementScope.PERSONAL, software);
		lazy.flush();
		List<Object> heard = new CopyOnWriteArrayList<Object>();
		// The listener is added before processed raises fidelity, so it hears the group updates.
		lazy.addListener(new LazyBlueprintsAdapter() {
			@Override
			public void lazyBlueprintSelectItemChanged(LazyBlueprint blueprint, ClientBlueprintSelectableItem item) {
				heard.add(item);
			}

			@Override
			public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint blueprint, ClientBlueprintSelectableGroup group) {
				heard.add(group.getGroupID());
			}
		});

		PendingChanges pc = processed(lazy, PendingChanges.MANAGED_CHANGES_ID, "test.topic");
		assertTrue(heard.contains(PendingChanges.MANAGED_CHANGES_ID) && heard.contains("test.topic"));

		// Managed changes come out pre-selected and hold exactly one diff entry: the ADDITION of
		// catalog software 5501.
		assertTrue(pc.hasAcceptedManagedSoftwareChanges());
		assertEquals(GroupState.SELECTED, pc.getGroup(PendingChanges.MANAGED_CHANGES_ID).getState());
		Set<Object> changes = pc.getDynamicContent(pc.getGroup(PendingChanges.MANAGED_CHANGES_ID));
		assertEquals(1, changes.size());
		ClientBlueprintDiffEntry entry = (ClientBlueprintDiffEntry) changes.iterator().next();
		assertEquals(Operation.ADDITION, entry.getOperation());
		assertEquals(5501, ((ClientBlueprintRequiredSoftware) entry.getRequirement()).getCatalogSoftwareID());

		// Nothing in test.topic is selected yet, so no group has accepted workspace updates.
		assertTrue(pc.getGroupsWithAcceptedWorkspaceUpdates().isEmpty());
		selectAll(pc, "test.topic");
		// Each selection is heard as an item-changed event.
		assertTrue(heard.containsAll(pc.getGroup("test.topic").getItems()));
		assertTrue(pc.hasAcceptedWorkspaceChanges());
		assertTrue(pc.applyWorkspaceUpdates(new NullProgressMonitor()).isOK());
		// ExtensionPointsTest.lastApplied reports what the test.topic contributor last received:
		// the single i5.key item.
		Collection<?> applied = ExtensionPointsTest.lastApplied("test.topic");
		assertEquals(1, applied.size());
		assertEquals("i5.key",
				((ClientBlueprintTouchpointData) ((ClientBlueprintSelectableItem) applied.iterator().next())
						.getData()).getKey());
	}

	@Test
	public void resetRecalculatesOnlyWhenDirtyOrChecksumChanged() throws Exception {
		LazyBlueprint lazy = installed(blueprint("i5-reset", 501));
		TransientContext context = lazy.getTransientContext();
		PendingChanges pc = processed(lazy, PendingChanges.MANAGED_CHANGES_ID);
		// There is no local change since install, so managed changes are empty and the group is
		// NOTSELECTED.
		assertTrue(pc.getDynamicContent(pc.getGroup(PendingChanges.MANAGED_CHANGES_ID)).isEmpty());
		assertEquals(GroupState.NOTSELECTED, pc.getGroup(PendingChanges.MANAGED_CHANGES_ID).getState());

		// Neither dirty nor a changed checksum, so the same instance is kept.
		context.resetPendingChanges(false, false);
		assertSame(pc, context.getPendingChanges());
		// Forcing dirty builds a new instance even without any change.
		context.resetPendingChanges(true, false);
		PendingChanges dirty = context.getPendingChanges();
		assertNotSame(pc, dirty);

		lazy.addRequirement(ClientBlueprintRequirementScope.PERSONAL, data("i5.added"));
		lazy.flush();
		// The flushed requirement changes the blueprint, so even a non-forced reset builds a new
		// instance, whose managed changes hold the one addition.
		context.resetPendingChanges(false, false);
		PendingChanges changed = context.getPendingChanges();
		assertNotSame(dirty, changed);
		assertTrue(TestHost.waitUntil(() -> changed.isGroupProcessed(PendingChanges.MANAGED_CHANGES_ID)));
		assertEquals(1, changed.getDynamicContent(changed.getGroup(PendingChanges.MANAGED_CHANGES_ID)).size());
	}

	@Test
	public void failingContributorAndNoSelection() throws Exception {
		// Stored locally but never installed.
		LazyBlueprint lazy = LazyBlueprint.goLazy(ClientBlueprintServices.addLocalBlueprint(blueprint("i5-fail", 502)));
		PendingChanges pc = processed(lazy, PendingChanges.MANAGED_CHANGES_ID, "test.topic", "test.failing");
		selectAll(pc, "test.topic");
		selectAll(pc, "test.failing");

		IStatus status = pc.applyWorkspaceUpdates(new NullProgressMonitor());
		// The test.failing failure becomes the only child of an ERROR MultiStatus; test.topic adds
		// no child.
		assertTrue(status instanceof MultiStatus);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(1, status.getChildren().length);
		assertEquals("could not apply 1 items", status.getChildren()[0].getMessage());

		// not installed: no managed changes, no software updates calculated at MEDIUM
		assertTrue(!pc.hasAcceptedSoftwareChanges());
		try {
			// With no managed changes or software updates accepted, planning fails with a
			// CoreException.
			pc.createUpdatePlan(false, new NullProgressMonitor());
			fail("no selection must fail");
		} catch (CoreException e) {
			assertEquals("Managed changes or software updates must be selected.", e.getStatus().getMessage());
		}
	}
}
