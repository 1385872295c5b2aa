// Stand-in for the Pulse client platform: a blueprint requirement including an optional capability of a catalog software.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.equinox.p2.engine.IProfile;
import org.w3c.dom.Element;

/** Identity: the catalog software id, the capability's namespace and name. */
public class ClientBlueprintRelatedSoftware extends ClientBlueprintRequirement {

	private int catalogSoftwareID;

	private String namespace;

	private String name;

	private ClientCatalogSoftware resolvedSoftware;

	public ClientBlueprintRelatedSoftware() {
	}

	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Remembers the catalog software this requirement resolved to. */
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolvedSoftware = software;
	}

	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolvedSoftware;
	}

	@Override
	protected String findProblem() {
		if (getCatalogSoftwareID() <= 0) {
			return "no catalog software id";
		}
		if (getName() == null || getName().isEmpty()) {
			return "no capability name";
		}
		return null;
	}

	@Override
	protected RequirementInstallState installStateIn(IProfile profile) {
		return installStateOf(profile, getNamespace(), getName(), null);
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "catalogSoftwareID", catalogSoftwareID);
		setAttribute(element, "namespace", namespace);
		setAttribute(element, "name", name);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		String id = attribute(element, "catalogSoftwareID");
		catalogSoftwareID = id != null ? Integer.parseInt(id) : 0;
		namespace = attribute(element, "namespace");
		name = attribute(element, "name");
	}
}
