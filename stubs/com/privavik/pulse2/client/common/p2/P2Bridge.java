// Stand-in for the Pulse client platform: blueprint requirements as p2 requirements and update sites.
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;

public class P2Bridge {

	/** The update sites of the required/related software (from the catalog) and of the required capabilities. */
	public static URI[] getMetadataRepositories(Collection<? extends ClientBlueprintRequirement> requirements,
			ClientCatalog catalog) {
		Set<URI> uris = new LinkedHashSet<URI>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredCapability) {
				URI uri = ((ClientBlueprintRequiredCapability) requirement).getUpdateSiteURI();
				if (uri != null) {
					uris.add(uri);
				}
				continue;
			}
			ClientCatalogSoftware software = getSoftware(requirement, catalog);
			if (software != null) {
				addAll(uris, software.getUpdateSiteURIs());
				addAll(uris, software.getSoftwareUpdateSiteURIs());
			}
		}
		return uris.toArray(new URI[uris.size()]);
	}

	/**
	 * Adds the p2 requirements of one blueprint requirement: a required software's capabilities (with the optional
	 * ones that related-software requirements of {@code meta} include), a related software's capability, a
	 * required capability.
	 */
	public static void getRequiredCapabilities(ClientBlueprintRequirement requirement, IClientBlueprintMeta meta,
			Set<IRequirement> result, ClientCatalog catalog) {
		if (requirement instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
			VersionRange range = capability.getOmniRange() != null ? capability.getOmniRange() : VersionRange.emptyRange;
			result.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(), range,
					blankToNull(capability.getFilter()), capability.isOptional(), capability.isMultiple(),
					capability.isGreedy()));
		} else if (requirement instanceof ClientBlueprintRelatedSoftware) {
			ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) requirement;
			result.add(MetadataFactory.createRequirement(related.getNamespace(), related.getName(),
					VersionRange.emptyRange, null, false, false, true));
		} else if (requirement instanceof ClientBlueprintRequiredSoftware) {
			ClientCatalogSoftware software = getSoftware(requirement, catalog);
			if (software == null) {
				return;
			}
			for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
				result.add(toRequirement(capability, capability.isOptional()));
			}
			if (meta == null) {
				return;
			}
			for (ClientBlueprintRequirement other : meta.getMergedRequirements(false)) {
				if (!(other instanceof ClientBlueprintRelatedSoftware)
						|| ((ClientBlueprintRelatedSoftware) other).getCatalogSoftwareID() != software.getID()) {
					continue;
				}
				ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) other;
				for (ClientCatalogSoftwareRequiredCapability optional : software.getOptionalCapabilities()) {
					if (optional.getNamespace().equals(related.getNamespace()) && optional.getName().equals(related.getName())) {
						result.add(toRequirement(optional, false));
					}
				}
			}
		}
	}

	private static IRequirement toRequirement(ClientCatalogSoftwareRequiredCapability capability, boolean optional) {
		return MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
				VersionRange.emptyRange, blankToNull(capability.getFilter()), optional, capability.isMultiple(), true);
	}

	private static ClientCatalogSoftware getSoftware(ClientBlueprintRequirement requirement, ClientCatalog catalog) {
		ClientCatalogSoftware software = null;
		int id;
		if (requirement instanceof ClientBlueprintRequiredSoftware) {
			software = ((ClientBlueprintRequiredSoftware) requirement).retrieveSoftwareFromResolve();
			id = ((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID();
		} else if (requirement instanceof ClientBlueprintRelatedSoftware) {
			software = ((ClientBlueprintRelatedSoftware) requirement).retrieveSoftwareFromResolve();
			id = ((ClientBlueprintRelatedSoftware) requirement).getCatalogSoftwareID();
		} else {
			return null;
		}
		if (software == null && catalog != null) {
			software = catalog.getSoftwareByID(id);
		}
		return software;
	}

	private static void addAll(Set<URI> uris, Collection<URI> more) {
		if (more != null) {
			for (URI uri : more) {
				if (uri != null) {
					uris.add(uri);
				}
			}
		}
	}

	private static String blankToNull(String filter) {
		return filter == null || filter.trim().length() == 0 ? null : filter;
	}
}
