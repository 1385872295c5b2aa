// Stand-in for the Pulse client platform: p2 query for the IUs that satisfy any of the given requirements (any namespace).
package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;

@SuppressWarnings("deprecation")
public class AnyRequirementQuery extends MatchQuery<IInstallableUnit> {
	private final Collection<IRequirement> requirements;

	public AnyRequirementQuery(Collection<IRequirement> requirements) {
		this.requirements = new ArrayList<IRequirement>(requirements);
	}

	@Override
	public boolean isMatch(IInstallableUnit candidate) {
		for (IRequirement requirement : requirements) {
			if (requirement.isMatch(candidate)) {
				return true;
			}
		}
		return false;
	}
}
