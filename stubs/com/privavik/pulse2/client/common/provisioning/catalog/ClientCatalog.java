// Stand-in for the Pulse client platform: a software catalog (the software a blueprint may require).
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Map;
import java.util.TreeMap;

public class ClientCatalog {

	private final int uid;

	private final Map<Integer, ClientCatalogSoftware> softwareByID = new TreeMap<Integer, ClientCatalogSoftware>();

	public ClientCatalog(int uid) {
		this.uid = uid;
	}

	public int getUID() {
		return uid;
	}

	/** Seeding: adds (or replaces) a software, found by its id. */
	public void addSoftware(ClientCatalogSoftware software) {
		softwareByID.put(software.getID(), software);
	}

	/** @return the software with that catalog id, or null */
	public ClientCatalogSoftware getSoftwareByID(int id) {
		return softwareByID.get(id);
	}
}
