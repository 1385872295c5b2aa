/*
 * Filters a LazyBlueprint's merged requirements into sorted sets by kind: required software that
 * other required software implies, and related software. Each call reads getMergedRequirements
 * again and fills a new TreeSet, so results follow the requirements' natural order.
 */
package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Picks kinds of requirements out of a blueprint's merged requirements.
 */
public class LazyBlueprintRequirementsService {

	/**
	 * @return the required software of the blueprint that another of its
	 *         required software implies
	 */
	public static SortedSet<ClientBlueprintRequirement> getImpliedSoftwareRequirements(
			LazyBlueprint blueprint) {
		// Two passes over the same set: first collect every implied ID, then keep required
		// software whose own ID is among them. For example, if A implies B and both are required,
		// the result is {B}; A appears only if some requirement implies it.
		SortedSet<ClientBlueprintRequirement> merged = blueprint.getMergedRequirements();
		Set<String> impliedIDs = new HashSet<String>();
		for (ClientBlueprintRequirement requirement : merged) {
			if (requirement instanceof LazyBlueprintRequiredSoftware
					&& ((LazyBlueprintRequiredSoftware) requirement).hasImpliedSoftware()) {
				for (ImpliedSoftware implied : ((LazyBlueprintRequiredSoftware) requirement)
						.getImpliedSoftware()) {
					impliedIDs.add(implied.getId());
				}
			}
		}
		// A TreeSet compares with compareTo, so requirements that compare equal end up as one
		// entry.
		SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : merged) {
			if (requirement instanceof LazyBlueprintRequiredSoftware
					&& impliedIDs.contains(((LazyBlueprintRequiredSoftware) requirement)
							.getSoftwareID())) {
				result.add(requirement);
			}
		}
		return result;
	}

	/**
	 * @return the related-software requirements of the blueprint
	 */
	public static SortedSet<ClientBlueprintRequirement> getRelatedSoftwareRequirements(
			LazyBlueprint blueprint) {
		// Keeps every merged requirement that is a ClientBlueprintRelatedSoftware, in sorted
		// order; an empty set if there is none.
		SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements()) {
			if (requirement instanceof ClientBlueprintRelatedSoftware) {
				result.add(requirement);
			}
		}
		return result;
	}
}
