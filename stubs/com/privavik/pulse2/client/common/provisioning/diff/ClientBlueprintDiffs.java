// Stand-in for the Pulse client platform: the differences between two blueprints' merged requirements.
package com.privavik.pulse2.client.common.provisioning.diff;

import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ClientBlueprintDiffs {

	private final Set<ClientBlueprintDiffEntry> mergedRequirementDiffs;

	public ClientBlueprintDiffs(Set<ClientBlueprintDiffEntry> mergedRequirementDiffs) {
		this.mergedRequirementDiffs = mergedRequirementDiffs;
	}

	public boolean hasDifferences() {
		return !mergedRequirementDiffs.isEmpty();
	}

	public Set<ClientBlueprintDiffEntry> getMergedRequirementDiffs() {
		return Collections.unmodifiableSet(mergedRequirementDiffs);
	}

	/** The differences by requirement (its pretty string) and operation. */
	public SortedMap<String, ClientBlueprintDiffEntry.Operation> toMap() {
		SortedMap<String, ClientBlueprintDiffEntry.Operation> map = new TreeMap<String, ClientBlueprintDiffEntry.Operation>();
		for (ClientBlueprintDiffEntry entry : mergedRequirementDiffs) {
			map.put(entry.getRequirement().toPrettyString(), entry.getOperation());
		}
		return map;
	}
}
