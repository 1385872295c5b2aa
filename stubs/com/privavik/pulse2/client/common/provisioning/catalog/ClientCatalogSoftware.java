// Stand-in for the Pulse client platform: a software of the catalog.
package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Holds what it is given: scalars through setters, collections by adding to the sets and maps the getters
 * answer. Equal by catalog id.
 */
public class ClientCatalogSoftware {

	private int id;

	private String softwareID;

	private String title;

	private String description;

	private String audience;

	private String license;

	private String provider;

	private int epicID;

	private byte[] image;

	private boolean publicSoftware;

	private String updateGroup;

	private final Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();

	private final Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();

	private final Set<ImpliedSoftware> impliedSoftware = new LinkedHashSet<ImpliedSoftware>();

	private final Set<ClientCatalogCategory> categories = new LinkedHashSet<ClientCatalogCategory>();

	private final Set<String> folderIDs = new LinkedHashSet<String>();

	private final Set<URI> updateSiteURIs = new LinkedHashSet<URI>();

	private final Set<URI> softwareUpdateSiteURIs = new LinkedHashSet<URI>();

	private final Map<String, String> properties = new TreeMap<String, String>();

	protected ClientCatalogSoftware() {
	}

	public ClientCatalogSoftware(int id, String softwareID, String title) {
		this.id = id;
		this.softwareID = softwareID;
		this.title = title;
	}

	public int getID() {
		return id;
	}

	public String getSoftwareID() {
		return softwareID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getEpicID() {
		return epicID;
	}

	public void setEpicID(int epicID) {
		this.epicID = epicID;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public boolean isPublic() {
		return publicSoftware;
	}

	public void setPublic(boolean publicSoftware) {
		this.publicSoftware = publicSoftware;
	}

	/** The update group this software's updates are offered in, or null. */
	public String getUpdateGroup() {
		return updateGroup;
	}

	public void setUpdateGroup(String updateGroup) {
		this.updateGroup = updateGroup;
	}

	/** The capabilities (IUs) that make up the software. */
	public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/** The capabilities a blueprint may include with the software (related software). */
	public Set<ClientCatalogSoftwareRequiredCapability> getOptionalCapabilities() {
		return optionalCapabilities;
	}

	public ClientCatalogSoftwareRequiredCapability getOptionalCapability(String namespace, String name) {
		for (ClientCatalogSoftwareRequiredCapability capability : optionalCapabilities) {
			if (capability.getNamespace().equals(namespace) && capability.getName().equals(name)) {
				return capability;
			}
		}
		return null;
	}

	public boolean hasOptionalSoftware() {
		return !optionalCapabilities.isEmpty();
	}

	public Set<ImpliedSoftware> getImpliedSoftware() {
		return impliedSoftware;
	}

	public boolean hasImpliedSoftware() {
		return !impliedSoftware.isEmpty();
	}

	public Set<ClientCatalogCategory> getCategories() {
		return categories;
	}

	public Set<String> getFolderIDs() {
		return folderIDs;
	}

	/** The update sites of the software's IUs. */
	public Set<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	/** The update sites of the software's own updates. */
	public Set<URI> getSoftwareUpdateSiteURIs() {
		return softwareUpdateSiteURIs;
	}

	/** The update sites as strings. */
	@Deprecated
	public Set<String> getUpdateSites() {
		Set<String> sites = new LinkedHashSet<String>();
		for (URI uri : updateSiteURIs) {
			sites.add(uri.toString());
		}
		return sites;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void toXML(Element element) {
		element.setAttribute("id", Integer.toString(id));
		if (softwareID != null) {
			element.setAttribute("softwareID", softwareID);
		}
		if (title != null) {
			element.setAttribute("title", title);
		}
		for (ClientCatalogSoftwareRequiredCapability capability : requiredCapabilities) {
			Element child = element.getOwnerDocument().createElement("requiredCapability");
			child.setAttribute("namespace", capability.getNamespace());
			child.setAttribute("name", capability.getName());
			element.appendChild(child);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClientCatalogSoftware && ((ClientCatalogSoftware) obj).getID() == getID();
	}

	@Override
	public int hashCode() {
		return getID();
	}

	@Override
	public String toString() {
		return title != null ? title : softwareID;
	}
}
