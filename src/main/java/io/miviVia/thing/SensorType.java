package io.miviVia.thing;

import java.util.List;

/** The kinds of core sensor a node can be given: its log, the content it handles, its connections. */
public enum SensorType {
    log,
    content,
    cohort;

    /**
     * The core sensors a human endpoint is given.
     */
    public static final List<SensorType> CORE_SENSOR_TYPES = List.of(log, content, cohort);

    /**
     * The core sensors a core-network endpoint (mcp, directory, replicator) is given: no content.
     */
    public static final List<SensorType> CORE_ONLY_SENSOR_TYPES = List.of(log, cohort);
}
