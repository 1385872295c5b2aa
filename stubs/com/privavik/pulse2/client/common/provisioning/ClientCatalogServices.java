// Stand-in for the Pulse client platform: finds the catalog of a blueprint by its catalog UID.
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Registered catalogs stand for the ones the server offers; a catalog becomes local once it was fetched for a
 * blueprint.
 */
public class ClientCatalogServices {

	private static final Map<Integer, ClientCatalog> SERVER_CATALOGS = new HashMap<Integer, ClientCatalog>();
	private static final Map<Integer, ClientCatalog> LOCAL_CATALOGS = new HashMap<Integer, ClientCatalog>();

	/** Seeding: a catalog the server offers. */
	public static synchronized void registerCatalog(ClientCatalog catalog) {
		SERVER_CATALOGS.put(catalog.getUID(), catalog);
		LOCAL_CATALOGS.remove(catalog.getUID());
	}

	/** The blueprint's catalog, fetched from the server when not local yet; null when it has none. */
	public static synchronized ClientCatalog getCatalogForBlueprint(ClientBlueprint blueprint) throws CoreException {
		int uid = blueprint.getCatalogUID();
		ClientCatalog catalog = LOCAL_CATALOGS.get(uid);
		if (catalog == null && SERVER_CATALOGS.containsKey(uid)) {
			if (!PulseServices.getInstance().isOnline()) {
				throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning",
						"Catalog " + uid + " of " + blueprint.getPrimaryID() + " is not local and the server cannot be reached"));
			}
			catalog = SERVER_CATALOGS.get(uid);
			LOCAL_CATALOGS.put(uid, catalog);
		}
		return catalog;
	}

	/** The blueprint's catalog when it is local, else null. */
	public static synchronized ClientCatalog getCatalogForBlueprintIfLocal(ClientBlueprint blueprint) {
		return LOCAL_CATALOGS.get(blueprint.getCatalogUID());
	}

	/**
	 * As the real resolve step: marks each required/related software of the meta with its software in the
	 * blueprint's catalog; nothing when that catalog cannot be had.
	 */
	public static void resolveSoftware(ClientBlueprint blueprint, IClientBlueprintMeta meta) {
		ClientCatalog catalog;
		try {
			catalog = getCatalogForBlueprint(blueprint);
		} catch (CoreException e) {
			return;
		}
		if (catalog == null) {
			return;
		}
		for (ClientBlueprintRequirement requirement : meta.getMergedRequirements(false)) {
			if (requirement instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) requirement;
				software.markSoftwareInResolve(catalog.getSoftwareByID(software.getCatalogSoftwareID()));
			} else if (requirement instanceof ClientBlueprintRelatedSoftware) {
				ClientBlueprintRelatedSoftware software = (ClientBlueprintRelatedSoftware) requirement;
				software.markSoftwareInResolve(catalog.getSoftwareByID(software.getCatalogSoftwareID()));
			}
		}
	}
}
