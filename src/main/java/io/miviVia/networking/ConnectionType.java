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

    /**
     * @return true when this way of reaching a counterparty is better than the other: direct, then
     * through the replicator, then none
     */
    public boolean isBetter(final ConnectionType connectionType) {
        return rank() < connectionType.rank();
    }

    private int rank() {
        return isBest() ? 0 : ordinal();
    }
}
