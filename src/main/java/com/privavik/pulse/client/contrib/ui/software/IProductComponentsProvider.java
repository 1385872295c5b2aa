/*
 * Contract for providers that, given a lazily loaded blueprint and a client catalog, report
 * whether they apply, which catalog software components they contribute, and a display title.
 */
package com.privavik.pulse.client.contrib.ui.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Set;

public interface IProductComponentsProvider {

	boolean isEnabledForBlueprint( LazyBlueprint blueprint );

	Set<ClientCatalogSoftware> getComponentsForBlueprint( LazyBlueprint blueprint, ClientCatalog catalog );

	String getTitle();
}
