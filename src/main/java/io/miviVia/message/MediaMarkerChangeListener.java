package io.miviVia.message;

import io.miviVia.content.RootChunkID;

/** Told when the media marker of some content changes. */
public interface MediaMarkerChangeListener {

    void mediaMarkerChanged(RootChunkID rootChunkID, long marker);
}
