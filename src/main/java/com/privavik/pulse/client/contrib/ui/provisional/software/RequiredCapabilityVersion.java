/*
 * Holds the installable unit found for one required capability so its version can be shown once
 * loading finishes. The search sites are fixed at construction: the blueprint's update sites when
 * they can be read, plus the capability's own site. As a listener, iuLoaded asks IULazyLoader for
 * a unit matching the capability's namespace and name. On the first hit it notifies
 * CapabilityVersionLazyLoader and unregisters itself. Equality and hashing use the capability
 * alone.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.Collector;

public class RequiredCapabilityVersion implements IIULazyLoaderListener {
    private final LazyBlueprintRequiredCapability capability;
    private final Set<URI> uris;
    private IInstallableUnit iu;

    public RequiredCapabilityVersion( LazyBlueprintRequiredCapability capability ) {
        this.capability = capability;
        this.uris = initializeURIList();
    }

    /**
     * Starts with an already-known result; when several units are collected, the last one in
     * iteration order is kept.
     */
    public RequiredCapabilityVersion( LazyBlueprintRequiredCapability capability, Collector ius ) {
        this( capability );
        for (Object installableUnit : ius) {
            if (installableUnit instanceof IInstallableUnit)
                this.iu = (IInstallableUnit) installableUnit;
        }
    }

    public RequiredCapabilityVersion( LazyBlueprintRequiredCapability capability, Set<IInstallableUnit> ius ) {
        this( capability );
        for (Object installableUnit : ius) {
            if (installableUnit instanceof IInstallableUnit)
                this.iu = (IInstallableUnit) installableUnit;
        }
    }

    /**
     * Any exception while reading the blueprint's sites is ignored, which leaves only the
     * capability's own site. The set holds that site once even when it is also a blueprint site.
     */
    private Set<URI> initializeURIList() {
        URI[] blueprintURIs = null;
        try {
            blueprintURIs = capability.getBlueprint().getUpdateSiteURIs();
        } catch (Exception e) {
            // leave null
        }

        Set<URI> uris = new HashSet<URI>();
        if (blueprintURIs != null && blueprintURIs.length > 0)
            uris.addAll( Arrays.asList( blueprintURIs ) );
        uris.add( capability.getUpdateSiteURI() );
        return uris;
    }

    /**
     * Returns null until a constructor or iuLoaded has set a unit. It shares the object lock with
     * iuLoaded.
     */
    public synchronized Version getVersion() {
        if (iu == null)
            return null;
        return iu.getVersion();
    }

    public synchronized void iuLoaded() {
        if (iu != null)
            return;

        iu = IULazyLoader.getDefault().getPlaceholderRequirement( capability.getNamespace(), capability.getName(), uris );
        if (iu != null) {
            CapabilityVersionLazyLoader.getDefault().fireVersionCalculated();
            IULazyLoader.getDefault().removeListener( this );
        }
    }

    public Set<URI> getURIs() {
        return uris;
    }

    public LazyBlueprintRequiredCapability getCapability() {
        return capability;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof RequiredCapabilityVersion && capability.equals( ((RequiredCapabilityVersion) obj).capability );
    }

    @Override
    public int hashCode() {
        return capability.hashCode();
    }
}
