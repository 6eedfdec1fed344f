package io.miviVia.content;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies the content a RootChunk describes.
 */
public final class RootChunkID {

    private final UUID uuid;

    public RootChunkID() {
        this(UUID.randomUUID());
    }

    private RootChunkID(final UUID uuid) {
        this.uuid = uuid;
    }

    public static RootChunkID fromString(final String string) {
        return new RootChunkID(UUID.fromString(string));
    }

    /**
     * @return a name for the files kept for this content
     */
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
        return uuid.equals(((RootChunkID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
