// Stand-in for the Pulse client platform: a category of catalog software.
package com.privavik.pulse2.client.common.provisioning.catalog;

public class ClientCatalogCategory {

	private final String name;

	public ClientCatalogCategory(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
