/*
 * Exercises editing a lazy blueprint: adding, changing and removing requirements, refused edits,
 * persisting, reverting, taking up snapshots written elsewhere, and merged views over scopes. Each
 * test stores a blueprint under its own ID and user, wraps it with goLazy and attaches a Recorder,
 * whose event list is compared with an exact expected sequence. Edits happen in memory and flush
 * writes them: hasUnpersistedChanges tracks what flush has yet to write, while hasQueuedChanges is
 * still true after a flush. Calling lazy.blueprint() makes the wrapper reread storage.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class LazyBlueprintEditTest {
	static {
		TestHost.start();
	}

	/**
	 * Short names for the three scopes the tests use most.
	 */
	private static final ClientBlueprintRequirementScope BASE = ClientBlueprintRequirementScope.BASE;
	private static final ClientBlueprintRequirementScope SHARED = ClientBlueprintRequirementScope.SHARED;
	private static final ClientBlueprintRequirementScope PERSONAL = ClientBlueprintRequirementScope.PERSONAL;

	/** Records the events it hears. */
	static class Recorder extends LazyBlueprintsAdapter {
		/**
		 * A synchronized list, so waitUntil can read it while events are appended.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void lazyBlueprintRequirementAdded(LazyBlueprint bp, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			// Entries read like "added PERSONAL Properties": the verb, the scope, then the
			// requirement's pretty string.
			events.add("added " + scope + " " + requirement.toPrettyString());
		}

		@Override
		public void lazyBlueprintRequirementChanged(LazyBlueprint bp, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			events.add("changed " + scope + " " + requirement.toPrettyString());
		}

		@Override
		public void lazyBlueprintRequirementRemoved(LazyBlueprint bp, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			events.add("removed " + scope + " " + requirement.toPrettyString());
		}

		@Override
		public void lazyBlueprintStateChange(LazyBlueprint bp) {
			// State and structure events carry no detail beyond their marker.
			events.add("state");
		}

		@Override
		public void lazyBlueprintStructuralChange(LazyBlueprint bp) {
			events.add("structure");
		}
	}

	/**
	 * Touchpoint data with only a key; the tests expect two of these with the same key to be equal
	 * and to conflict within one scope.
	 */
	static ClientBlueprintTouchpointData data(String key) {
		ClientBlueprintTouchpointData data = new ClientBlueprintTouchpointData();
		data.setKey(key);
		return data;
	}

	static ClientBlueprintProperties properties(String key, String value) {
		ClientBlueprintProperties properties = new ClientBlueprintProperties();
		properties.setProperty(key, value);
		return properties;
	}

	/** A blueprint of the user stored locally, base scope unmodifiable, wrapped by goLazy. */
	static LazyBlueprintImpl stored(String id, int userID) throws Exception {
		ClientBlueprint blueprint = new ClientBlueprint(id, userID);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Base " + id);
		blueprint.addRequirement(BASE, branding);
		blueprint.addRequirement(BASE, data("base.key"));
		// BASE becomes unmodifiable, so the edits of refusedEditsLeaveTheBlueprintAsItWas on BASE
		// are refused.
		blueprint.addUnmodifiableScope(BASE);
		return (LazyBlueprintImpl) LazyBlueprint.goLazy(ClientBlueprintServices.addLocalBlueprint(blueprint));
	}

	@Test
	public void requirementChangedThroughItsFacadeIsFlushedToStorage() throws Exception {
		LazyBlueprintImpl lazy = stored("i3-job", 300);
		Recorder recorder = new Recorder();
		lazy.addListener(recorder);

		lazy.addRequirement(PERSONAL, properties("color", "red"));
		lazy.flush();
		assertFalse(lazy.hasUnpersistedChanges());
		// The element returned is a facade: setting a property on it edits the blueprint, and
		// hasUnpersistedChanges becomes true.
		ClientBlueprintProperties facade = (ClientBlueprintProperties) lazy.getRequirementsByScope(PERSONAL).first();
		facade.setProperty("color", "blue");
		assertTrue(lazy.hasUnpersistedChanges());

		lazy.flush();

		assertFalse(lazy.hasUnpersistedChanges());
		assertTrue(lazy.hasQueuedChanges());
		// Each edit emits its own added or changed event, and each flush a single state event.
		assertEquals(Arrays.asList("added PERSONAL Properties", "state", "changed PERSONAL Properties", "state"),
				recorder.events);
		ClientBlueprint onDisk = ClientBlueprintServices.getLocalBlueprint("i3-job", new NullProgressMonitor());
		ClientBlueprintProperties read = (ClientBlueprintProperties) onDisk.getRequirementsByScope(PERSONAL).first();
		assertEquals("blue", read.getProperty("color"));
		assertEquals("Base i3-job", onDisk.getBranding().getTitle());
		// The queued mark is stored with the blueprint, and the BASE title is untouched by the
		// personal edits.
		assertTrue(onDisk.hasQueuedChanges());
	}

	@Test
	public void refusedEditsLeaveTheBlueprintAsItWas() throws Exception {
		LazyBlueprintImpl lazy = stored("i3-errors", 301);
		Recorder recorder = new Recorder();
		lazy.addListener(recorder);
		ClientBlueprintRequirement baseFacade = lazy.getRequirementsByScope(BASE).first();
		// Each refused call below must throw; the assertions at the end check that none of them
		// changed the blueprint or emitted an event.
		try {
			lazy.addRequirement(BASE, data("x"));
			fail();
		} catch (UnmodifiableScopeException e) {
			assertEquals(BASE, e.getScope());
		}
		try {
			lazy.addRequirements(BASE, Arrays.<ClientBlueprintRequirement>asList(data("x")));
			fail();
		} catch (UnmodifiableScopeException expected) {
		}
		try {
			lazy.removeRequirements(Arrays.asList(baseFacade));
			fail();
		} catch (UnmodifiableScopeException expected) {
		}
		// A BASE facade refuses setters with IllegalStateException rather than
		// UnmodifiableScopeException.
		try {
			((ClientBlueprintBranding) baseFacade).setTitle("Changed");
			fail();
		} catch (IllegalStateException expected) {
		}
		// Touchpoint data without a key is rejected as invalid.
		ClientBlueprintTouchpointData incomplete = new ClientBlueprintTouchpointData();
		try {
			lazy.addRequirement(PERSONAL, incomplete);
			fail();
		} catch (InvalidRequirementException e) {
			assertEquals(incomplete, e.getRequirement());
		}
		// The first p is accepted, and a second equal one conflicts with it.
		lazy.addRequirement(PERSONAL, data("p"));
		try {
			lazy.addRequirement(PERSONAL, data("p"));
			fail();
		} catch (ConflictingRequirementsException e) {
			assertEquals(data("p"), e.getConflictingRequirement());
		}
		// q is new and p conflicts; the final PERSONAL list shows q was not added either.
		try {
			// validated as a whole before any is added
			lazy.addRequirements(PERSONAL, Arrays.<ClientBlueprintRequirement>asList(data("q"), data("p")));
			fail();
		} catch (ConflictingRequirementsException expected) {
		}

		assertEquals("Base i3-errors", lazy.getBranding().getTitle());
		// BASE still holds its branding and base.key, PERSONAL holds only p, and the only event is
		// p's add.
		assertEquals(2, lazy.getRequirementsByScope(BASE).size());
		assertEquals(Arrays.asList(data("p")), new ArrayList<>(lazy.getRequirementsByScope(PERSONAL)));
		assertEquals(Arrays.asList("added PERSONAL TouchpointData p"), recorder.events);
	}

	@Test
	public void removalsReachBothListenersAndStorage() throws Exception {
		LazyBlueprintImpl lazy = stored("i3-remove", 302);
		Recorder recorder = new Recorder();
		Recorder monitorRecorder = new Recorder();
		lazy.addListener(recorder);
		// The user's monitor is expected to hear the same events as the blueprint's own listener.
		LazyBlueprintsMonitor.getMonitorForUser(302).addListener(monitorRecorder);
		lazy.addRequirements(PERSONAL, Arrays.<ClientBlueprintRequirement>asList(data("a"), data("b"), data("c")));
		lazy.flush();

		// Removal by an equal requirement rather than the same object: true the first time, false
		// once it is gone.
		assertTrue(lazy.removeRequirement(PERSONAL, data("a")));
		assertFalse(lazy.removeRequirement(PERSONAL, data("a")));
		// Removes b and c, the two requirements that remain.
		lazy.removeRequirements(new ArrayList<>(lazy.getRequirementsByScope(PERSONAL)));
		lazy.flush();

		// One add or remove event per requirement, each batch followed by its flush's state event;
		// the failed second removal of a emits nothing.
		List<String> expected = Arrays.asList("added PERSONAL TouchpointData a", "added PERSONAL TouchpointData b",
				"added PERSONAL TouchpointData c", "state", "removed PERSONAL TouchpointData a",
				"removed PERSONAL TouchpointData b", "removed PERSONAL TouchpointData c", "state");
		assertEquals(expected, recorder.events);
		assertEquals(expected, monitorRecorder.events);
		assertTrue(ClientBlueprintServices.getLocalBlueprint("i3-remove", null).getRequirementsByScope(PERSONAL)
				.isEmpty());
	}

	@Test
	public void unpersistedChangesRevertAndOnDiskChangesAreTakenUp() throws Exception {
		ClientBlueprint seeded = new ClientBlueprint("i3-disk", 303);
		// Revision 7 is saved both as the latest and as the installed snapshot, so the two agree
		// at the start.
		seeded.setRevision(7);
		seeded.addRequirement(BASE, new ClientBlueprintBranding());
		ClientBlueprintServices.addLocalBlueprint(seeded);
		ClientBlueprintStorage.saveInstalledSnapshot(seeded);
		LazyBlueprintImpl lazy = (LazyBlueprintImpl) LazyBlueprint
				.goLazy(ClientBlueprintServices.getLocalBlueprint("i3-disk", null));
		Recorder recorder = new Recorder();
		lazy.addListener(recorder);
		assertEquals(7, lazy.getRevision());

		lazy.addRequirement(PERSONAL, data("temp"));
		// the installed snapshot differs now: the next revision, persisted as such
		assertEquals(8, lazy.getRevision());
		// The omni version takes the revision, zero-padded, as its qualifier: revision 8 gives
		// 0000000008.
		assertEquals("2.0.0.0000000008", lazy.getOmniVersion().toString());
		assertTrue(lazy.hasUnpersistedChanges() && lazy.hasQueuedChanges());
		// Reverting drops the unpersisted edit, clears both flags and restores revision 7, and is
		// announced as a structural change.
		lazy.revertToOnDisk();
		assertTrue(lazy.getRequirementsByScope(PERSONAL).isEmpty());
		assertFalse(lazy.hasUnpersistedChanges() || lazy.hasQueuedChanges());
		assertEquals(7, lazy.getRevision());
		assertTrue(TestHost.waitUntil(() -> recorder.events.contains("structure")));

		// another process writes the blueprint
		recorder.events.clear();
		ClientBlueprint other = ClientBlueprintServices.getLocalBlueprint("i3-disk", null);
		other.addRequirement(PERSONAL, data("other"));
		ClientBlueprintStorage.saveLatestSnapshot(other);
		// Calling blueprint() makes the wrapper load the newer latest snapshot; the loaded content
		// is not counted as unpersisted.
		lazy.blueprint();
		assertEquals(Arrays.asList(data("other")), new ArrayList<>(lazy.getRequirementsByScope(PERSONAL)));
		assertFalse(lazy.hasUnpersistedChanges());
		assertTrue(TestHost.waitUntil(() -> recorder.events.contains("structure")));
	}

	@Test
	public void failedSaveEndsItsTransaction() throws Exception {
		LazyBlueprintImpl lazy = stored("i3-ioerror", 305);
		// a folder where the snapshot's temporary file goes: saving the snapshot fails
		File temp = new File(System.getProperty("pulse.stubs.dir"), "blueprints/i3-ioerror.latest.xml.tmp");
		// mkdir answers false if the path already exists, so a leftover from an earlier run fails
		// here.
		assertTrue(temp.mkdir());
		lazy.addRequirement(PERSONAL, data("unsaved"));
		lazy.flush();
		// The IOException is kept on the blueprint rather than thrown from flush.
		assertTrue(lazy.getPersistError() instanceof IOException);
		// Removed so the save by the other writer below can succeed.
		assertTrue(temp.delete());

		// another process writes the blueprint: taken up, as no transaction is under way
		ClientBlueprint other = ClientBlueprintServices.getLocalBlueprint("i3-ioerror", null);
		other.addRequirement(PERSONAL, data("other"));
		ClientBlueprintStorage.saveLatestSnapshot(other);
		lazy.blueprint();
		assertEquals(Arrays.asList(data("other")), new ArrayList<>(lazy.getRequirementsByScope(PERSONAL)));
	}

	@Test
	public void mergedViewSharingAndPersonalTitle() throws Exception {
		// The customizer adds data("custom") only for i3-facts; other blueprints pass through it
		// unchanged.
		P2Provider.addCustomizer(context -> {
			if ("i3-facts".equals(context.getBlueprintMeta().getPrimaryID())) {
				context.addRequirement(data("custom"));
			}
		});
		ClientBlueprint seeded = new ClientBlueprint("i3-facts", 304);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Base");
		branding.setGroupName("Group");
		seeded.addRequirement(BASE, branding);
		ClientBlueprintProperties base = properties("lineup.based", "true");
		base.setProperty("com.privavik.pulse.common.blueprint.public.version", "1.2");
		base.setProperty("k", "base");
		seeded.addRequirement(BASE, base);
		// DYNAMIC also sets k, and the merged Properties answers the DYNAMIC value over the BASE
		// one.
		seeded.addRequirement(ClientBlueprintRequirementScope.DYNAMIC, properties("k", "dynamic"));
		seeded.addRequirement(SHARED, member(1));
		// From catalog-cat7 the blueprint's catalog ID becomes cat7, as asserted below.
		seeded.addRepresentedID("catalog-cat7");
		LazyBlueprint lazy = LazyBlueprint.goLazy(ClientBlueprintServices.addLocalBlueprint(seeded));

		assertEquals("dynamic", lazy.getMergedRequirement(ClientBlueprintProperties.class).getProperty("k"));
		assertTrue(lazy.getMergedRequirements().contains(data("custom")));
		assertTrue(lazy.isLineupBased());
		assertEquals("cat7", lazy.getCatalogID());
		// The public version property 1.2 is shown as "version 1.2".
		assertEquals("version 1.2", lazy.getOneMetaPublicVersion());

		lazy.setPersonalTitle("Mine");
		// The second personal title replaces the first rather than adding a branding, and the
		// group name still comes from BASE.
		lazy.setPersonalTitle("Mine again");
		assertEquals(1, lazy.getRequirementsByScope(PERSONAL).size());
		assertEquals("Mine again", lazy.getBranding().getTitle());
		assertEquals("Group", lazy.getBranding().getGroupName());

		// one member: not shared, unless the user keeps it as a team of one
		assertFalse(lazy.isShared() || lazy.isSharedScopeExposed());
		// With the team-of-one property set for this user and ID, the shared scope is exposed with
		// one member; a second member makes the blueprint shared.
		ClientUserPropertiesServices.getPropertiesForUser(304, false)
				.setProperty(LazyBlueprint.TEAM_OF_ONE_PREFIX + "i3-facts", "true");
		assertTrue(lazy.isSharedScopeExposed());
		lazy.addRequirement(SHARED, member(2));
		assertTrue(lazy.isShared());
		lazy.flush();
		// The flush stores the personal title, which the stored blueprint then reports as its
		// title.
		assertEquals("Mine again", ClientBlueprintServices.getLocalBlueprint("i3-facts", null).getBranding().getTitle());
	}

	static ClientBlueprintSharedWithMember member(int id) {
		ClientBlueprintSharedWithMember member = new ClientBlueprintSharedWithMember();
		member.setMemberID(id);
		return member;
	}
}
