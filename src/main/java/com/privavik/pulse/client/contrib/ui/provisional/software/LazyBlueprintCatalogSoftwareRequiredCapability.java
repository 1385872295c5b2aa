/*
 * Wraps an existing catalog required capability and forwards every shown query, equality check,
 * hash, text and XML output to that wrapped object, while also carrying two values of its own. The
 * extra data string and the blueprint requirement live only on the wrapper. They start as null,
 * are filled in through their setters after construction, and never reach the delegate or its XML
 * output.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

public class LazyBlueprintCatalogSoftwareRequiredCapability extends ClientCatalogSoftwareRequiredCapability {

	/**
	 * Receives every forwarded call, so a null delegate makes each of those calls throw
	 * NullPointerException.
	 */
	private ClientCatalogSoftwareRequiredCapability delegate;
	private String extraData;
	private ClientBlueprintRequirement requirement;

	public LazyBlueprintCatalogSoftwareRequiredCapability(ClientCatalogSoftwareRequiredCapability delegate) {
		this.delegate = delegate;
	}


	public String getExtraData() {
		return extraData;
	}


	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}
	public void setRequirement(ClientBlueprintRequirement requirement) {
		this.requirement = requirement;
	}

	/**
	 * Equality and hashing both come from the delegate, so the wrapper hashes like the object it
	 * wraps.
	 */
	public boolean equals(Object obj) {
		return delegate.equals(obj);
	}

	public String getFilter() {
		return delegate.getFilter();
	}

	public String getName() {
		return delegate.getName();
	}

	public String getNamespace() {
		return delegate.getNamespace();
	}

	public VersionRange getOmniRange() {
		return delegate.getOmniRange();
	}

	@Deprecated
	public org.eclipse.osgi.service.resolver.VersionRange getRange() {
		return delegate.getRange();
	}

	public int hashCode() {
		return delegate.hashCode();
	}

	public boolean isGreedy() {
		return delegate.isGreedy();
	}

	public boolean isMultiple() {
		return delegate.isMultiple();
	}

	public boolean isOptional() {
		return delegate.isOptional();
	}

	public String toString() {
		return delegate.toString();
	}

	public void toXML(Element req) {
		delegate.toXML(req);
	}

	
	
}
