/*
 * Records deleted conversations with their deletion times in an insertion-ordered map that drops
 * its oldest entry once more than 1000 are held. Adding, checking and serialising all lock the
 * journal, so one instance can be shared across threads. toJSON writes entries oldest first, and
 * fromJSON replays them in that order, so a round trip keeps which entry is evicted next.
 */
package io.miviVia.conversation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The conversations deleted here, with when, the latest 1000 of them; kept so that a deleted
 * conversation is not taken back from an endpoint that still holds it.
 */
public final class DeletedConversationsJournal {

    private static final int MAXIMUM_DELETED_CONVERSATIONS = 1000;

    private static final String CONVERSATION_ID = "a";
    private static final String WHEN = "b";

    private final Map<ConversationID, Long> deletedConversations = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<ConversationID, Long> eldest) {
            // Runs after each insertion, so adding the 1001st entry removes the earliest-inserted
            // one; lookups do not reorder the map.
            return size() > MAXIMUM_DELETED_CONVERSATIONS;
        }
    };

    public synchronized boolean addDeletedConversation(final ConversationID conversationID, final long when) {
        // A repeated deletion keeps its first time and its place in the eviction order, and
        // returns false.
        return deletedConversations.putIfAbsent(conversationID, when) == null;
    }

    public synchronized boolean isDeleted(final ConversationID conversationID) {
        return deletedConversations.containsKey(conversationID);
    }

    public synchronized JSONArray toJSON() {
        final JSONArray result = new JSONArray();
        deletedConversations.forEach((conversationID, when) -> result.put(new JSONObject().put(CONVERSATION_ID, conversationID.toJSON()).put(WHEN, when)));
        return result;
    }

    public static DeletedConversationsJournal fromJSON(final JSONArray json) {
        final DeletedConversationsJournal result = new DeletedConversationsJournal();
        for (int i = 0; i < json.length(); i++) {
            final JSONObject entry = json.getJSONObject(i);
            // put runs the same eviction, so an array of more than 1000 entries keeps only its
            // last 1000.
            result.deletedConversations.put(ConversationID.fromJSON(entry.getJSONObject(CONVERSATION_ID)), entry.getLong(WHEN));
        }
        return result;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return deletedConversations.equals(((DeletedConversationsJournal) o).deletedConversations);
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(deletedConversations);
    }
}
