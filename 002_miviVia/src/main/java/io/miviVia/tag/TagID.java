package io.miviVia.tag;

import java.util.Objects;
import java.util.UUID;

/** Identifies one issued tag, so that endpoints carrying the same tag can be matched. */
public final class TagID {

    private final UUID uuid;

    public TagID() {
        this(UUID.randomUUID());
    }

    private TagID(final UUID uuid) {
        this.uuid = uuid;
    }

    public static TagID fromString(final String string) {
        return new TagID(UUID.fromString(string));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((TagID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
