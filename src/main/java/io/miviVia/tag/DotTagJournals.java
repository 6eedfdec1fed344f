/*
 * Holds two maps of TagJournal, one keyed by message and one by conversation, and converts them to
 * a JSON object with one nested object per map, keyed by the IDs' string forms. fromJSON rebuilds
 * both maps through the ID fromString methods and TagJournal.fromJSON. equals and hashCode compare
 * journals through their active and deleted tag references, so two instances with the same content
 * match whatever their map order.
 */
package io.miviVia.tag;

import io.miviVia.conversation.ConversationID;
import io.miviVia.message.MessageID;
import org.json.JSONObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The dot tags of my federation, which never leave it: for each message the dot tags put on it,
 * and for each conversation the dot tags of the messages it collects.
 */
public final class DotTagJournals {

    /**
     * Renaming a key makes fromJSON find no object under it, so that map starts empty.
     */
    private static final String MESSAGE_JOURNALS = "a";
    private static final String CONVERSATION_JOURNALS = "b";

    /**
     * Package-private so that DotTagFactory reads and updates the maps directly; the concurrent
     * maps allow this from many threads.
     */
    final ConcurrentMap<MessageID, TagJournal> messageJournals = new ConcurrentHashMap<>();
    final ConcurrentMap<ConversationID, TagJournal> conversationJournals = new ConcurrentHashMap<>();

    DotTagJournals() {
    }

    public JSONObject toJSON() {
        final JSONObject messages = new JSONObject();
        // IDs become object keys through toString and are read back with fromString.
        messageJournals.forEach((messageID, journal) -> messages.put(messageID.toString(), journal.toJSON()));
        final JSONObject conversations = new JSONObject();
        conversationJournals.forEach((conversationID, journal) -> conversations.put(conversationID.toString(), journal.toJSON()));
        return new JSONObject().put(MESSAGE_JOURNALS, messages).put(CONVERSATION_JOURNALS, conversations);
    }

    /**
     * A missing key leaves its map empty.
     */
    public static DotTagJournals fromJSON(final JSONObject json) {
        final DotTagJournals result = new DotTagJournals();
        final JSONObject messages = json.optJSONObject(MESSAGE_JOURNALS);
        if (messages != null) {
            messages.keySet().forEach(key -> result.messageJournals.put(MessageID.fromString(key), TagJournal.fromJSON(messages.getJSONObject(key))));
        }
        final JSONObject conversations = json.optJSONObject(CONVERSATION_JOURNALS);
        if (conversations != null) {
            conversations.keySet().forEach(key -> result.conversationJournals.put(ConversationID.fromString(key),
                    TagJournal.fromJSON(conversations.getJSONObject(key))));
        }
        return result;
    }

    /**
     * Journals are compared by their entries, as TagJournal has no equals of its own.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DotTagJournals that = (DotTagJournals) o;
        return sameJournals(messageJournals, that.messageJournals) && sameJournals(conversationJournals, that.conversationJournals);
    }

    private static <K> boolean sameJournals(final Map<K, TagJournal> a, final Map<K, TagJournal> b) {
        // Checking sizes first lets the loop look only at a's keys: when the sizes are equal and
        // every key of a is found in b, b holds no extra key.
        if (a.size() != b.size()) return false;
        for (Map.Entry<K, TagJournal> entry : a.entrySet()) {
            final TagJournal other = b.get(entry.getKey());
            // A key absent from b gives null and ends the comparison.
            if (other == null || !entry.getValue().activeTagReferences.equals(other.activeTagReferences)
                    || !entry.getValue().deletedTagReferences.equals(other.deletedTagReferences)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(journalsHashCode(messageJournals), journalsHashCode(conversationJournals));
    }

    private static <K> int journalsHashCode(final Map<K, TagJournal> map) {
        int result = 0;
        for (Map.Entry<K, TagJournal> entry : map.entrySet()) {
            final TagJournal journal = entry.getValue();
            // Each entry adds its key hash XOR its journal hash, and addition ignores order, so
            // equal maps give equal sums in any iteration order.
            result += entry.getKey().hashCode() ^ Objects.hash(journal.activeTagReferences, journal.deletedTagReferences);
        }
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
