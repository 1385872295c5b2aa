/*
 * Tests how the contributions in TestHost's registry are read and combined.
 * heaviestContributionWins checks that, of two tabs at one position or two topics with one ID,
 * only the one with the larger weight is kept, and which pending-changes groups and titles follow
 * from the topics. sharingLabelCountsApplicableRequirements traces how a topic counts its
 * applicable requirements per scope.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.Assert.assertEquals;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.TestTopic;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExtensionPointsTest {
	static {
		TestHost.start();
	}

	/** The items the topic applied last. */
	static Collection<?> lastApplied(String topicID) throws Exception {
		// At least one apply must have happened on the topic, since the last entry of the list is
		// read.
		List<? extends Collection<?>> applied = ((TestTopic) CollaborationTopicContributorService.getCollaborationTopicContributor(topicID)).applied;
		return applied.get(applied.size() - 1);
	}

	@Test
	public void heaviestContributionWins() throws Exception {
		// light and heavy share position 1 and heavy weighs 2, so heavy stays; first, at position
		// 0, comes before it.
		List<String> tabs = ClientBlueprintTabsService.getTabsForScope().stream().map(AbstractClientBlueprintTab::getName)
				.collect(Collectors.toList());
		assertEquals(Arrays.asList("first", "heavy"), tabs);

		// Four topic entries, two of them with the ID test.topic, leave three topics; weight "5"
		// shows that the heavier one was kept.
		assertEquals(3, CollaborationTopicContributorService.getCollaborationTopics().size());
		assertEquals("5", ((TestTopic) CollaborationTopicContributorService.getCollaborationTopicContributor("test.topic")).weight);
		// Only test.managed is marked isManaged="true".
		assertEquals(Arrays.asList("test.managed"), CollaborationTopicContributorService.getManagedContributors().stream()
				.map(ICollaborationTopicContributor::getId).collect(Collectors.toList()));
		assertEquals(3, CollaborationTopicContributorService.getPendingChangesTopicContributors().size());

		// a group per unmanaged topic, plus managed changes and software updates
		assertEquals(new HashSet<String>(Arrays.asList("test.topic", "test.failing", PendingChanges.MANAGED_CHANGES_ID,
				"software.updates")), PendingChanges.getAllGroupIds());
		assertEquals("Managed Changes", PendingChanges.getGroupTitle(PendingChanges.MANAGED_CHANGES_ID));
		assertEquals("Managed Changes", PendingChanges.getGroupTitle("test.managed"));
		assertEquals("Software Updates", PendingChanges.getGroupTitle("software.updates"));
		assertEquals("Topic test.topic", PendingChanges.getGroupTitle("test.topic"));
		// An unknown ID falls back to the ID itself as its title.
		assertEquals("i5.none", PendingChanges.getGroupTitle("i5.none"));
	}

	@Test
	public void sharingLabelCountsApplicableRequirements() throws Exception {
		ClientBlueprint blueprint = new ClientBlueprint("i5-label", 503);
		blueprint.addRequirement(ClientBlueprintRequirementScope.SHARED, PendingChangesTest.data("i5.s1"));
		blueprint.addRequirement(ClientBlueprintRequirementScope.SHARED, PendingChangesTest.data("i5.s2"));
		blueprint.addRequirement(ClientBlueprintRequirementScope.SHARED, GoLazyTest.branding("not applicable"));
		blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, PendingChangesTest.data("i5.p1"));
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);
		AbstractCollaborationTopicContributor topic = (AbstractCollaborationTopicContributor) CollaborationTopicContributorService
				.getCollaborationTopicContributor("test.topic");

		// SHARED has two touchpoint data and one branding that is not applicable, giving 2;
		// PERSONAL has one, giving "2 shared/1 personal".
		assertEquals("2 shared/1 personal", topic.getSharingLabel(lazy));
		// SHARED plus PERSONAL gives 2 + 1 = 3, and BASE holds nothing, giving 0.
		assertEquals(3, topic.getApplicableCount(lazy,
				Arrays.asList(ClientBlueprintRequirementScope.SHARED, ClientBlueprintRequirementScope.PERSONAL)));
		assertEquals(0, topic.getApplicableCount(lazy, Arrays.asList(ClientBlueprintRequirementScope.BASE)));
		// A blueprint with no applicable requirements gets an empty label.
		assertEquals("", topic.getSharingLabel(LazyBlueprint.goLazy(new ClientBlueprint("i5-empty", 503))));
	}
}
