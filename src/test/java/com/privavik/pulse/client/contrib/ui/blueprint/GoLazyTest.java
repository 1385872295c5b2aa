/*
 * Builds a blueprint with a base branding, base touchpoint data and a personal branding, wraps it
 * with LazyBlueprint.goLazy and checks how the lazy view resolves them: the personal title wins,
 * the merged set keeps the base data, and a scope's requirements come back as ILazyRequirement
 * instances.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.internal.ILazyRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import java.util.SortedSet;

import org.junit.Test;

public class GoLazyTest {
	static {
		// Runs once when the class is initialised, so the host is up before the first test builds
		// blueprints.
		TestHost.start();
	}

	/**
	 * Also used by PendingChangesTest to give its blueprints a base branding.
	 */
	static ClientBlueprintBranding branding(String title) {
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle(title);
		return branding;
	}

	@Test
	public void personalBrandingWinsAndScopesMerge() {
		ClientBlueprint blueprint = new ClientBlueprint("golazy", 1);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, branding("Base title"));
		ClientBlueprintTouchpointData data = new ClientBlueprintTouchpointData();
		data.setKey("base.key");
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, data);
		blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, branding("My title"));

		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);

		assertEquals("My title", lazy.getBranding().getTitle());
		SortedSet<ClientBlueprintRequirement> merged = lazy.getMergedRequirements();
		// Three requirements went in but the merge yields two; since the base touchpoint data is
		// asserted to be one of them, the two brandings end up as a single entry.
		assertEquals(2, merged.size());
		assertTrue(merged.stream().anyMatch(r -> r instanceof ClientBlueprintTouchpointData
				&& "base.key".equals(((ClientBlueprintTouchpointData) r).getKey())));
		// the requirements of a scope are the cglib facades of LazyRequirementService
		assertTrue(lazy.getRequirementsByScope(ClientBlueprintRequirementScope.BASE).first() instanceof ILazyRequirement);
	}
}
