/*
 * Carries the MCP's answer about which replicator to use. It holds the core's signet, an optional
 * replicator signet, and a map from software distribution to its minimum API version. toJSON
 * leaves the replicator signet out when it is null, and fromJSON reads a missing one back as null.
 * A missing versions object reads back as an empty map.
 */
package io.miviVia.common;

import io.miviVia.endpoint.Signet;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The MCP's answer to a ReplicatorRequest: its own signet, the signet of the replicator to use,
 * and the minimum API version each software distribution must have.
 */
public final class RecommendedReplicator {

    private static final String CORE_SIGNET = "a";
    private static final String REPLICATOR_SIGNET = "b";
    private static final String MINIMUM_API_VERSIONS = "c";

    public final Signet coreSignet;
    public final Signet replicatorSignet;
    /**
     * Filled only by the three-argument constructor or by fromJSON; the one-argument constructor
     * leaves it empty.
     */
    private final Map<SoftwareDistribution, Integer> minimumAPIVersions = new EnumMap<>(SoftwareDistribution.class);

    public RecommendedReplicator(final Signet coreSignet, final Signet replicatorSignet, final int minimumAPIVersion) {
        this.coreSignet = coreSignet;
        this.replicatorSignet = replicatorSignet;
        // Every distribution gets the same minimum; for example, 3 maps each distribution to 3.
        for (SoftwareDistribution softwareDistribution : SoftwareDistribution.values()) {
            minimumAPIVersions.put(softwareDistribution, minimumAPIVersion);
        }
    }

    private RecommendedReplicator(final Signet coreSignet, final Signet replicatorSignet) {
        this.coreSignet = coreSignet;
        this.replicatorSignet = replicatorSignet;
    }

    /**
     * The answer to a replicator, which needs only the core's signet.
     */
    public RecommendedReplicator(final Signet coreSignet) {
        this(coreSignet, null);
    }

    /**
     * @return the minimum API version for the distribution, 0 when none is given
     */
    public int getMinimumAPIVersion(final SoftwareDistribution softwareDistribution) {
        // A distribution missing from the map yields 0. This is the case for every distribution
        // after the one-argument constructor.
        return minimumAPIVersions.getOrDefault(softwareDistribution, 0);
    }

    public JSONObject toJSON() {
        final JSONObject versions = new JSONObject();
        minimumAPIVersions.forEach((softwareDistribution, version) -> versions.put(softwareDistribution.name(), version));
        final JSONObject result = new JSONObject().put(CORE_SIGNET, coreSignet.toJSON()).put(MINIMUM_API_VERSIONS, versions);
        // An absent signet is left out rather than written as JSON null, matching the has() check
        // in fromJSON.
        if (replicatorSignet != null) result.put(REPLICATOR_SIGNET, replicatorSignet.toJSON());
        return result;
    }

    public static RecommendedReplicator fromJSON(final JSONObject json) {
        final RecommendedReplicator result = new RecommendedReplicator(Signet.fromJSON(json.getJSONObject(CORE_SIGNET)),
                json.has(REPLICATOR_SIGNET) ? Signet.fromJSON(json.getJSONObject(REPLICATOR_SIGNET)) : null);
        // A JSON object without the versions key gives an empty map, so every lookup returns 0.
        final JSONObject versions = json.optJSONObject(MINIMUM_API_VERSIONS, new JSONObject());
        // SoftwareDistribution.valueOf throws IllegalArgumentException for a key that is not an
        // enum constant, and getInt throws when the value is not a number.
        versions.keySet().forEach(key -> result.minimumAPIVersions.put(SoftwareDistribution.valueOf(key), versions.getInt(key)));
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
