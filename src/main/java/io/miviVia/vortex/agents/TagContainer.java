/*
 * Maps tags to change times in a concurrent map and writes them as JSON, keyed by each tag's
 * compact JSON text.
 */
package io.miviVia.vortex.agents;

import io.miviVia.tag.Tag;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A set of tags with the time of each one's change.
 */
public final class TagContainer {

    private static final String TAGS = "a";

    private final ConcurrentMap<Tag, Long> tags = new ConcurrentHashMap<>();

    public TagContainer() {
    }

    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        // Tags whose JSON text is identical would share one key here.
        tags.forEach((tag, when) -> map.put(tag.toJSON().toString(0), when));
        return new JSONObject().put(TAGS, map);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
