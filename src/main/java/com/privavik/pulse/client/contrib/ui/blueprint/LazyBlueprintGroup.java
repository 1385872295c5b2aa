package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * A named group of the blueprints of one {@link LazyBlueprintsMonitor}; a
 * blueprint belongs to the group its branding names.
 */
public class LazyBlueprintGroup {
    private final String name;
    private final LazyBlueprintsMonitor monitor;

    public LazyBlueprintGroup(String name, LazyBlueprintsMonitor monitor) {
        this.name = name;
        this.monitor = monitor;
    }

    public String getName() {
        return name;
    }

    public boolean hasBlueprints() {
        return monitor.hasBlueprints(this);
    }
}
