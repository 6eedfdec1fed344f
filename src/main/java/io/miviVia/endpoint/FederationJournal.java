/*
 * Records each outcast federation with a long time in a concurrent map and answers whether a
 * federation is among them. toJSON writes the map as one nested object from federation ID text to
 * time, fromJSON reads it back, and equality compares the maps.
 */
package io.miviVia.endpoint;

import org.json.JSONObject;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The federations my federation outcast, with when: their endpoints and messages are never taken
 * back.
 */
public final class FederationJournal {

    private static final String OUTCASTS = "a";

    private final ConcurrentMap<FederationID, Long> outcasts = new ConcurrentHashMap<>();

    public boolean isOutcast(final FederationID federationID) {
        // Only membership counts here; the recorded time is not consulted.
        return outcasts.containsKey(federationID);
    }

    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        outcasts.forEach((federationID, when) -> map.put(federationID.toString(), when));
        return new JSONObject().put(OUTCASTS, map);
    }

    public static FederationJournal fromJSON(final JSONObject json) {
        final FederationJournal result = new FederationJournal();
        // A missing outcasts key yields an empty journal rather than an error.
        final JSONObject map = json.optJSONObject(OUTCASTS, new JSONObject());
        map.keySet().forEach(key -> result.outcasts.put(FederationID.fromString(key), map.getLong(key)));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return outcasts.equals(((FederationJournal) o).outcasts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(outcasts);
    }
}
