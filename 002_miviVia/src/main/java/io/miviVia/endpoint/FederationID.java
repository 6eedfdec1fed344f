package io.miviVia.endpoint;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a federation: the endpoints of one owner.
 */
public final class FederationID {

    public final UUID uuid;

    public FederationID() {
        this(UUID.randomUUID());
    }

    private FederationID(final UUID uuid) {
        this.uuid = uuid;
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

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((FederationID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
