// Stand-in for the Pulse client platform: the property scope of the system-wide overrides.
package com.privavik.pulse2.model.properties;

public class SystemOverrideScope extends PropertyScope {
}
