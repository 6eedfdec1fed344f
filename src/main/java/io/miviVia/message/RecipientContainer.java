package io.miviVia.message;

import io.miviVia.endpoint.FederationID;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where a change to a message goes: the federations to send it to, each once, and whether it also
 * goes to the replicator.
 */
public final class RecipientContainer {

    public final Set<FederationID> federationIDs = new LinkedHashSet<>();
    public boolean sendToReplicator;

    public RecipientContainer() {
    }

    @Override
    public String toString() {
        return "RecipientContainer{federationIDs=" + federationIDs + ", sendToReplicator=" + sendToReplicator + '}';
    }
}
