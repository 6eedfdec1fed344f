package io.miviVia.tag;

import io.miviVia.common.UniqueID;

import java.util.UUID;

/** Identifies one issued tag, so that endpoints carrying the same tag can be matched. */
public final class TagID extends UniqueID {

    public TagID() {
        this(UUID.randomUUID());
    }

    private TagID(final UUID uuid) {
        super(uuid);
    }

    public static TagID fromString(final String string) {
        return new TagID(UUID.fromString(string));
    }
}
