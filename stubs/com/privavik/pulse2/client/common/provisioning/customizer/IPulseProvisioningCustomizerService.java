// Stand-in for the Pulse client platform: the service listing the provisioning customizers.
package com.privavik.pulse2.client.common.provisioning.customizer;

import java.util.Collection;

public interface IPulseProvisioningCustomizerService {

	Collection<IPulseProvisioningCustomizer> getCustomizers();
}
