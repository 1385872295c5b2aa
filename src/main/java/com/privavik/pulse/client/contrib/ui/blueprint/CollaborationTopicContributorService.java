/*
 * Builds and caches the collaboration topic contributors declared on an extension point. Each
 * declaration is instantiated and handed its non-class attributes as initialization data.
 * Contributors then compete by getId(), and for each id the highest "weight" wins. The surviving
 * set is stored in a static field and reused by every later call. The lookup and filter methods
 * read through that cache, loading it first if needed.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public final class CollaborationTopicContributorService {
    private static final String EXTENSION_POINT_ID = "com.privavik.pulse.client.contrib.ui.collaborationTopic"; //$NON-NLS-1$
    /**
     * Stays null until a load finishes; a load that throws leaves it null, so the next call
     * retries. Once set, the same instance is handed to every caller.
     */
    private static HashSet<ICollaborationTopicContributor> cachedTopics;

    /**
     * Internal constructor
     */
    private CollaborationTopicContributorService() {
    }
 
    /**
     * Returns the list of collaboration topics, highest weight getting loaded. 
     * You must not modify this list as it is directly returned from a cache. Copy it and then modify. 
     */

    public static Collection<ICollaborationTopicContributor> getCollaborationTopics() throws CoreException {
        if (cachedTopics != null) {
            // the cache is never invalidated once loaded
            return cachedTopics;
        }
        Map<String, ICollaborationTopicContributor> topics = new HashMap<String, ICollaborationTopicContributor>();
        Map<String, Integer> topicWeights = new HashMap<String, Integer>();
        IExtensionRegistry extRegistry = Platform.getExtensionRegistry();
        IConfigurationElement[] groupElements = extRegistry.getConfigurationElementsFor(EXTENSION_POINT_ID);
        for (IConfigurationElement contributor: groupElements) {
            // Every declaration is instantiated and initialized before its weight is compared, so
            // losing contributors are created too and then dropped.
            ICollaborationTopicContributor topicContributor = (ICollaborationTopicContributor) contributor.createExecutableExtension("class"); //$NON-NLS-1$
            for (String attName: contributor.getAttributeNames()) {
                // avoid class initialisation data as it is used to get it
                if (attName.equals("class")) continue; //$NON-NLS-1$
                String value = contributor.getAttribute(attName);
                if (value != null) {
                    // Called once per remaining attribute, including "weight". For example,
                    // attributes class, id, weight and label give three calls.
                    topicContributor.setInitializationData(contributor, attName, value);
                }
            }
            
            // A missing or empty weight counts as 0; a non-numeric one throws
            // NumberFormatException.
            int weight = 0;
            String weightValue = contributor.getAttribute("weight"); //$NON-NLS-1$
            if (weightValue != null && weightValue.length() > 0) {
                weight = Integer.parseInt(weightValue);
            }
            
            String id = topicContributor.getId();
            Integer cachedWeight = topicWeights.get(id);
            // A strict comparison, so the first declaration wins a tie: weights 0 then 0 for one
            // id keep the first, 0 then 3 keep the second.
            if (cachedWeight == null || weight > cachedWeight) {
                topics.put(id, topicContributor);
                topicWeights.put(id, weight);
            }
        }
        // HashSet gives no defined iteration order for callers.
        cachedTopics = new HashSet<ICollaborationTopicContributor>(topics.values());
        return cachedTopics;
    }
    
    /**
     * Linear scan over the cached set; a null or unknown id yields null.
     */
    public static ICollaborationTopicContributor getCollaborationTopicContributor(String id) throws CoreException {
        if (id == null) {
            return null;
        }
        // Relies on getCollaborationTopics filling cachedTopics; if that throws, the exception
        // propagates before the loop.
        if (cachedTopics == null) {
            // make sure it's loaded
            getCollaborationTopics();
        }
        for (ICollaborationTopicContributor topic: cachedTopics) {
            if (topic.getId().equals(id)) {
                return topic;
            }
        }
        return null;
    }
  
    
    /**
     * Builds a new set on each call, so unlike the cached collection the result may be modified by
     * the caller.
     */
    public static Set<ICollaborationTopicContributor> getManagedContributors() throws CoreException {
        Set<ICollaborationTopicContributor> managedContributors = new HashSet<ICollaborationTopicContributor>();
        for (ICollaborationTopicContributor contributor: getCollaborationTopics()) {
            if (contributor.isManaged()) {
                managedContributors.add(contributor);
            }
        }
        return managedContributors;
    }
    
    /**
     * Selection is by runtime type alone, independent of isManaged().
     */
    public static Set<IUserSelectableCollaborationTopicContributor> getPendingChangesTopicContributors() throws CoreException {
        Set<IUserSelectableCollaborationTopicContributor> selectableItemsTopics = new HashSet<IUserSelectableCollaborationTopicContributor>();
        for (ICollaborationTopicContributor contributor: getCollaborationTopics()) {
            if (contributor instanceof IUserSelectableCollaborationTopicContributor) {
                selectableItemsTopics.add((IUserSelectableCollaborationTopicContributor)contributor);
            }
        }
        return selectableItemsTopics;
    }
}
