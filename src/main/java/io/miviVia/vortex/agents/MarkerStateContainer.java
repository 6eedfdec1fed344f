/*
 * Wraps a MediaMarkerJournal and hands its JSON form, equality, hash and text all to it, so two
 * containers are equal exactly when their journals are.
 */
package io.miviVia.vortex.agents;

import io.miviVia.message.MediaMarkerJournal;
import org.json.JSONObject;

/**
 * The media markers of one conversation's content, by the content's root chunk ID, kept as a
 * MediaMarkerJournal is.
 */
public final class MarkerStateContainer {

    public final MediaMarkerJournal mediaMarkers;

    public MarkerStateContainer() {
        // The public constructor starts with an empty journal; the private one is used only by
        // fromJSON to adopt the parsed journal.
        this(new MediaMarkerJournal());
    }

    private MarkerStateContainer(final MediaMarkerJournal mediaMarkers) {
        this.mediaMarkers = mediaMarkers;
    }

    public JSONObject toJSON() {
        return mediaMarkers.toJSON();
    }

    public static MarkerStateContainer fromJSON(final JSONObject json) {
        return new MarkerStateContainer(MediaMarkerJournal.fromJSON(json));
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
        return mediaMarkers.toString();
    }
}
