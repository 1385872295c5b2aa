// Stand-in for the Pulse client platform: tells which candidate IUs plausibly update an installed IU.
package com.privavik.pulse2.client.common.p2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class IUUpdateValidator {
	private final Set<IInstallableUnit> installed;

	public IUUpdateValidator(IInstallableUnit[] installedIUs) {
		this.installed = new HashSet<IInstallableUnit>(Arrays.asList(installedIUs));
	}

	/**
	 * The newest candidate that updates {@code current}: same id and a higher version, or an update descriptor
	 * naming it; candidates already installed are not updates. Null when none is plausible.
	 */
	public IInstallableUnit filterPlausible(IInstallableUnit current, Set<IInstallableUnit> candidates) {
		IInstallableUnit best = null;
		for (IInstallableUnit candidate : candidates) {
			if (candidate == null || installed.contains(candidate)) {
				continue;
			}
			boolean newer = candidate.getId().equals(current.getId())
					&& candidate.getVersion().compareTo(current.getVersion()) > 0;
			boolean declared = candidate.getUpdateDescriptor() != null
					&& candidate.getUpdateDescriptor().isUpdateOf(current);
			if ((newer || declared) && (best == null || candidate.getVersion().compareTo(best.getVersion()) > 0)) {
				best = candidate;
			}
		}
		return best;
	}
}
