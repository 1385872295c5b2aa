// Stand-in for the Pulse client platform: a client blueprint, its requirements by scope and its client/server state.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.common.util.BundleIdentifier;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A blueprint as the client stores it. Tests and the example make one with {@link #ClientBlueprint(String, int)}
 * and the seeding setters, and hand it to {@code ClientBlueprintServices.addLocalBlueprint} (the user's local copy)
 * and {@code MaynstallServer.putBlueprint} (the server copy). Snapshots on disk and the server's copies use
 * the XML of {@link #writeSnapshot(IClientBlueprintMeta, Element, boolean)}.
 */
public class ClientBlueprint implements IClientBlueprintMeta {

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning";

	private static final Logger AUDIT = Logger.getLogger("com.privavik.pulse2.client.audit");

	private String primaryID;
	private int userID;
	private int catalogUID = -1;
	private int realmID;
	private String filter;
	private String targetEnvironment;
	private long revision;
	private Version compatibilityVersion = Version.createOSGi(3, 0, 0);
	private boolean queuedChanges;
	private boolean orphaned;
	private String syncFailure;
	private SortedSet<String> representedIDs = new TreeSet<String>();
	private final Set<Integer> associatedFolderIDs = new TreeSet<Integer>();
	private final SortedSet<ClientBlueprintRequirementScope> unmodifiableScopes = new TreeSet<ClientBlueprintRequirementScope>();
	private final Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirementsByScope = new EnumMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>(
			ClientBlueprintRequirementScope.class);
	private final Map<ClientBlueprintRequirementScope, Long> serverRevisions = new EnumMap<ClientBlueprintRequirementScope, Long>(
			ClientBlueprintRequirementScope.class);
	/* the bundles recorded in an installed snapshot; null: read them from the installed profile */
	private SortedSet<BundleIdentifier> recordedBundles;
	/* timestamp of the latest snapshot this object was read from; -1 when not read from disk */
	private long readTimestamp = -1;

	/** Seeding: a new blueprint of the user, with no requirements, never synced with the server. */
	public ClientBlueprint(String id, int userID) {
		this.primaryID = id;
		this.userID = userID;
		this.representedIDs.add(id);
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			requirementsByScope.put(scope, new TreeSet<ClientBlueprintRequirement>());
		}
	}

	/** Reads a blueprint from a snapshot element written by {@link #writeSnapshot}. */
	public ClientBlueprint(Element snapshot, long readTimestamp) {
		this(snapshot.getAttribute("id"), Integer.parseInt(snapshot.getAttribute("user")));
		this.readTimestamp = readTimestamp;
		catalogUID = Integer.parseInt(snapshot.getAttribute("catalogUID"));
		realmID = Integer.parseInt(snapshot.getAttribute("realm"));
		filter = snapshot.hasAttribute("filter") ? snapshot.getAttribute("filter") : null;
		targetEnvironment = snapshot.hasAttribute("targetEnvironment") ? snapshot.getAttribute("targetEnvironment")
				: null;
		revision = Long.parseLong(snapshot.getAttribute("revision"));
		compatibilityVersion = Version.parseVersion(snapshot.getAttribute("compatibility"));
		queuedChanges = Boolean.parseBoolean(snapshot.getAttribute("queued"));
		orphaned = Boolean.parseBoolean(snapshot.getAttribute("orphaned"));
		representedIDs.clear();
		for (Node node = snapshot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			switch (element.getTagName()) {
			case "represented":
				representedIDs.add(element.getAttribute("id"));
				break;
			case "folder":
				associatedFolderIDs.add(Integer.valueOf(element.getAttribute("id")));
				break;
			case "unmodifiable":
				unmodifiableScopes.add(ClientBlueprintRequirementScope.valueOf(element.getAttribute("scope")));
				break;
			case "scope":
				readScope(element);
				break;
			case "bundle":
				if (recordedBundles == null) {
					recordedBundles = new TreeSet<BundleIdentifier>();
				}
				recordedBundles.add(new BundleIdentifier(element.getAttribute("id"), element.getAttribute("version")));
				break;
			default:
				break;
			}
		}
	}

	private void readScope(Element element) {
		ClientBlueprintRequirementScope scope = ClientBlueprintRequirementScope.valueOf(element.getAttribute("name"));
		if (element.hasAttribute("serverRevision")) {
			serverRevisions.put(scope, Long.valueOf(element.getAttribute("serverRevision")));
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element requirementElement = (Element) node;
				try {
					ClientBlueprintRequirement requirement = (ClientBlueprintRequirement) Class
							.forName(requirementElement.getAttribute("class")).getConstructor().newInstance();
					requirement.fromXML(requirementElement);
					requirement.initialize(scope);
					requirementsByScope.get(scope).add(requirement);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Unreadable requirement in snapshot of " + primaryID, e);
				}
			}
		}
	}

	/**
	 * Writes the meta into the (empty) element: its state, and its requirements by scope through their
	 * {@code toXML}; with {@code withBundles}, also the bundles installed for it.
	 */
	public static void writeSnapshot(IClientBlueprintMeta meta, Element element, boolean withBundles) {
		Document document = element.getOwnerDocument();
		element.setAttribute("id", meta.getPrimaryID());
		element.setAttribute("user", String.valueOf(meta.getUserID()));
		element.setAttribute("catalogUID", String.valueOf(meta.getCatalogUID()));
		element.setAttribute("realm", String.valueOf(meta.getRealmID()));
		if (meta.getFilter() != null) {
			element.setAttribute("filter", meta.getFilter());
		}
		if (meta.getTargetEnvironment() != null) {
			element.setAttribute("targetEnvironment", meta.getTargetEnvironment());
		}
		element.setAttribute("revision", String.valueOf(meta.getRevision()));
		element.setAttribute("compatibility", meta.getCompatibilityVersion().toString());
		element.setAttribute("queued", String.valueOf(meta.hasQueuedChanges()));
		element.setAttribute("orphaned", String.valueOf(meta.isOrphanedFromServer()));
		for (String id : meta.getRepresentedIDs()) {
			append(element, "represented").setAttribute("id", id);
		}
		for (Integer folderID : meta.getAssociatedFolderIDs()) {
			append(element, "folder").setAttribute("id", String.valueOf(folderID));
		}
		for (ClientBlueprintRequirementScope scope : meta.getUnmodifiableScopes()) {
			append(element, "unmodifiable").setAttribute("scope", scope.name());
		}
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			Element scopeElement = append(element, "scope");
			scopeElement.setAttribute("name", scope.name());
			long serverRevision = meta.getServerRevisionForScope(scope);
			if (serverRevision >= 0) {
				scopeElement.setAttribute("serverRevision", String.valueOf(serverRevision));
			}
			for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(scope)) {
				Element requirementElement = document.createElement("requirement");
				scopeElement.appendChild(requirementElement);
				requirement.toXML(requirementElement);
			}
		}
		if (withBundles) {
			for (BundleIdentifier bundle : meta.getInstalledBundles()) {
				Element bundleElement = append(element, "bundle");
				bundleElement.setAttribute("id", bundle.getID());
				bundleElement.setAttribute("version", bundle.getVersion());
			}
		}
	}

	private static Element append(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	// ---- seeding

	/** Seeding: adds the requirement to the scope, replacing one of the same kind and identity. */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		requirement.initialize(scope);
		SortedSet<ClientBlueprintRequirement> set = requirementsByScope.get(scope);
		set.remove(requirement);
		set.add(requirement);
	}

	/** Replaces all requirements of the scope with copies of the given ones (the server stand-in's edits). */
	public void setRequirements(ClientBlueprintRequirementScope scope,
			Collection<ClientBlueprintRequirement> requirements) {
		requirementsByScope.get(scope).clear();
		for (ClientBlueprintRequirement requirement : requirements) {
			addRequirement(scope, requirement.clone());
		}
	}

	/** Seeding: the catalog the blueprint draws its software from. */
	public void setCatalogUID(int catalogUID) {
		this.catalogUID = catalogUID;
	}

	/** Seeding: another ID (e.g. an older one, or "catalog-...") that the blueprint stands for. */
	public void addRepresentedID(String id) {
		representedIDs.add(id);
	}

	/** Seeding: a scope the user may not change (e.g. BASE of a team blueprint). */
	public void addUnmodifiableScope(ClientBlueprintRequirementScope scope) {
		unmodifiableScopes.add(scope);
	}

	/** Seeding: the version of the client format the blueprint was written with (3.0.0 by default). */
	public void setCompatibilityVersion(Version compatibilityVersion) {
		this.compatibilityVersion = compatibilityVersion;
	}

	/** Seeding / server stand-in: the server revision of the scope last taken from the server. */
	public void setServerRevisionForScope(ClientBlueprintRequirementScope scope, long serverRevision) {
		serverRevisions.put(scope, serverRevision);
	}

	/** Seeding / server stand-in: the blueprint's revision. */
	public void setRevision(long revision) {
		this.revision = revision;
	}

	/** Client services stand-in: whether persisted changes still wait to go to the server. */
	public void setQueuedChanges(boolean queuedChanges) {
		this.queuedChanges = queuedChanges;
	}

	/** Client services stand-in: why the last sync with the server failed, or null. */
	public void setSyncFailure(String syncFailure) {
		this.syncFailure = syncFailure;
	}

	// ---- IClientBlueprintMeta

	@Override
	public boolean containsID(String id) {
		return primaryID.equals(id) || representedIDs.contains(id);
	}

	@Override
	public Set<Integer> getAssociatedFolderIDs() {
		return associatedFolderIDs;
	}

	@Override
	public ClientBlueprintBranding getBranding() {
		return getMergedRequirement(ClientBlueprintBranding.class);
	}

	@Override
	public int getCatalogUID() {
		return catalogUID;
	}

	@Override
	public Version getCompatibilityVersion() {
		return compatibilityVersion;
	}

	@Override
	public String getFilter() {
		return filter;
	}

	@Override
	public SortedSet<BundleIdentifier> getInstalledBundles() {
		if (recordedBundles != null) {
			return recordedBundles;
		}
		SortedSet<BundleIdentifier> bundles = new TreeSet<BundleIdentifier>();
		IProfile profile = getProfile();
		if (profile != null) {
			for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), null)) {
				bundles.add(new BundleIdentifier(iu.getId(), iu.getVersion().toString()));
			}
		}
		return bundles;
	}

	@Override
	public byte[] getInstalledBundlesChecksum() {
		return digest("MD5", bundlesText());
	}

	@Override
	public byte[] getInstalledBundlesSignature() {
		return digest("SHA-256", bundlesText());
	}

	@Override
	public <E extends ClientBlueprintRequirement> E getMergedRequirement(Class<E> requirementClass) {
		for (ClientBlueprintRequirement requirement : getMergedRequirements(false)) {
			if (requirementClass.isInstance(requirement)) {
				return requirementClass.cast(requirement);
			}
		}
		return null;
	}

	/** The scopes merged in order (a later scope overrides); with customizations, then what customizers add. */
	@Override
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeCustomizations) {
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			mergeInto(merged, requirementsByScope.get(scope));
		}
		if (includeCustomizations) {
			IPulseProvisioningCustomizerService service = (IPulseProvisioningCustomizerService) P2Provider
					.service(IPulseProvisioningCustomizerService.class);
			if (service != null) {
				ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(this) {
				};
				for (IPulseProvisioningCustomizer customizer : service.getCustomizers()) {
					customizer.customizeBlueprint(context);
				}
				if (context.getRequirements() != null) {
					mergeInto(merged, context.getRequirements());
				}
			}
		}
		return merged;
	}

	private static void mergeInto(SortedSet<ClientBlueprintRequirement> merged,
			Collection<ClientBlueprintRequirement> requirements) {
		for (ClientBlueprintRequirement requirement : requirements) {
			ClientBlueprintRequirement mergedRequirement = null;
			for (ClientBlueprintRequirement alreadyMerged : merged) {
				mergedRequirement = requirement.mergeWith(alreadyMerged);
				if (mergedRequirement != null) {
					merged.remove(alreadyMerged);
					break;
				}
			}
			merged.add(mergedRequirement != null ? mergedRequirement : requirement);
		}
	}

	@Override
	public Version getOmniVersion() {
		return Version.parseVersion("2.0.0." + new DecimalFormat("0000000000").format(revision));
	}

	@Override
	public String getPrimaryID() {
		return primaryID;
	}

	@Override
	public int getRealmID() {
		return realmID;
	}

	@Override
	public SortedSet<String> getRepresentedIDs() {
		return representedIDs;
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return Collections.unmodifiableSortedSet(requirementsByScope.get(scope));
	}

	@Override
	public byte[] getRequirementsChecksum() {
		return digest("MD5", requirementsText());
	}

	@Override
	public byte[] getRequirementsSignature() {
		return digest("SHA-256", requirementsText());
	}

	@Override
	public long getRevision() {
		return revision;
	}

	/** -1 when the scope was never taken from the server. */
	@Override
	public long getServerRevisionForScope(ClientBlueprintRequirementScope scope) {
		Long serverRevision = serverRevisions.get(scope);
		return serverRevision != null ? serverRevision.longValue() : -1;
	}

	@Override
	public String getTargetEnvironment() {
		return targetEnvironment;
	}

	@Override
	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return unmodifiableScopes;
	}

	@Override
	public int getUserID() {
		return userID;
	}

	@Deprecated
	@Override
	public org.osgi.framework.Version getVersion() {
		return new org.osgi.framework.Version("2.0.0." + new DecimalFormat("0000000000").format(revision));
	}

	@Override
	public boolean hasQueuedChanges() {
		return queuedChanges;
	}

	/** A client blueprint is what is stored; unpersisted edits live in the plug-in's LazyBlueprint. */
	@Override
	public boolean hasUnpersistedChanges() {
		return false;
	}

	@Override
	public boolean isOrphanedFromServer() {
		return orphaned;
	}

	@Override
	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		return !unmodifiableScopes.contains(scope);
	}

	/** Whether the blueprint was ever taken from the server. */
	@Override
	public boolean isServerBased() {
		return !serverRevisions.isEmpty();
	}

	/** Shared when its SHARED scope names a group, or more than one member. */
	@Override
	public boolean isShared() {
		int members = 0;
		for (ClientBlueprintRequirement requirement : requirementsByScope.get(ClientBlueprintRequirementScope.SHARED)) {
			if (requirement instanceof ClientBlueprintSharedWithGroup) {
				return true;
			}
			if (requirement instanceof ClientBlueprintSharedWithMember) {
				members++;
			}
		}
		return members > 1;
	}

	@Override
	public void setPersonalTitle(String newTitle) {
		ClientBlueprintBranding branding = null;
		for (ClientBlueprintRequirement requirement : requirementsByScope.get(ClientBlueprintRequirementScope.PERSONAL)) {
			if (requirement instanceof ClientBlueprintBranding) {
				branding = (ClientBlueprintBranding) requirement;
			}
		}
		if (branding == null) {
			branding = new ClientBlueprintBranding();
			addRequirement(ClientBlueprintRequirementScope.PERSONAL, branding);
		}
		branding.setTitle(newTitle);
		branding.setShortcutName(newTitle);
	}

	@Override
	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}

	@Override
	public ClientBlueprintBranding getUncustomizedBranding() {
		return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
	}

	// ---- client state

	/** The p2 profile the blueprint is installed in (from its registry entry), or null. */
	public IProfile getProfile() {
		String profileID = ClientBlueprintRegistry.loadEntryFor(this).profileID;
		IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		if (profileID == null || registry == null) {
			return null;
		}
		return registry.getProfile(profileID);
	}

	public PropertyScope getPropertyScope() {
		return new PropertyScope();
	}

	/** Whether the latest snapshot on disk is newer than the one this object was read from. */
	public boolean hasOnDiskChanges() {
		return ClientBlueprintStorage.getOnDiskLatestTimestamp(primaryID) > readTimestamp;
	}

	/** Why the last sync with the server failed (e.g. a concurrent modification), or null. */
	public String hadSyncFailure() {
		return syncFailure;
	}

	public void markOrphanedFromServer() {
		orphaned = true;
		try {
			ClientBlueprintStorage.saveLatestSnapshot(this);
			readTimestamp = ClientBlueprintStorage.getOnDiskLatestTimestamp(primaryID);
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING,
					"Unable to record that " + primaryID + " is orphaned from the server", e);
		}
		logToAudit("Blueprint {0} is no longer on the server", new Object[] { primaryID });
	}

	public void logToAudit(String message, Object[] arguments) {
		AUDIT.log(Level.INFO, "[" + primaryID + "] " + message, arguments);
	}

	/** Removes the installation: its p2 profile, its installed snapshot, optionally its folder. */
	public void uninstall(boolean deleteInstallation, IProgressMonitor monitor) {
		ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(this);
		IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		if (entry.profileID != null && registry != null && registry.containsProfile(entry.profileID)) {
			registry.removeProfile(entry.profileID);
		}
		if (deleteInstallation && entry.installationFolder != null) {
			deleteFolder(entry.installationFolder);
		}
		ClientBlueprintStorage.deleteInstalledSnapshot(primaryID);
		entry.profileID = null;
		entry.installationFolder = null;
		entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.UNINSTALLED;
		try {
			entry.save();
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING,
					"Unable to record that " + primaryID + " was uninstalled", e);
		}
		logToAudit("Uninstalled (deleting directory? {0})", new Object[] { deleteInstallation });
	}

	/** Deletes the blueprint locally and on the server; optionally its installation too. */
	public void delete(boolean deleteInstallation, IProgressMonitor monitor) {
		if (deleteInstallation) {
			uninstall(true, monitor);
		}
		ClientBlueprintServices.delete(this);
	}

	/** A new local blueprint of the same user with a copy of the requirements, to be sent to the server. */
	public ClientBlueprint copy(String newID, IProgressMonitor monitor) throws CoreException {
		if (ClientBlueprintStorage.getOnDiskLatestTimestamp(newID) != -1) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					"A blueprint " + newID + " already exists"));
		}
		Element snapshot = newSnapshotElement();
		writeSnapshot(this, snapshot, false);
		ClientBlueprint copy = new ClientBlueprint(snapshot, -1);
		copy.primaryID = newID;
		copy.representedIDs = new TreeSet<String>();
		copy.representedIDs.add(newID);
		copy.serverRevisions.clear();
		copy.revision = 0;
		copy.orphaned = false;
		copy.queuedChanges = true;
		try {
			return ClientBlueprintServices.addLocalBlueprint(copy);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					"Unable to store the copy " + newID + " of " + primaryID, e));
		}
	}

	public void migrateUser(int newUserID, String userName) throws IOException {
		logToAudit("Migrating from user {0} to user {1} ({2})", new Object[] { userID, newUserID, userName });
		this.userID = newUserID;
		ClientBlueprintServices.addLocalBlueprint(this);
	}

	// ---- helpers

	/** A detached element to write a snapshot into. */
	public static Element newSnapshotElement() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = document.createElement("blueprint");
			document.appendChild(element);
			return element;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private String bundlesText() {
		StringBuilder text = new StringBuilder();
		for (BundleIdentifier bundle : getInstalledBundles()) {
			text.append(bundle.getID()).append('_').append(bundle.getVersion()).append('\n');
		}
		return text.toString();
	}

	private String requirementsText() {
		Element snapshot = newSnapshotElement();
		StringBuilder text = new StringBuilder();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			text.append(scope.name()).append('\n');
			for (ClientBlueprintRequirement requirement : requirementsByScope.get(scope)) {
				Element element = snapshot.getOwnerDocument().createElement("requirement");
				requirement.toXML(element);
				appendText(text, element);
				text.append('\n');
			}
		}
		return text.toString();
	}

	private static void appendText(StringBuilder text, Node node) {
		if (!(node instanceof Element)) {
			text.append(node.getNodeValue());
			return;
		}
		text.append('<').append(node.getNodeName());
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			Node attribute = node.getAttributes().item(i);
			text.append(' ').append(attribute.getNodeName()).append("='").append(attribute.getNodeValue()).append('\'');
		}
		text.append('>');
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			appendText(text, child);
		}
		text.append("</").append(node.getNodeName()).append('>');
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteFolder(File folder) {
		if (!folder.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(folder.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING, "Unable to delete " + folder, e);
		}
	}
}
