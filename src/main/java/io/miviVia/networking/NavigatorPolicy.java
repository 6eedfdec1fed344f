package io.miviVia.networking;

/** Which parts of the network a core may use. */
public enum NavigatorPolicy {
    mandatoryUpdateRequired,
    offLine,
    unrestricted,
    coreOnly,
    hybrid
}
