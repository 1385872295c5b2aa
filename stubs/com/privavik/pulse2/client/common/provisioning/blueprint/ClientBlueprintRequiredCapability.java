// Stand-in for the Pulse client platform: a blueprint requirement naming a p2 capability (an IU by namespace and name).
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/** Identity: the namespace and the name. */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	private String namespace;

	private String name;

	private VersionRange omniRange;

	private String filter;

	private ClientBlueprintRequiredCapabilityFlag flag;

	private boolean greedy = true;

	private boolean multiple;

	private boolean optional;

	private URI updateSiteURI;

	public ClientBlueprintRequiredCapability() {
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

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	/** The OSGi form of the omni range. */
	@Deprecated
	public org.eclipse.osgi.service.resolver.VersionRange getRange() {
		return omniRange != null ? new org.eclipse.osgi.service.resolver.VersionRange(omniRange.toString()) : null;
	}

	@Deprecated
	public void setRange(org.eclipse.osgi.service.resolver.VersionRange range) {
		this.omniRange = range != null ? VersionRange.create(range.toString()) : null;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public ClientBlueprintRequiredCapabilityFlag getFlag() {
		return flag;
	}

	public void setFlag(ClientBlueprintRequiredCapabilityFlag flag) {
		this.flag = flag;
	}

	public boolean isGreedy() {
		return greedy;
	}

	public void setGreedy(boolean greedy) {
		this.greedy = greedy;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	/** The string form of the update site URI. */
	@Deprecated
	public String getUpdateSite() {
		return updateSiteURI != null ? updateSiteURI.toString() : null;
	}

	@Deprecated
	public void setUpdateSite(String updateSite) {
		this.updateSiteURI = updateSite != null ? URI.create(updateSite) : null;
	}

	@Override
	protected String findProblem() {
		if (getNamespace() == null || getNamespace().isEmpty()) {
			return "no namespace";
		}
		if (getName() == null || getName().isEmpty()) {
			return "no name";
		}
		return null;
	}

	@Override
	protected RequirementInstallState installStateIn(IProfile profile) {
		return installStateOf(profile, getNamespace(), getName(), getOmniRange());
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "namespace", namespace);
		setAttribute(element, "name", name);
		setAttribute(element, "omniRange", omniRange);
		setAttribute(element, "filter", filter);
		setAttribute(element, "flag", flag);
		setAttribute(element, "greedy", greedy);
		setAttribute(element, "multiple", multiple);
		setAttribute(element, "optional", optional);
		setAttribute(element, "updateSiteURI", updateSiteURI);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		namespace = attribute(element, "namespace");
		name = attribute(element, "name");
		String range = attribute(element, "omniRange");
		omniRange = range != null ? VersionRange.create(range) : null;
		filter = attribute(element, "filter");
		String flagName = attribute(element, "flag");
		flag = flagName != null ? ClientBlueprintRequiredCapabilityFlag.valueOf(flagName) : null;
		greedy = !"false".equals(attribute(element, "greedy"));
		multiple = "true".equals(attribute(element, "multiple"));
		optional = "true".equals(attribute(element, "optional"));
		String uri = attribute(element, "updateSiteURI");
		updateSiteURI = uri != null ? URI.create(uri) : null;
	}
}
