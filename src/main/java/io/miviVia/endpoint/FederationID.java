package io.miviVia.endpoint;

import io.miviVia.common.UniqueID;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identifies a federation: the endpoints of one owner.
 */
public final class FederationID extends UniqueID {

    public FederationID() {
        this(UUID.randomUUID());
    }

    private FederationID(final UUID uuid) {
        super(uuid);
    }

    public static FederationID fromString(final String string) {
        return new FederationID(UUID.fromString(string));
    }

    /**
     * A total order of federations, the same on every endpoint.
     */
    public boolean lessThanOrEqualTo(final FederationID federationID) {
        return uuid.toString().compareTo(federationID.uuid.toString()) <= 0;
    }

    public String getFileName() {
        return uuid.toString();
    }

    public byte[] toByteArray() {
        return uuid.toString().getBytes(StandardCharsets.UTF_8);
    }
}
