// Stand-in for the Pulse client platform: the metadata of a blueprint (its requirements by scope and its state).
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.common.util.BundleIdentifier;

import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.Version;

public interface IClientBlueprintMeta {

	boolean containsID(String id);

	Set<Integer> getAssociatedFolderIDs();

	ClientBlueprintBranding getBranding();

	int getCatalogUID();

	Version getCompatibilityVersion();

	String getFilter();

	SortedSet<BundleIdentifier> getInstalledBundles();

	byte[] getInstalledBundlesChecksum();

	byte[] getInstalledBundlesSignature();

	<E extends ClientBlueprintRequirement> E getMergedRequirement(Class<E> requirementClass);

	SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeCustomizations);

	Version getOmniVersion();

	String getPrimaryID();

	int getRealmID();

	SortedSet<String> getRepresentedIDs();

	SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope);

	byte[] getRequirementsChecksum();

	byte[] getRequirementsSignature();

	long getRevision();

	long getServerRevisionForScope(ClientBlueprintRequirementScope scope);

	String getTargetEnvironment();

	SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes();

	int getUserID();

	@Deprecated
	org.osgi.framework.Version getVersion();

	boolean hasQueuedChanges();

	boolean hasUnpersistedChanges();

	boolean isOrphanedFromServer();

	boolean isScopeModifiable(ClientBlueprintRequirementScope scope);

	boolean isServerBased();

	boolean isShared();

	void setPersonalTitle(String newTitle);

	void setTargetEnvironment(String targetEnvironment);

	ClientBlueprintBranding getUncustomizedBranding();
}
