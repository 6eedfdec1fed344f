package io.miviVia.content;

import io.miviVia.common.UniqueID;

import java.util.UUID;

/**
 * Identifies the content a RootChunk describes.
 */
public final class RootChunkID extends UniqueID {

    public RootChunkID() {
        this(UUID.randomUUID());
    }

    private RootChunkID(final UUID uuid) {
        super(uuid);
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
}
