package io.miviVia.endpoint;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one endpoint; created once on its first start.
 */
public final class EndpointID {

    public final UUID uuid;

    public EndpointID() {
        this(UUID.randomUUID());
    }

    private EndpointID(final UUID uuid) {
        this.uuid = uuid;
    }

    public static EndpointID fromString(final String string) {
        return new EndpointID(UUID.fromString(string));
    }

    public String getFileName() {
        return uuid.toString();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((EndpointID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
