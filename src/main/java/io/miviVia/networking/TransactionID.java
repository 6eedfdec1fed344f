/*
 * Wraps a UUID as a transaction identifier: the no-argument constructor draws a random one, and
 * fromString parses one back from text.
 */
package io.miviVia.networking;

import io.miviVia.common.UniqueID;

import java.util.UUID;

/** Matches a reply to its request. */
public final class TransactionID extends UniqueID {

    public TransactionID() {
        this(UUID.randomUUID());
    }

    private TransactionID(final UUID uuid) {
        super(uuid);
    }

    public static TransactionID fromString(final String string) {
        return new TransactionID(UUID.fromString(string));
    }
}
