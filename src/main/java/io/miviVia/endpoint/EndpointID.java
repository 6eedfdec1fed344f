/*
 * Wraps a random UUID as the identity of one endpoint; fromString rebuilds one from its UUID text,
 * throwing IllegalArgumentException on text that is no UUID, and getFileName returns that same
 * text.
 */
package io.miviVia.endpoint;

import io.miviVia.common.UniqueID;

import java.util.UUID;

/**
 * Identifies one endpoint; created once on its first start.
 */
public final class EndpointID extends UniqueID {

    public EndpointID() {
        this(UUID.randomUUID());
    }

    private EndpointID(final UUID uuid) {
        super(uuid);
    }

    public static EndpointID fromString(final String string) {
        return new EndpointID(UUID.fromString(string));
    }

    public String getFileName() {
        return uuid.toString();
    }
}
