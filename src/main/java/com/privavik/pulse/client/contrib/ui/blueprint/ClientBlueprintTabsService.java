/*
 * Reads blueprint tab contributions from the extension registry, keeps one contribution per
 * integer position, and instantiates them in ascending position order. Where several contributions
 * share a position, the one with the highest weight takes the slot. Nothing is cached, so each
 * call reads the registry again and creates new tab objects.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public final class ClientBlueprintTabsService {
    private static final String EXTENSION_POINT_ID = "com.privavik.pulse.client.contrib.ui.blueprintTab"; //$NON-NLS-1$
    

    /**
     * Internal constructor
     */
    private ClientBlueprintTabsService() {
    }

    
    /**
     * Both the "position" and "weight" attributes go through Integer.parseInt, so a missing or
     * non-numeric value throws NumberFormatException and no list is returned.
     */
    public static List<AbstractClientBlueprintTab> getTabsForScope() throws CoreException {
        IExtensionRegistry extRegistry = Platform.getExtensionRegistry();
        IConfigurationElement[] groupElements = extRegistry.getConfigurationElementsFor(EXTENSION_POINT_ID);
        // overrides with the same position are possible - the heaviest one gets the slot
        SortedMap<Integer, IConfigurationElement> relevantElements = new TreeMap<Integer, IConfigurationElement>();
        for (IConfigurationElement contributor: groupElements) {
            // get position and weight
            int position = Integer.parseInt(contributor.getAttribute("position")); //$NON-NLS-1$
            int weight = Integer.parseInt(contributor.getAttribute("weight")); //$NON-NLS-1$
            IConfigurationElement existingMapping = relevantElements.get(position);
            if (existingMapping == null) {
                relevantElements.put(position, contributor);
                continue;
            }
            // The comparison is strict, so on a tie the element seen first keeps the slot: weights
            // 5 then 5 at position 3 keep the first, while 5 then 7 replace it.
            if (weight > Integer.parseInt(existingMapping.getAttribute("weight"))) { //$NON-NLS-1$
                relevantElements.put(position, contributor);
            }
        }
        List<AbstractClientBlueprintTab> tabs = new ArrayList<AbstractClientBlueprintTab>();
        // TreeMap values iterate by ascending key, so contributions at positions 10, 2 and 5
        // produce tabs in the order 2, 5, 10.
        for (IConfigurationElement element: relevantElements.values()) {
            // A CoreException from any single instantiation propagates and abandons the whole
            // list.
            AbstractClientBlueprintTab tab = (AbstractClientBlueprintTab) element.createExecutableExtension("class"); //$NON-NLS-1$
            tabs.add(tab);
        }
        
        return tabs;
    }
    
}
