package io.miviVia.content;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one body part of a HyperContent. Its string form is the UUID.
 */
public final class BodyPartID {

    private final UUID uuid;

    /**
     * A new unique ID.
     */
    public BodyPartID() {
        this(UUID.randomUUID());
    }

    private BodyPartID(final UUID uuid) {
        this.uuid = uuid;
    }

    public static BodyPartID fromString(final String string) {
        return new BodyPartID(UUID.fromString(string));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((BodyPartID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
