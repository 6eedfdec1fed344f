package io.miviVia.networking;

/**
 * A counterparty I have had a session with. It is reached directly, or through my replicator
 * while I have one when it cannot be reached directly; the Transporter decides that at each send.
 */
public final class FibEntry {

    public final boolean counterPartyIsHumanOrThing;

    FibEntry(final boolean counterPartyIsHumanOrThing) {
        this.counterPartyIsHumanOrThing = counterPartyIsHumanOrThing;
    }
}
