package io.miviVia.content;

import io.miviVia.common.UniqueID;

import java.util.UUID;

/**
 * Identifies one body part of a HyperContent. Its string form is the UUID.
 */
public final class BodyPartID extends UniqueID {

    /**
     * A new unique ID.
     */
    public BodyPartID() {
        this(UUID.randomUUID());
    }

    private BodyPartID(final UUID uuid) {
        super(uuid);
    }

    public static BodyPartID fromString(final String string) {
        return new BodyPartID(UUID.fromString(string));
    }
}
