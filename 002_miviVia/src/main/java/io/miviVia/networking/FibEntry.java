package io.miviVia.networking;

/**
 * How a counterparty is reached: directly, or also through my replicator while I have one.
 */
public final class FibEntry {

    public final boolean counterPartyIsHumanOrThing;
    volatile boolean throughReplicator;

    FibEntry(final boolean counterPartyIsHumanOrThing) {
        this.counterPartyIsHumanOrThing = counterPartyIsHumanOrThing;
    }
}
