package io.miviVia.networking;

import io.miviVia.MiviVia;

/** The state of the current connection with one counterparty. */
public final class NetworkStatistics {

    private final long connectedSince;

    /**
     * @param connectedSince when the connection was made, in milliseconds of the system clock
     *                       (MiviVia.getSystemCurrentTimeMillis)
     */
    public NetworkStatistics(final long connectedSince) {
        this.connectedSince = connectedSince;
    }

    /**
     * @return whole seconds since the connection was made
     */
    public long getUpTime() {
        return (MiviVia.getSystemCurrentTimeMillis() - connectedSince) / 1000;
    }
}
