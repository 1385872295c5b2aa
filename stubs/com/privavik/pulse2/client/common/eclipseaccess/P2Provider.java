// Stand-in for the Pulse client platform: access to the client's p2 services (in memory).
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class P2Provider {
	private static final ProfileRegistry PROFILE_REGISTRY = new ProfileRegistry();
	private static final MetadataRepositoryManager REPOSITORY_MANAGER = new MetadataRepositoryManager();
	private static final CustomizerService CUSTOMIZERS = new CustomizerService();

	/** The service of the given type (IProfileRegistry, IMetadataRepositoryManager, IPulseProvisioningCustomizerService), else null. */
	public static Object service(Class<?> type) {
		if (type == IProfileRegistry.class) {
			return PROFILE_REGISTRY;
		}
		if (type == IMetadataRepositoryManager.class) {
			return REPOSITORY_MANAGER;
		}
		if (type == IPulseProvisioningCustomizerService.class) {
			return CUSTOMIZERS;
		}
		return null;
	}

	/** Seeding: a customizer that the customizer service hands out from now on. */
	public static void addCustomizer(IPulseProvisioningCustomizer customizer) {
		CUSTOMIZERS.customizers.add(customizer);
	}

	/** The IUs that satisfy any of the requirements. */
	public static IQuery<IInstallableUnit> createIUsForRequirementsQuery(Collection<IRequirement> requirements) {
		return new AnyRequirementQuery(requirements);
	}

	static class CustomizerService implements IPulseProvisioningCustomizerService {
		final List<IPulseProvisioningCustomizer> customizers = new CopyOnWriteArrayList<IPulseProvisioningCustomizer>();

		public List<IPulseProvisioningCustomizer> getCustomizers() {
			return customizers;
		}
	}
}
