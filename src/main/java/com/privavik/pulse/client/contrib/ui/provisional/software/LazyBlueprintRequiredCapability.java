/*
 * Presents a wrapped ClientBlueprintRequiredCapability in the UI. Title, version and install state
 * are worked out against the owning LazyBlueprint's p2 profile and catalog, while the
 * requirement-model methods (getters, setters, XML, equals, hashCode, compareTo) forward to the
 * wrapped instance. Installed-state lookups go through getMatchingInstalledIU, which turns this
 * capability into p2 requirements with P2Bridge and queries the profile. getIU tries a cached
 * unit, then installed matches, then a placeholder built from update sites. Latest and all-version
 * data come from lazy loader singletons that receive this object, so they can call back into its
 * getters.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapabilityFlag;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.w3c.dom.Element;

public class LazyBlueprintRequiredCapability extends
        ClientBlueprintRequiredCapability
{
    /**
     * Target of every delegating method below; the protected no-arg constructor leaves this,
     * blueprint and scope null, so delegation and the profile lookups need the three-argument
     * constructor.
     */
    private ClientBlueprintRequiredCapability requirement;

    private LazyBlueprint blueprint;

    /**
     * Kept apart from the wrapped requirement: getScope returns this value, while getScopeIfKnown
     * asks the wrapped requirement, so the two can differ.
     */
    private ClientBlueprintRequirementScope scope;

    protected LazyBlueprintRequiredCapability()
    {
    }

    public LazyBlueprintRequiredCapability(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequiredCapability requirement)
    {
        this.blueprint = blueprint;
        this.scope = scope;
        this.requirement = requirement;
    }

    /**
     * Uses the unit's name property in the locale from PropertyServices and falls back to the
     * trimmed id when no name is defined.
     */
    public String getTitle()
    {
        IInstallableUnit iu = getIU();
        String name = 
                IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME,
                        PropertyServices.getDefinedLocale());
        if (name == null)
            name = getID(iu);
        return name;
    }

    /**
     * Strips the 14-character ".feature.group" suffix, so "org.example.tools.feature.group"
     * becomes "org.example.tools"; ids without the suffix are returned unchanged.
     */
    private String getID(IInstallableUnit iu)
    {
        String id = iu.getId();
        if (id.endsWith(".feature.group")) //$NON-NLS-1$
            id = id.substring(0, id.length() - ".feature.group".length()); //$NON-NLS-1$
        return id;
    }

    public SortedSet<Version> getAllVersions()
    {
        return AllCapabilityVersionsLazyLoader.getDefault().getAllVersions(this);
    }

    /**
     * An installed capability shows its installed version, including one that needs an update,
     * because isInstalled accepts NEEDSUPDATE; otherwise the latest available version is shown.
     */
    public String getVersion(VersionFormat.VersionFormatStyle style)
    {
        if (isInstalled())
            return getInstalledVersion(style);
        return getLatestVersion(style);
    }

    public String getLatestVersion(VersionFormat.VersionFormatStyle style)
    {
        // Passes "..." as the fallback text, where getInstalledVersion passes "Not Installed".
        return VersionFormat.format(getLatestVersion(), style, "..."); //$NON-NLS-1$
    }

    private RequiredCapabilityVersion getLatestVersion()
    {
        return CapabilityVersionLazyLoader.getDefault().getCapabilityVersion(this);
    }

    public String getInstalledVersion(VersionFormat.VersionFormatStyle style)
    {
        return VersionFormat.format(getInstalledVersion(), style,
                "Not Installed"); //$NON-NLS-1$
    }

    /**
     * Null when there is no profile, no catalog or no matching unit; otherwise every matching
     * installed unit goes into one RequiredCapabilityVersion.
     */
    private RequiredCapabilityVersion getInstalledVersion()
    {
        IQueryResult<IInstallableUnit> iuList = getMatchingInstalledIU();

        if (iuList == null)
            return null;

        return new RequiredCapabilityVersion(this, iuList.toSet());
    }

    /**
     * Returns null rather than an empty result in each failure case, so callers only need a null
     * check.
     */
    public IQueryResult<IInstallableUnit> getMatchingInstalledIU()
    {
        IProfile profile = blueprint.getProfileIfAvailable();
        if (profile == null)
            return null;

        ClientCatalog catalog = null;
        try
        {
            catalog = blueprint.getCatalog();
        }
        catch (CoreException e)
        {
            // The error is logged and the method goes on, so a catalog failure ends in the null
            // check below rather than in an exception.
            Logger.getLogger(LazyBlueprintRequiredSoftware.class.getName()).log(
                    Level.SEVERE, "Error retrieving catalog", e); //$NON-NLS-1$
        }

        if (catalog == null)
            return null;

        Set<IRequirement> requirements = new HashSet<IRequirement>();
        // P2Bridge fills the requirements set from this capability, the blueprint and the catalog;
        // the profile query then matches units against all of them.
        P2Bridge.getRequiredCapabilities(this, blueprint, requirements, catalog);
        IQueryResult<IInstallableUnit> iuList = profile.query(P2Provider
                .createIUsForRequirementsQuery(requirements),
                new NullProgressMonitor());

        // An empty result is turned into null to keep the single null contract described above.
        if (iuList.isEmpty())
            return null;

        return iuList;
    }

    /**
     * Short-circuits when the blueprint itself is not installed, before asking for the
     * per-requirement state.
     */
    public boolean isInstalled()
    {
        if (!blueprint.isInstalled())
            return false;

        // The state is worked out against the blueprint's current profile; a null state counts as
        // not installed.
        RequirementInstallState installState =
                determineInstallState(blueprint, blueprint.getProfileIfAvailable());
        if (installState == null)
            return false;

        switch (installState)
        {
        case INSTALLED:
        case NEEDSUPDATE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns a clone of the wrapped requirement, not a new lazy wrapper, so the copy has no
     * blueprint or scope attached.
     */
    public ClientBlueprintRequirement clone()
    {
        return requirement.clone();
    }

    public int compareTo(ClientBlueprintRequirement o)
    {
        return requirement.compareTo(o);
    }

    public boolean conflictsWith(ClientBlueprintRequirement requirement)
    {
        return this.requirement.conflictsWith(requirement);
    }

    /**
     * equals and hashCode both defer to the wrapped requirement, so in hashed collections a
     * wrapper hashes the same as the requirement it wraps.
     */
    public boolean equals(Object object)
    {
        return requirement.equals(object);
    }

    public void fromXML(Element element)
    {
        requirement.fromXML(element);
    }

    public String getFilter()
    {
        return requirement.getFilter();
    }

    public ClientBlueprintRequiredCapabilityFlag getFlag()
    {
        return requirement.getFlag();
    }

    public String getName()
    {
        return requirement.getName();
    }

    public String getNamespace()
    {
        return requirement.getNamespace();
    }

    public VersionRange getOmniRange()
    {
        return requirement.getOmniRange();
    }

    @Deprecated
    public org.eclipse.osgi.service.resolver.VersionRange getRange()
    {
        return requirement.getRange();
    }

    public ClientBlueprintRequirementScope getScopeIfKnown()
    {
        return requirement.getScopeIfKnown();
    }

    @Deprecated
    public String getUpdateSite()
    {
        return requirement.getUpdateSite();
    }

    public URI getUpdateSiteURI()
    {
        return requirement.getUpdateSiteURI();
    }

    public int hashCode()
    {
        return requirement.hashCode();
    }

    /**
     * Only the wrapped requirement is initialized; the scope field set by the constructor stays as
     * it was.
     */
    public void initialize(ClientBlueprintRequirementScope scope)
    {
        requirement.initialize(scope);
    }

    public boolean isGreedy()
    {
        return requirement.isGreedy();
    }

    public boolean isModifiable()
    {
        return requirement.isModifiable();
    }

    public boolean isMultiple()
    {
        return requirement.isMultiple();
    }

    public boolean isOptional()
    {
        return requirement.isOptional();
    }

    public ClientBlueprintRequirement mergeWith(
            ClientBlueprintRequirement requirement)
    {
        return this.requirement.mergeWith(requirement);
    }

    public void overrideInstallState(RequirementInstallState state)
    {
        requirement.overrideInstallState(state);
    }

    public void setFilter(String filter)
    {
        requirement.setFilter(filter);
    }

    public void setFlag(ClientBlueprintRequiredCapabilityFlag flag)
    {
        requirement.setFlag(flag);
    }

    public void setGreedy(boolean greedy)
    {
        requirement.setGreedy(greedy);
    }

    public void setMultiple(boolean multiple)
    {
        requirement.setMultiple(multiple);
    }

    public void setName(String name)
    {
        requirement.setName(name);
    }

    public void setNamespace(String namespace)
    {
        requirement.setNamespace(namespace);
    }

    public void setOmniRange(VersionRange omniRange)
    {
        requirement.setOmniRange(omniRange);
    }

    public void setOptional(boolean optional)
    {
        requirement.setOptional(optional);
    }

    @Deprecated
    public void setRange(org.eclipse.osgi.service.resolver.VersionRange range)
    {
        requirement.setRange(range);
    }

    @Deprecated
    public void setUpdateSite(String updateSite)
    {
        requirement.setUpdateSite(updateSite);
    }

    public void setUpdateSiteURI(URI uri)
    {
        requirement.setUpdateSiteURI(uri);
    }

    public String toPrettyString()
    {
        return requirement.toPrettyString();
    }

    public String toString()
    {
        return requirement.toString();
    }

    public void toXML(Element element)
    {
        requirement.toXML(element);
    }

    public IStatus validate(Set<ClientBlueprintRequirement> requirements)
    {
        return requirement.validate(requirements);
    }

    /**
     * Resolves the unit behind getTitle in three steps, each tried only if the one before yields
     * nothing.
     */
    private IInstallableUnit getIU()
    {
        // The shared cache is keyed by the capability name alone, without namespace or range.
        IInstallableUnit requiredIU = CollabP2Tools.getInstance().getCachedInstallableUnit(getName());
        if(requiredIU != null) {
            return requiredIU;
        }
        
        IQueryResult<IInstallableUnit> requiredIUs = getMatchingInstalledIU();
        if(requiredIUs != null && !requiredIUs.isEmpty()) {
            // Takes the first match the iterator gives when several installed units satisfy the
            // requirements.
            return requiredIUs.iterator().next();
        }
 
        URI[] updateSites = null;
        // Any failure while reading the blueprint's update sites is ignored, and the placeholder
        // is built from the requirement's own site only.
        try {
            updateSites = blueprint.getUpdateSiteURIs();
        }
        catch(Exception e) {
            //Do nothing            
        }
    
        Set<URI> uriSet = new HashSet<URI>();
        if(updateSites != null && updateSites.length > 0) {
            uriSet.addAll(Arrays.asList(updateSites));
        }
        // The requirement's own update site is always added; the set drops it if the blueprint
        // already lists the same URI.
        uriSet.add(getUpdateSiteURI());
        return IULazyLoader.getDefault().getPlaceholderRequirement(
            getNamespace(), getName(), uriSet);
    }

    /**
     * Returns the scope given to the constructor, not the wrapped requirement's scope.
     */
    public ClientBlueprintRequirementScope getScope() {
        return scope;
    }

    public LazyBlueprint getBlueprint()
    {
        return blueprint;
    }
}
