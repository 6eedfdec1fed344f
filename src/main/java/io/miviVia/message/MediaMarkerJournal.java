/*
 * Maps each root chunk ID to its latest MediaMarker in a concurrent map. setMediaMarker compares
 * setting times inside one atomic compute for the key, and only an accepted change calls
 * MessageFactory.writeBackMediaMarkers. createCopy and the JSON methods move the whole map, and
 * equality compares the maps.
 */
package io.miviVia.message;

import io.miviVia.content.RootChunkID;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The media marker of each piece of content, newest setting wins. An accepted change schedules the
 * journal's save through MessageFactory.
 */
public final class MediaMarkerJournal {

    private static final String MEDIA_MARKERS = "a";

    public final ConcurrentMap<RootChunkID, MediaMarker> mediaMarkers = new ConcurrentHashMap<>();

    public MediaMarkerJournal() {
    }

    /**
     * @return the marker, or 0 (the start) when none was set
     */
    public long getMediaMarker(final RootChunkID rootChunkID) {
        final MediaMarker mediaMarker = mediaMarkers.get(rootChunkID);
        return (mediaMarker != null) ? mediaMarker.marker : 0;
    }

    /**
     * Accepts the marker only when it is newer than the one held.
     *
     * @return true when the marker was accepted
     */
    public boolean setMediaMarker(final RootChunkID rootChunkID, final long marker, final long when) {
        final MediaMarker mediaMarker = new MediaMarker(marker, when);
        // A one-element array lets the compute lambda report its decision, since a lambda cannot
        // assign a local variable.
        final boolean[] accepted = new boolean[1];
        mediaMarkers.compute(rootChunkID, (key, current) -> {
            // Strictly newer wins: with a held time of 100, a setting at 100 is rejected and one
            // at 101 replaces it, whatever the position.
            if ((current == null) || (when > current.when)) {
                accepted[0] = true;
                return mediaMarker;
            }
            return current;
        });
        if (accepted[0]) {
            // Runs after compute has returned, so the save is requested outside the map's per-key
            // update and once per accepted change.
            MessageFactory.writeBackMediaMarkers();
        }
        return accepted[0];
    }

    public MediaMarkerJournal createCopy() {
        final MediaMarkerJournal result = new MediaMarkerJournal();
        // The copy gets its own map but shares the MediaMarker objects, which have only final
        // fields.
        result.mediaMarkers.putAll(mediaMarkers);
        return result;
    }

    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        mediaMarkers.forEach((rootChunkID, mediaMarker) -> map.put(rootChunkID.toString(), mediaMarker.toJSON()));
        return new JSONObject().put(MEDIA_MARKERS, map);
    }

    public static MediaMarkerJournal fromJSON(final JSONObject json) {
        final MediaMarkerJournal result = new MediaMarkerJournal();
        // Unlike FederationJournal, a missing key here makes getJSONObject throw JSONException.
        final JSONObject map = json.getJSONObject(MEDIA_MARKERS);
        map.keySet().forEach(key -> result.mediaMarkers.put(RootChunkID.fromString(key), MediaMarker.fromJSON(map.getJSONObject(key))));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mediaMarkers.equals(((MediaMarkerJournal) o).mediaMarkers);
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
