// Stand-in for the Pulse client platform: a software that another catalog software implies (by software id).
package com.privavik.pulse2.model;

public class ImpliedSoftware {

	private final String id;

	public ImpliedSoftware(String id) {
		this.id = id;
	}

	/** The software id (ClientCatalogSoftware.getSoftwareID) of the implied software. */
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImpliedSoftware && id.equals(((ImpliedSoftware) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
