/*
 * Wraps a blueprint's required-software entry so UI code can read the catalog entry's details,
 * install state and versions, while blueprint-requirement operations go to the wrapped
 * requirement. Most getters go through getCatalogSoftware. It takes the software cached in the
 * wrapped requirement, or looks it up by ID in the blueprint's catalog and caches it there.
 * Installed state and installed version come from the blueprint's p2 profile, and the latest
 * version comes from SoftwareVersionLazyLoader. Implied and optional relations are resolved
 * against the blueprint's other requirements through LazyBlueprintRequirementsService.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.w3c.dom.Element;

/**
 * The constructor stores references to the blueprint and the wrapped requirement rather than
 * copies, so the wrapper sees later changes to either. The scope is kept separately for getScope.
 */
public class LazyBlueprintRequiredSoftware extends ClientBlueprintRequiredSoftware {

    /**
     * Source of the catalog software ID and the cache for the resolved catalog software; every
     * blueprint-requirement override delegates to it.
     */
    private ClientBlueprintRequiredSoftware requirement;

    /**
     * Supplies the catalog for lookups and the p2 profile for install checks.
     */
    private LazyBlueprint blueprint;

    private ClientBlueprintRequirementScope scope;

    protected LazyBlueprintRequiredSoftware() {
    }

    public LazyBlueprintRequiredSoftware( LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
            ClientBlueprintRequiredSoftware requirement ) {
        this.blueprint = blueprint;
        this.scope = scope;
        this.requirement = requirement;
    }

    /**
     * Same value as getCatalogSoftwareID. It comes straight from the wrapped requirement, so it is
     * available even when the catalog entry cannot be found.
     */
    public int getID() {
        return requirement.getCatalogSoftwareID();
    }

