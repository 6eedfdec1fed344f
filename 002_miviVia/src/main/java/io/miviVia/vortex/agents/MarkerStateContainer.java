package io.miviVia.vortex.agents;

import io.miviVia.content.RootChunkID;
import io.miviVia.message.MediaMarker;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The media markers of one conversation's content, by the content's root chunk ID.
 */
public final class MarkerStateContainer {

    // Short JSON keys.
    private static final String MEDIA_MARKERS = "a";

    public final ConcurrentMap<RootChunkID, MediaMarker> mediaMarkers = new ConcurrentHashMap<>();

    public MarkerStateContainer() {
    }

    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        mediaMarkers.forEach((rootChunkID, mediaMarker) -> map.put(rootChunkID.toString(), mediaMarker.toJSON()));
        return new JSONObject().put(MEDIA_MARKERS, map);
    }

    public static MarkerStateContainer fromJSON(final JSONObject json) {
        final MarkerStateContainer result = new MarkerStateContainer();
        final JSONObject map = json.getJSONObject(MEDIA_MARKERS);
        map.keySet().forEach(key -> result.mediaMarkers.put(RootChunkID.fromString(key), MediaMarker.fromJSON(map.getJSONObject(key))));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mediaMarkers.equals(((MarkerStateContainer) o).mediaMarkers);
    }

    @Override
    public int hashCode() {
        return mediaMarkers.hashCode();
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
