package io.miviVia.vortex.agents;

import io.miviVia.tag.Tag;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A set of tags with the time of each one's change; for one tag the latest time is kept.
 */
public final class TagContainer {

    // Short JSON keys.
    private static final String TAGS = "a";

    private final ConcurrentMap<Tag, Long> tags = new ConcurrentHashMap<>();

    public TagContainer() {
    }

    /**
     * Records the tag, or moves its time forward when it is held with an earlier one.
     *
     * @return true when the tag or its time changed
     */
    public boolean add(final Tag tag, final long when) {
        final boolean[] changed = new boolean[1];
        tags.compute(tag, (key, current) -> {
            if ((current == null) || (when > current)) {
                changed[0] = true;
                return when;
            }
            return current;
        });
        return changed[0];
    }

    /**
     * @return a read-only view of each tag and the time of its change
     */
    public Map<Tag, Long> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        tags.forEach((tag, when) -> map.put(tag.toJSON().toString(0), when));
        return new JSONObject().put(TAGS, map);
    }

    public static TagContainer fromJSON(final JSONObject json) {
        final TagContainer result = new TagContainer();
        final JSONObject map = json.getJSONObject(TAGS);
        map.keySet().forEach(tagString -> result.add(Tag.fromJSON(new JSONObject(tagString)), map.getLong(tagString)));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return tags.equals(((TagContainer) o).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
