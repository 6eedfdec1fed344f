package io.miviVia.vortex.agents;

import io.miviVia.message.MessageID;

import java.util.Objects;

/**
 * A message ID that sorts: by its owner's ID text, then by its UUID text. The order is total and
 * agrees with equals.
 */
public final class ComparableMessageID implements Comparable<ComparableMessageID> {

    public final MessageID messageID;

    public ComparableMessageID(final MessageID messageID) {
        this.messageID = Objects.requireNonNull(messageID, "messageID");
    }

    @Override
    public int compareTo(final ComparableMessageID other) {
        final int byOwner = messageID.getOwner().toString().compareTo(other.messageID.getOwner().toString());
        if (byOwner != 0) return byOwner;
        return messageID.getUuid().toString().compareTo(other.messageID.getUuid().toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return messageID.equals(((ComparableMessageID) o).messageID);
    }

    @Override
    public int hashCode() {
        return messageID.hashCode();
    }

    @Override
    public String toString() {
        return messageID.toString();
    }
}
