/*
 * Immutable pair of a playback position and the time it was set, with JSON conversion under short
 * keys and value equality over both fields.
 */
package io.miviVia.message;

import org.json.JSONObject;

/**
 * A position in some media content (where playback stopped) and when it was set.
 */
public final class MediaMarker {

    private static final String MARKER = "a";
    private static final String WHEN = "b";

    public final long marker;
    public final long when;

    public MediaMarker(final long marker, final long when) {
        this.marker = marker;
        this.when = when;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(MARKER, marker).put(WHEN, when);
    }

    public static MediaMarker fromJSON(final JSONObject json) {
        // Both keys are required; getLong throws JSONException when either is absent.
        return new MediaMarker(json.getLong(MARKER), json.getLong(WHEN));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaMarker that = (MediaMarker) o;
        return marker == that.marker && when == that.when;
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with the factor 31, matching equals over marker and when.
        return Long.hashCode(marker) * 31 + Long.hashCode(when);
    }

    @Override
    public String toString() {
        // toString(0) yields the compact JSON text.
        return toJSON().toString(0);
    }
}
