/*
 * Holds one route change for one counterparty. The two factory methods set replicatorConnected to
 * true or false, and the private constructor allows no other way to build one. The fields are
 * package-private, so only this package reads them.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

/**
 * A change of route to a counterparty in the Transporter's fib.
 */
public final class FibEntryEvent {

    final EndpointID counterPartyID;
    final boolean replicatorConnected;

    private FibEntryEvent(final EndpointID counterPartyID, final boolean replicatorConnected) {
        this.counterPartyID = counterPartyID;
        this.replicatorConnected = replicatorConnected;
    }

    public static FibEntryEvent replicatorConnected(final EndpointID counterPartyID) {
        return new FibEntryEvent(counterPartyID, true);
    }

    public static FibEntryEvent replicatorDisconnected(final EndpointID counterPartyID) {
        return new FibEntryEvent(counterPartyID, false);
    }
}
