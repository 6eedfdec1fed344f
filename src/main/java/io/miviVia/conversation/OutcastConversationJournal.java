/*
 * Records, for each outcast conversation ID, the time it was outcast, in a concurrent map. Once a
 * conversation is recorded, later adds are refused, so the first time is kept. The journal turns
 * to and from a JSON object keyed by each ID's string form, and it compares and hashes by that map
 * alone.
 */
package io.miviVia.conversation;

import org.json.JSONObject;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The conversations my federation outcast, with when; kept so that they are never taken back.
 */
public final class OutcastConversationJournal {

    private final ConcurrentMap<ConversationID, Long> outcasts = new ConcurrentHashMap<>();

    /**
     * @return true when the conversation was not outcast before
     */
    public boolean addOutcast(final ConversationID conversationID, final long when) {
        // putIfAbsent keeps the earlier entry. A second add of the same conversation with a later
        // time returns false and leaves the first time in place.
        return outcasts.putIfAbsent(conversationID, when) == null;
    }

    public boolean isOutcast(final ConversationID conversationID) {
        return outcasts.containsKey(conversationID);
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        outcasts.forEach((conversationID, when) -> result.put(conversationID.toString(), when));
        return result;
    }

    public static OutcastConversationJournal fromJSON(final JSONObject json) {
        final OutcastConversationJournal result = new OutcastConversationJournal();
        // Each key must parse back through ConversationID.fromString, and each value must be a
        // number, or getLong throws and the whole load fails.
        json.keySet().forEach(key -> result.outcasts.put(ConversationID.fromString(key), json.getLong(key)));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return outcasts.equals(((OutcastConversationJournal) o).outcasts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(outcasts);
    }
}
