/*
 * Holds one endpoint ID with a timestamp and round-trips it through JSON under one-letter keys.
 * Equality and hash use both fields, so the same endpoint at two times counts as two different
 * entries.
 */
package io.miviVia.vortex.agents;

import io.miviVia.endpoint.EndpointID;
import org.json.JSONObject;

import java.util.Objects;

/**
 * The state of one endpoint I hold, in its federation's list: its ID and when its record last
 * changed.
 */
public final class EndpointStateContainer {

    /**
     * toJSON and fromJSON must share these keys.
     */
    private static final String ENDPOINT_ID = "a";
    private static final String LAST_CHANGED = "b";

    public final EndpointID endpointID;
    public final long lastChanged;

    public EndpointStateContainer(final EndpointID endpointID, final long lastChanged) {
        // A null ID is rejected at once; any long is accepted as the time.
        this.endpointID = Objects.requireNonNull(endpointID, "endpointID");
        this.lastChanged = lastChanged;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(ENDPOINT_ID, endpointID.toString()).put(LAST_CHANGED, lastChanged);
    }

    public static EndpointStateContainer fromJSON(final JSONObject json) {
        // org.json's getString and getLong throw JSONException when a key is missing.
        return new EndpointStateContainer(EndpointID.fromString(json.getString(ENDPOINT_ID)), json.getLong(LAST_CHANGED));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EndpointStateContainer that = (EndpointStateContainer) o;
        return lastChanged == that.lastChanged && endpointID.equals(that.endpointID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointID, lastChanged);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
