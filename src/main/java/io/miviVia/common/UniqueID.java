package io.miviVia.common;

import java.util.Objects;
import java.util.UUID;

/**
 * What the IDs that are a plain UUID share: their string form is the UUID, and IDs of one kind
 * are equal by it.
 */
public abstract class UniqueID {

    public final UUID uuid;

    protected UniqueID(final UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((UniqueID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
