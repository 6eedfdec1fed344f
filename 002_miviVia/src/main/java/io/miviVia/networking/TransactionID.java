package io.miviVia.networking;

import java.util.Objects;
import java.util.UUID;

/** Matches a reply to its request. */
public final class TransactionID {

    private final UUID uuid;

    public TransactionID() {
        this(UUID.randomUUID());
    }

    private TransactionID(final UUID uuid) {
        this.uuid = uuid;
    }

    public static TransactionID fromString(final String string) {
        return new TransactionID(UUID.fromString(string));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((TransactionID) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
