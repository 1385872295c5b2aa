/*
 * Exercises LazyBlueprintsMonitor and LazyBlueprint against a server stub and local blueprint
 * storage. A typical test seeds blueprints for its own user ID on both the server and the local
 * store, signs that user in, gets the per-user monitor, attaches a Recorder and runs one sync
 * through syncOnce. It then checks the monitor's blueprint list, the local store, the registry and
 * the recorded events. The cases are pulling a newer server requirement, orphans, offline starts,
 * anonymous online checks, server-added blueprints and groups, sharing filters, and push, revert,
 * copy and user migration. Tests that start a monitor stop it in a finally block.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IClientUserProvider;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.maynstall.client.core.MaynstallServer;
import org.junit.Test;

public class LazyBlueprintsMonitorTest {
	static {
		TestHost.start();
	}

	/** Records what a monitor (and its blueprints) tell their listeners. */
	static class Recorder extends LazyBlueprintsAdapter {
		/**
		 * Volatile so the test thread, polling through TestHost.waitUntil, sees counts written by
		 * whichever thread delivers the listener callbacks.
		 */
		volatile int syncs, onlineChanges, structural;
		/**
		 * Copy-on-write lists let callbacks append while the test thread reads them or compares
		 * them with assertEquals.
		 */
		final List<String> added = new CopyOnWriteArrayList<>(), removed = new CopyOnWriteArrayList<>();
		final List<String> groupsAdded = new CopyOnWriteArrayList<>(), groupsRemoved = new CopyOnWriteArrayList<>();

		public void lazyBlueprintsSyncComplete() { syncs++; }
		public void lazyBlueprintsOnlineStateChanged() { onlineChanges++; }
		public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) { structural++; }
		public void lazyBlueprintAdded(LazyBlueprint blueprint) { added.add(blueprint.getPrimaryID()); }
		/**
		 * One removal event can carry several blueprints, so each one's ID is recorded and tests
		 * can compare the full list.
		 */
		public void lazyBlueprintsRemoved(List<LazyBlueprint> blueprints) {
			blueprints.forEach(b -> removed.add(b.getPrimaryID()));
		}
		public void lazyBlueprintGroupAdded(LazyBlueprintGroup group) { groupsAdded.add(group.getName()); }
		public void lazyBlueprintGroupRemoved(LazyBlueprintGroup group) { groupsRemoved.add(group.getName()); }
	}

	/**
	 * Unlike PendingChangesTest.data, this sets only the key and no value.
	 */
	static ClientBlueprintTouchpointData data(String key) {
		ClientBlueprintTouchpointData data = new ClientBlueprintTouchpointData();
		data.setKey(key);
		return data;
	}

	/** A blueprint taken from the server at revision 0 of each scope: the server copy and the local copy. */
	static ClientBlueprint seed(String id, int user, String group, ClientBlueprintRequirement shared) throws Exception {
		ClientBlueprint blueprint = new ClientBlueprint(id, user);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle(id);
		branding.setGroupName(group);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, branding);
		if (shared != null) {
			blueprint.addRequirement(ClientBlueprintRequirementScope.SHARED, shared);
		}
		// DYNAMIC gets no server revision. Starting the other scopes at 0 is what lets the sync
		// test see SHARED move to 1 after a single requirement is put on the server.
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			if (scope != ClientBlueprintRequirementScope.DYNAMIC) {
				blueprint.setServerRevisionForScope(scope, 0);
			}
		}
		// The blueprint goes to the server first; the one returned is the locally stored copy from
		// addLocalBlueprint, which callers pass on to goLazy, registry lookups or
		// TestHost.install.
		MaynstallServer.putBlueprint(blueprint);
		return ClientBlueprintServices.addLocalBlueprint(blueprint);
	}

	/**
	 * Linear search by primary ID over the monitor's current list. It returns null when the ID is
	 * absent, which the orphan test uses to show that a blueprint was dropped.
	 */
	static LazyBlueprint find(LazyBlueprintsMonitor monitor, String id) {
		for (LazyBlueprint blueprint : monitor.getBlueprints()) {
			if (blueprint.getPrimaryID().equals(id)) {
				return blueprint;
			}
		}
		return null;
	}

	/**
	 * Reduces blueprints to their primary IDs so that sharing results can be compared as sets of
	 * strings.
	 */
	static Set<String> ids(Set<ClientBlueprint> blueprints) {
		return blueprints.stream().map(ClientBlueprint::getPrimaryID).collect(Collectors.toSet());
	}

	/**
	 * The count is taken before start, so an earlier completed sync cannot satisfy the wait. The
	 * method returns after at least one more completion, and the test fails if waitUntil gives up.
	 */
	static void syncOnce(LazyBlueprintsMonitor monitor, Recorder recorder) {
		int before = recorder.syncs;
		monitor.start();
		assertTrue("sync completes", TestHost.waitUntil(() -> recorder.syncs > before));
	}

	@Test
	public void syncPullsANewerSharedRequirementFromTheServer() throws Exception {
		seed("i4-sync", 400, null, null);
		MaynstallServer.signIn(400);
		// The requirement is added on the server only after seeding, so the local copy lacks it
		// and only a sync can bring it in.
		MaynstallServer.putRequirement("i4-sync", ClientBlueprintRequirementScope.SHARED, data("i4.server.key"));
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(400);
		LazyBlueprint lazy = find(monitor, "i4-sync");
		Recorder recorder = new Recorder(), lazyListener = new Recorder();
		monitor.addListener(recorder);
		// A second Recorder sits on the blueprint itself, because the structural change is awaited
		// there rather than on the monitor.
		lazy.addListener(lazyListener);
		try {
			syncOnce(monitor, recorder);
			// The sync-complete event does not by itself show the new content, so the blueprint's
			// structural change is awaited separately.
			assertTrue(TestHost.waitUntil(() -> lazyListener.structural > 0));
			assertTrue(lazy.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED).stream()
					.anyMatch(r -> r instanceof ClientBlueprintTouchpointData
							&& "i4.server.key".equals(((ClientBlueprintTouchpointData) r).getKey())));
			// One server-side addition on top of revision 0 leaves SHARED at revision 1.
			assertEquals(1, lazy.getServerRevisionForScope(ClientBlueprintRequirementScope.SHARED));
		} finally {
			monitor.stop();
		}
	}

	@Test
	public void orphanedBlueprintIsMarkedWhenInstalledElseDeletedLocally() throws Exception {
		ClientBlueprint installed = seed("i4-orph-inst", 401, null, null);
		ClientBlueprint gone = seed("i4-orph-gone", 401, null, null);
		seed("i4-orph-kept", 401, null, null);
		// Only this blueprint is installed; whether an orphan is kept or deleted depends on that.
		TestHost.install(installed);
		ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry;
		// a stale entry of a blueprint that is not installed (its profile is gone)
		entry = ClientBlueprintRegistry.loadEntryFor(gone);
		entry.profileID = "i4-no-such-profile";
		entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.UNINSTALLED;
		entry.save();
		// After these two removals, i4-orph-kept is the only one of the three that the server
		// still has.
		MaynstallServer.removeBlueprint("i4-orph-inst");
		MaynstallServer.removeBlueprint("i4-orph-gone");
		MaynstallServer.signIn(401);

		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(401);
		Recorder recorder = new Recorder();
		monitor.addListener(recorder);
		try {
			syncOnce(monitor, recorder);
			LazyBlueprint orphan = find(monitor, "i4-orph-inst");
			assertNotNull("an installed orphan stays", orphan);
			assertTrue(orphan.isOrphanedFromServer());
			// The orphan flag reaches the locally stored blueprint too, not only the lazy view.
			assertTrue(ClientBlueprintServices.getLocalBlueprint("i4-orph-inst", null).isOrphanedFromServer());
			assertFalse(find(monitor, "i4-orph-kept").isOrphanedFromServer());

			assertNull("a not installed orphan goes", find(monitor, "i4-orph-gone"));
			// Exactly one removal is recorded, for the uninstalled orphan only.
			assertEquals(Collections.singletonList("i4-orph-gone"), recorder.removed);
			// The test reads -1 from getOnDiskLatestTimestamp as no copy left on disk.
			assertEquals(-1, ClientBlueprintStorage.getOnDiskLatestTimestamp("i4-orph-gone"));
			// Its registry entry is reset: the stale profile ID is cleared and the install state
			// goes back to UNKNOWN.
			entry = ClientBlueprintRegistry.loadEntryFor(gone);
			assertNull(entry.profileID);
			assertEquals(ClientBlueprintRegistry.ClientBlueprintInstallState.UNKNOWN, entry.installed);

			// orphans are not offered for sharing
			assertEquals(Collections.singleton("i4-orph-kept"), ids(monitor.getBlueprintsForSharing(new ClientGroup(41))));
		} finally {
			monitor.stop();
		}
	}

	@Test
	public void offlineMonitorDoesNotSyncAndTellsTheStateChange() throws Exception {
		seed("i4-offline", 402, null, null);
		MaynstallServer.signIn(402);
		MaynstallServer.putRequirement("i4-offline", ClientBlueprintRequirementScope.SHARED, data("i4.offline.key"));
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(402);
		Recorder recorder = new Recorder();
		monitor.addListener(recorder);
		// The recently-online flag is set first, so that starting offline clears it and the
		// monitor reports exactly one online-state change.
		OnlineStatusService.setWasRecentlyOnline(true);
		PulseServices.getInstance().setOnline(false);
		try {
			monitor.start();
			assertTrue(TestHost.waitUntil(() -> recorder.onlineChanges == 1));
			assertFalse(OnlineStatusService.wasRecentlyOnline());
			// This fixed wait gives any sync that runs despite the offline state time to finish
			// and be counted.
			Thread.sleep(200);
			assertEquals("no sync while offline", 0, recorder.syncs);
			// Revision 0 shows that the server's SHARED requirement was not pulled.
			assertEquals(0, find(monitor, "i4-offline").getServerRevisionForScope(ClientBlueprintRequirementScope.SHARED));

			// back online: the next sync runs, and the change of state is told again
			PulseServices.getInstance().setOnline(true);
			syncOnce(monitor, recorder);
			// Going back online is the second online-state change, so the count reaches exactly 2.
			assertEquals(2, recorder.onlineChanges);
			assertTrue(OnlineStatusService.wasRecentlyOnline());
		} finally {
			// The online flag is process-wide, so it is restored here even if an assertion fails,
			// for the tests that run after this one.
			PulseServices.getInstance().setOnline(true);
			monitor.stop();
		}
	}

	@Test
	public void anonymousUserIsOnlineOnlyWhenConverted() {
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(-1);
		IClientUserProvider previous = monitor.getClientUserProvider();
		// A one-element array serves as a mutable cell, so the same provider can refuse conversion
		// and then accept it.
		boolean[] answer = { false };
		monitor.setClientUserProvider(new IClientUserProvider() {
			public boolean convertToOnlineAnonymous(IProgressMonitor progress) {
				return answer[0];
			}

			public ClientUser getClientUser() {
				// This provider has no client user; only the conversion answer decides the result.
				return null;
			}
		});
		try {
			// checkOnline follows the provider: false while convertToOnlineAnonymous answers
			// false, true once it answers true.
			assertFalse(monitor.checkOnline(true, new NullProgressMonitor()));
			answer[0] = true;
			assertTrue(monitor.checkOnline(true, new NullProgressMonitor()));
		} finally {
			// The previous provider is put back because a user ID's monitor is reused by later
			// calls; the migration test's assertSame shows that getMonitorForUser hands out the
			// same instance.
			monitor.setClientUserProvider(previous);
		}
	}

	@Test
	public void blueprintAddedByTheServerAppearsInTheMonitor() throws Exception {
		// This blueprint exists only on the server, so it can reach the monitor only through a
		// sync.
		ClientBlueprint serverOnly = new ClientBlueprint("i4-from-server", 403);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setGroupName("i4-fresh");
		serverOnly.addRequirement(ClientBlueprintRequirementScope.BASE, branding);
		MaynstallServer.putBlueprint(serverOnly);
		MaynstallServer.signIn(403);
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(403);
		Recorder recorder = new Recorder();
		monitor.addListener(recorder);
		try {
			syncOnce(monitor, recorder);
			assertTrue(recorder.added.contains("i4-from-server"));
			assertNotNull(find(monitor, "i4-from-server"));
			// The new group is named after the blueprint's branding and is reported exactly once.
			assertEquals(Collections.singletonList("i4-fresh"), recorder.groupsAdded);
			assertTrue(monitor.getBlueprintGroup("i4-fresh").hasBlueprints());
		} finally {
			monitor.stop();
		}
	}

	@Test
	public void groupsComeFromBrandingAndSharingSkipsSharedOnes() throws Exception {
		ClientBlueprintSharedWithGroup sharedWith7 = new ClientBlueprintSharedWithGroup();
		sharedWith7.setGroupID(7);
		seed("i4-g-shared", 404, "i4-team", sharedWith7);
		seed("i4-g-plain", 404, "i4-team", null);
		seed("i4-g-loose", 404, null, null);
		// There is no sign-in or sync here; groups are built from the brandings of the locally
		// stored blueprints.
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(404);
		Recorder recorder = new Recorder();
		monitor.addListener(recorder);

		LazyBlueprintGroup team = monitor.getBlueprintGroup("i4-team");
		// The blueprint without a group name forms no group, so exactly one group exists.
		assertEquals(1, monitor.getBlueprintGroups().size());
		assertEquals(Set.of("i4-g-shared", "i4-g-plain"),
				monitor.getBlueprints(team).stream().map(LazyBlueprint::getPrimaryID).collect(Collectors.toSet()));
		// removeGroup leaves a group that still holds blueprints and reports nothing for it;
		// groupsRemoved below holds only i4-empty.
		monitor.removeGroup(team);
		assertTrue("a non-empty group stays", monitor.getBlueprintGroups().contains(team));
		LazyBlueprintGroup empty = monitor.newBlueprintGroup("i4-empty");
		assertFalse(empty.hasBlueprints());
		monitor.removeGroup(empty);
		assertNull(monitor.getBlueprintGroup("i4-empty"));
		assertEquals(Collections.singletonList("i4-empty"), recorder.groupsRemoved);

		// Group 7 already has i4-g-shared through its SHARED requirement, so that blueprint is
		// left out; group 8 has nothing shared and gets all three.
		assertEquals(Set.of("i4-g-plain", "i4-g-loose"), ids(monitor.getBlueprintsForSharing(new ClientGroup(7))));
		assertEquals(3, monitor.getBlueprintsForSharing(new ClientGroup(8)).size());
	}

	/**
	 * Collects the touchpoint-data keys of one scope and skips other requirement kinds; it takes
	 * any IClientBlueprintMeta, so lazy and stored blueprints compare alike.
	 */
	static Set<String> keys(IClientBlueprintMeta meta, ClientBlueprintRequirementScope scope) {
		return meta.getRequirementsByScope(scope).stream().filter(r -> r instanceof ClientBlueprintTouchpointData)
				.map(r -> ((ClientBlueprintTouchpointData) r).getKey()).collect(Collectors.toSet());
	}

	@Test
	public void syncNowPushesRevertDropsLocalChangesCopyAndMigrateUser() throws Exception {
		ClientBlueprintRequirementScope personal = ClientBlueprintRequirementScope.PERSONAL;
		// The seeded blueprint carries shared data i4b.shared, which the copy is later expected to
		// keep.
		LazyBlueprint lazy = LazyBlueprint.goLazy(seed("i4b-bp", 410, null, data("i4b.shared")));
		Recorder listener = new Recorder();
		lazy.addListener(listener);

		// a flushed local change goes to the server on a forced sync
		lazy.addRequirement(personal, data("i4b.pushed"));
		// After flush the change is queued; the forced syncNow sends it, and PERSONAL moves from
		// revision 0 to 1.
		lazy.flush();
		assertTrue(lazy.hasQueuedChanges());
		lazy.syncNow(true);
		assertFalse(lazy.hasQueuedChanges());
		assertEquals(1, lazy.getServerRevisionForScope(personal));

		// revert: a local change is dropped for the server copy, and a structural change is told
		lazy.addRequirement(personal, data("i4b.dropped"));
		int before = listener.structural;
		// i4b.dropped was never flushed or synced, so revert discards it, while i4b.pushed stays
		// because the server copy now has it.
		lazy.revert();
		assertTrue(TestHost.waitUntil(() -> listener.structural > before));
		assertEquals(Set.of("i4b.pushed"), keys(lazy, personal));
		assertEquals(Set.of("i4b.pushed"), keys(ClientBlueprintServices.getLocalBlueprint("i4b-bp", null), personal));
		assertFalse(lazy.hasQueuedChanges());

		// a copy has the same requirements, is stored locally and reaches the server
		LazyBlueprint copy = lazy.copy("i4b-copy", new NullProgressMonitor());
		assertEquals("i4b-copy", copy.getPrimaryID());
		assertEquals(Set.of("i4b.shared"), keys(ClientBlueprintServices.getLocalBlueprint("i4b-copy", null),
				ClientBlueprintRequirementScope.SHARED));
		assertEquals(Set.of("i4b.pushed"), keys(copy, personal));
		// A non-forced sync on the copy leaves no queued changes and PERSONAL at revision 0.
		copy.syncNow(false);
		assertFalse(copy.hasQueuedChanges());
		assertEquals("taken from the server", 0, copy.getServerRevisionForScope(personal));

		// Migration moves the lazy blueprint, its stored copy and its monitor to user 411.
		lazy.migrateUser(411, "i4b-user");
		assertEquals(411, lazy.getUserID());
		assertEquals(411, ClientBlueprintServices.getLocalBlueprint("i4b-bp", null).getUserID());
		assertSame(LazyBlueprintsMonitor.getMonitorForUser(411), lazy.getMonitor());
	}
}
