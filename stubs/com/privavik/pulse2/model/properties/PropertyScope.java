// Stand-in for the Pulse client platform: a scope in which client properties are looked up.
package com.privavik.pulse2.model.properties;

public class PropertyScope {
}
