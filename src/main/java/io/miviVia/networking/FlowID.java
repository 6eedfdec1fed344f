/*
 * Identifies a flow by an ordered pair of UUIDs, so source-to-destination and
 * destination-to-source are different flows. toString and fromString convert it to and from the
 * text form source_destination.
 */
package io.miviVia.networking;

import java.util.Objects;
import java.util.UUID;

/** Names the flow of packets between a source and a destination. */
public final class FlowID {

    private static final String SEPARATOR = "_";

    private final UUID sourceUUID;
    private final UUID destinationUUID;

    public FlowID(final UUID sourceUUID, final UUID destinationUUID) {
        this.sourceUUID = sourceUUID;
        this.destinationUUID = destinationUUID;
    }

    public static FlowID fromString(final String string) {
        // UUID text holds hyphens but no underscore, so a well-formed string splits into exactly
        // two parts. A string without the separator throws ArrayIndexOutOfBoundsException at
        // parts[1].
        final String[] parts = string.split(SEPARATOR);
        return new FlowID(UUID.fromString(parts[0]), UUID.fromString(parts[1]));
    }

    @Override
    public String toString() {
        return sourceUUID + SEPARATOR + destinationUUID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlowID flowID = (FlowID) o;
        // Both UUIDs must match in their order. hashCode uses the same pair, so equal flows hash
        // alike.
        return sourceUUID.equals(flowID.sourceUUID) && destinationUUID.equals(flowID.destinationUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceUUID, destinationUUID);
    }
}