    /**
     * Each catalog-backed getter calls getCatalogSoftware once for the null check and again for
     * the value. A missing entry yields null, or 0 for getEpicID and false for the boolean checks.
     */
    public String getTitle() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getTitle();
    }

    public byte[] getImage() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getImage();
    }

    public int getEpicID() {
        if (getCatalogSoftware() == null)
            return 0;
        return getCatalogSoftware().getEpicID();
    }

    public String getAudience() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getAudience();
    }

    public String getLicense() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getLicense();
    }

    public String getProvider() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getProvider();
    }

    public String getDescription() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getDescription();
    }

    /**
     * Installed software shows the version found in the profile, and anything else shows the
     * latest known version. Because NEEDSUPDATE counts as installed, software that needs an update
     * shows its installed version here.
     */
    public String getVersion( VersionFormat.VersionFormatStyle style ) {
        if (isInstalled())
            return getInstalledVersion( style );
        else
            return getLatestVersion( style );
    }

    /**
     * The latest version comes from SoftwareVersionLazyLoader and may not be computed yet. On this
     * path "..." is the alternate text handed to VersionFormat.format.
     */
    public String getLatestVersion( VersionFormat.VersionFormatStyle style ) {
        return VersionFormat.format( getLatestVersion(), style, "..." );
    }

    private ClientCatalogSoftwareVersion getLatestVersion() {
        return SoftwareVersionLazyLoader.getDefault().getSoftwareVersion( this );
    }

    /**
     * If no required capability fits this platform, the unavailable label is returned without
     * querying the profile. Otherwise the not-installed label is the alternate text handed to the
     * formatter.
     */
    public String getInstalledVersion( VersionFormat.VersionFormatStyle style ) {
        if (!isApplicable())
            return LazyBlueprintClientCatalogSoftware.InstallState.UNAVAILABLE.getLabel();
        return VersionFormat.format( getInstalledVersion(), style,
                LazyBlueprintClientCatalogSoftware.InstallState.NOT_INSTALLED.getLabel() );
    }

    /**
     * Matches each required capability's OSGi filter against the current os, ws and arch; one
     * blank filter or one match makes the software applicable. A null set (no catalog entry)
     * counts as applicable, but an empty set leaves the loop unrun and returns false. Example: on
     * Linux, software whose only capability is filtered by (osgi.os=win32) is not applicable.
     */
    private boolean isApplicable() {
        @SuppressWarnings("unchecked")
        Dictionary<Object, Object> properties = (Dictionary<Object, Object>) new SortedProperties();
        properties.put( "osgi.os", Platform.getOS() ); //$NON-NLS-1$
        properties.put( "osgi.ws", Platform.getWS() ); //$NON-NLS-1$
        properties.put( "osgi.arch", Platform.getOSArch() ); //$NON-NLS-1$

        Set<ClientCatalogSoftwareRequiredCapability> osgiDependencies = getRequiredCapabilities();
        boolean applicable = false;
        if (osgiDependencies == null)
            applicable = true;
        else {
            for (ClientCatalogSoftwareRequiredCapability cscrc : osgiDependencies) {
                if (cscrc.getFilter() == null || cscrc.getFilter().trim().length() <= 0) {
                    applicable = true;
                    break;
                }

                if (Activator.createFilter( cscrc.getFilter() ).match( properties )) {
                    applicable = true;
                    break;
                }
            }
        }
        return applicable;
    }

    /**
     * Gathers this software's requirements through P2Bridge and drops any that are not capability
     * requirements. Each one is rebuilt with the same namespace, name and filter, but with
     * VersionRange.emptyRange and as neither optional nor multiple, so the catalog's version
     * bounds do not narrow the profile query. Returns null when there is no profile or no catalog;
     * a catalog CoreException is logged rather than thrown.
     */
    private ClientCatalogSoftwareVersion getInstalledVersion() {
        IProfile gwtProfile = this.blueprint.getProfileIfAvailable();
        if (gwtProfile == null)
            return null;

        ClientCatalog catalog = null;
        try {
            catalog = this.blueprint.getCatalog();
        } catch (CoreException e) {
            Logger.getLogger( LazyBlueprintRequiredSoftware.class.getName() ).log( Level.SEVERE,
                    "Error retrieving catalog", e ); //$NON-NLS-1$
        }
        if (catalog == null)
            return null;

        Set<IRequirement> allRequirements = new HashSet<IRequirement>();
        P2Bridge.getRequiredCapabilities( this, blueprint, allRequirements, catalog );
        HashSet<IRequirement> filteredRequirements = new HashSet<IRequirement>();
        for (IRequirement requirement : allRequirements) {
            if (!(requirement instanceof IRequiredCapability))
                continue;

            IRequiredCapability capReq = (IRequiredCapability) requirement;
            filteredRequirements.add( MetadataFactory.createRequirement( capReq.getNamespace(), capReq.getName(),
                    VersionRange.emptyRange, capReq.getFilter(), false, false ) );
        }

        IQueryResult queryResult = gwtProfile
                .query( P2Provider.createIUsForRequirementsQuery( filteredRequirements ), new NullProgressMonitor() );

        return new ClientCatalogSoftwareVersion( this, queryResult, false );
    }

    /**
     * The blueprint itself must be installed before the inherited determineInstallState is asked.
     * A null state counts as not installed, and NEEDSUPDATE counts as installed.
     */
    public boolean isInstalled() {
        if (!blueprint.isInstalled())
            return false;
        ClientBlueprintRequirement.RequirementInstallState state = determineInstallState( blueprint,
                blueprint.getProfileIfAvailable() );
        if (state == null)
            return false;
        switch (state) {
        case INSTALLED:
        case NEEDSUPDATE:
            return true;
        }
        return false;
    }

    public boolean hasImpliedSoftware() {
        if (getCatalogSoftware() == null)
            return false;
        return getCatalogSoftware().hasImpliedSoftware();
    }

    public Set<ImpliedSoftware> getImpliedSoftware() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getImpliedSoftware();
    }

    /**
     * Returns the blueprint's implied-software requirements whose software ID appears in this
     * software's implied list; the result is an empty set, not null, when nothing is implied.
     * Example: if this software implies IDs a and b and the blueprint holds implied requirements
     * for a and c, only the one for a is returned.
     */
    public Set<LazyBlueprintRequiredSoftware> getImpliedRequirements() {
        Set<LazyBlueprintRequiredSoftware> impliedRequirements = new HashSet<LazyBlueprintRequiredSoftware>();
        Set<ImpliedSoftware> impliedSoftware = getImpliedSoftware();
        if (impliedSoftware == null || impliedSoftware.size() <= 0)
            return impliedRequirements;
        for (ClientBlueprintRequirement blueprintRequirement : LazyBlueprintRequirementsService
                .getImpliedSoftwareRequirements( getBlueprint() )) {
            if (!(blueprintRequirement instanceof LazyBlueprintRequiredSoftware))
                continue;
            LazyBlueprintRequiredSoftware requiredSoftware = (LazyBlueprintRequiredSoftware) blueprintRequirement;
            String softwareID = requiredSoftware.getSoftwareID();
            for (ImpliedSoftware software : impliedSoftware)
                if (software.getId().equals( softwareID )) {
                    impliedRequirements.add( requiredSoftware );
                    break;
                }
        }
        return impliedRequirements;
    }

    /**
     * The reverse of getImpliedRequirements: it scans the blueprint's merged requirements for
     * wrapped software whose implied list names this software's ID. Each parent is added once
     * because the inner loop breaks at the first match; the result is empty when this software has
     * no catalog entry.
     */
    public Set<LazyBlueprintRequiredSoftware> getImpliedParentRequirements() {
        Set<LazyBlueprintRequiredSoftware> impliedParents = new HashSet<LazyBlueprintRequiredSoftware>();

        if (getCatalogSoftware() == null)
            return impliedParents;

        String softwareID = getCatalogSoftware().getSoftwareID();

        for (ClientBlueprintRequirement blueprintRequirement : getBlueprint()
                .getMergedRequirements()) {
            if (!(blueprintRequirement instanceof LazyBlueprintRequiredSoftware))
                continue;

            LazyBlueprintRequiredSoftware requiredSoftware = (LazyBlueprintRequiredSoftware) blueprintRequirement;

            if (!requiredSoftware.hasImpliedSoftware())
                continue;

            for (ImpliedSoftware softwareItem : requiredSoftware.getImpliedSoftware()) {
                if (softwareItem.getId().equals( softwareID )) {
                    impliedParents.add( requiredSoftware );
                    break;
                }
            }
        }

        return impliedParents;
    }

    public boolean hasOptionalSoftware() {
        if (getCatalogSoftware() == null)
            return false;
        return getCatalogSoftware().hasOptionalSoftware();
    }

    /**
     * True only when the catalog lists optional software and at least one optional capability also
     * appears among the blueprint's related-software requirements.
     */
    public boolean hasIncludedOptionalSoftware() {
        if (!hasOptionalSoftware())
            return false;

        Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities = getIncludedOptionalCapabilities();
        return !optionalCapabilities.isEmpty();
    }

    /**
     * Matches the blueprint's related-software requirements against this software's optional
     * capabilities by both name and namespace, and returns the matching catalog capabilities. Each
     * requirement adds at most one capability because the inner loop stops at the first match.
     * With no catalog entry every requirement is skipped, so the result is empty.
     */
    public Set<ClientCatalogSoftwareRequiredCapability> getIncludedOptionalCapabilities() {
        SortedSet<ClientBlueprintRequirement> relatedRequirements = LazyBlueprintRequirementsService
                .getRelatedSoftwareRequirements( getBlueprint() );
        Set<ClientCatalogSoftwareRequiredCapability> result = new HashSet<ClientCatalogSoftwareRequiredCapability>();
        for (ClientBlueprintRequirement req : relatedRequirements) {
            if (!(req instanceof ClientBlueprintRelatedSoftware))
                continue;

            ClientBlueprintRelatedSoftware swReq = (ClientBlueprintRelatedSoftware) req;
            if (getCatalogSoftware() == null)
                continue;

            for (ClientCatalogSoftwareRequiredCapability optionalCap : getCatalogSoftware().getOptionalCapabilities()) {
                if (optionalCap.getName().equals( swReq.getName() )
                        && optionalCap.getNamespace().equals( swReq.getNamespace() )) {
                    result.add( optionalCap );
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same name-and-namespace match as getIncludedOptionalCapabilities, but collects the
     * blueprint's related-software requirements instead of the catalog capabilities.
     */
    public Set<ClientBlueprintRelatedSoftware> getIncludedOptionalRequirements() {
        SortedSet<ClientBlueprintRequirement> relatedRequirements = LazyBlueprintRequirementsService
                .getRelatedSoftwareRequirements( getBlueprint() );
        Set<ClientBlueprintRelatedSoftware> result = new HashSet<ClientBlueprintRelatedSoftware>();
        for (ClientBlueprintRequirement req : relatedRequirements) {
            if (!(req instanceof ClientBlueprintRelatedSoftware))
                continue;

            ClientBlueprintRelatedSoftware swReq = (ClientBlueprintRelatedSoftware) req;
            if (getCatalogSoftware() == null)
                continue;

            for (ClientCatalogSoftwareRequiredCapability optionalCap : getCatalogSoftware().getOptionalCapabilities()) {
                if (optionalCap.getName().equals( swReq.getName() )
                        && optionalCap.getNamespace().equals( swReq.getNamespace() )) {
                    result.add( swReq );
                    break;
                }
            }
        }
        return result;
    }

    public Set<ClientCatalogCategory> getCategories() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getCategories();
    }

    public boolean isPublic() {
        if (getCatalogSoftware() == null)
            return false;
        return getCatalogSoftware().isPublic();
    }

    public Set<URI> getSoftwareUpdateSiteURIs() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getSoftwareUpdateSiteURIs();
    }

    public Set<URI> getUpdateSiteURIs() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getUpdateSiteURIs();
    }

    public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getRequiredCapabilities();
    }

    public Set<ClientCatalogSoftwareRequiredCapability> getOptionalCapabilities() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getOptionalCapabilities();
    }

    public ClientCatalogSoftwareRequiredCapability getOptionalCapability( String namespace, String name ) {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getOptionalCapability( namespace, name );
    }

    public Set<String> getFolderIDs() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getFolderIDs();
    }

    public Map<String, String> getProperties() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getProperties();
    }

    public String getProperty( String key ) {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getProperty( key );
    }

    public String getSoftwareID() {
        if (getCatalogSoftware() == null)
            return null;
        return getCatalogSoftware().getSoftwareID();
    }

    /**
     * From here on the overrides forward to the wrapped requirement, so ordering, equality,
     * hashing, merging, validation and XML output all follow the wrapped entry. clone therefore
     * returns a clone of the wrapped requirement, not a new wrapper.
     */
    @Override
    public ClientBlueprintRequirement clone() {
        return requirement.clone();
    }

    @Override
    public int compareTo( ClientBlueprintRequirement o ) {
        return requirement.compareTo( o );
    }

    @Override
    public boolean conflictsWith( ClientBlueprintRequirement other ) {
        return requirement.conflictsWith( other );
    }

    @Override
    public boolean equals( Object obj ) {
        return requirement.equals( obj );
    }

    @Override
    public void fromXML( Element e ) {
        requirement.fromXML( e );
    }

    @Override
    public int getCatalogSoftwareID() {
        return requirement.getCatalogSoftwareID();
    }

    @Override
    public VersionRange getOmniRange() {
        return requirement.getOmniRange();
    }

    @Override
    public ClientBlueprintRequirementScope getScopeIfKnown() {
        return requirement.getScopeIfKnown();
    }

    @Override
    public int hashCode() {
        return requirement.hashCode();
    }

    @Override
    public void initialize( ClientBlueprintRequirementScope scope ) {
        requirement.initialize( this.scope );
    }

    @Override
    public boolean isModifiable() {
        return requirement.isModifiable();
    }

    @Override
    public void markSoftwareInResolve( ClientCatalogSoftware software ) {
        requirement.markSoftwareInResolve( software );
    }

    @Override
    public ClientBlueprintRequirement mergeWith( ClientBlueprintRequirement other ) {
        return requirement.mergeWith( other );
    }

    @Override
    public void overrideInstallState( ClientBlueprintRequirement.RequirementInstallState installState ) {
        requirement.overrideInstallState( installState );
    }

    /**
     * Unlike the other overrides, this one goes through getCatalogSoftware. When the wrapped
     * requirement has nothing cached, it falls back to a catalog lookup by ID.
     */
    @Override
    public ClientCatalogSoftware retrieveSoftwareFromResolve() {
        return getCatalogSoftware();
    }

    @Override
    public void setCatalogSoftwareID( int catalogSoftwareID ) {
        requirement.setCatalogSoftwareID( catalogSoftwareID );
    }

    @Override
    public void setOmniRange( VersionRange range ) {
        requirement.setOmniRange( range );
    }

    @Override
    public String toPrettyString() {
        return requirement.toPrettyString();
    }

    @Override
    public String toString() {
        return requirement.toString();
    }

    @Override
    public void toXML( Element e ) {
        requirement.toXML( e );
    }

    @Override
    public IStatus validate( Set<ClientBlueprintRequirement> other ) {
        return requirement.validate( other );
    }

    /**
     * Tries the software cached in the wrapped requirement first, then the blueprint's catalog by
     * catalog software ID. A found entry is stored back with markSoftwareInResolve. A
     * CoreException, a null catalog or an unknown ID yields null, which the callers in this class
     * check before use.
     */
    private ClientCatalogSoftware getCatalogSoftware() {
        ClientCatalogSoftware catSoftware = requirement.retrieveSoftwareFromResolve();
        if (catSoftware != null)
            return catSoftware;
        try {
            ClientCatalog catalog = this.blueprint.getCatalog();
            if (catalog != null)
                catSoftware = catalog.getSoftwareByID( requirement.getCatalogSoftwareID() );
        } catch (CoreException e) {
            // leave null
        }
        if (catSoftware != null)
            requirement.markSoftwareInResolve( catSoftware );
        return catSoftware;
    }

    public ClientBlueprintRequirementScope getScope() {
        return scope;
    }

    public LazyBlueprint getBlueprint() {
        return blueprint;
    }

}
