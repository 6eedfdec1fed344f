package io.miviVia.networking;

/** How a counterparty is reached. */
public enum ConnectionType {
    inbound,
    outbound,
    replicator,
    none;

    /**
     * @return true for a direct session with the counterparty
     */
    public boolean isBest() {
        return this == inbound || this == outbound;
    }
}
