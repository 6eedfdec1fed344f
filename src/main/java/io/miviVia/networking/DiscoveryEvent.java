package io.miviVia.networking;

/** What drives the ReplicatorConnectionAgent's discovery of a replicator. */
public enum DiscoveryEvent {
    tagsChanged,
    shutdown,
    offLine,
    onLine,
    replicatorDisconnected,
    replicatorConnected,
    timeout,
    noRecommendedReplicator,
    connectionFailed,
    salutationFailed
}
