// Stand-in for the Pulse client platform: a capability (p2 namespace and name) a catalog software requires or offers.
package com.privavik.pulse2.client.common.provisioning.catalog;

public class ClientCatalogSoftwareRequiredCapability {

	private final String namespace;

	private final String name;

	private String filter;

	private boolean optional;

	private boolean multiple;

	public ClientCatalogSoftwareRequiredCapability(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	/** An LDAP filter over osgi.os/osgi.ws/osgi.arch, or null. */
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	@Override
	public String toString() {
		return namespace + "/" + name;
	}
}
