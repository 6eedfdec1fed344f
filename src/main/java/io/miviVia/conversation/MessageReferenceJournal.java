package io.miviVia.conversation;

import io.miviVia.message.MessageID;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * The messages a conversation references, each with the time it was added and the message it
 * replies to; removals are kept so that the latest change wins when journals are merged.
 */
public final class MessageReferenceJournal {

    private static final String REFERENCES = "a";
    private static final String DELETED_REFERENCES = "b";
    private static final String PARENTS = "c";

    private final ConcurrentMap<MessageID, Long> references = new ConcurrentHashMap<>();
    private final ConcurrentMap<MessageID, Long> deletedReferences = new ConcurrentHashMap<>();
    private final ConcurrentMap<MessageID, MessageID> parents = new ConcurrentHashMap<>();

    /**
     * @return true when the reference is new, or newer than its removal
     */
    public synchronized boolean addReference(final MessageID messageID, final MessageID parentMessageID, final long when) {
        final Long deleted = deletedReferences.get(messageID);
        if ((deleted != null && deleted > when) || references.containsKey(messageID)) return false;
        deletedReferences.remove(messageID);
        references.put(messageID, when);
        if (parentMessageID != null) parents.put(messageID, parentMessageID);
        return true;
    }

    /**
     * @return true when the reference was there and is not newer than the removal
     */
    public synchronized boolean deleteReference(final MessageID messageID, final long when) {
        final Long added = references.get(messageID);
        if (added == null || added > when) return false;
        references.remove(messageID);
        parents.remove(messageID);
        deletedReferences.put(messageID, when);
        return true;
    }

    /**
     * Forgets the removals of the messages the test refuses, as a copy from another endpoint is
     * merged.
     */
    public void dropDeletions(final Predicate<MessageID> refused) {
        deletedReferences.keySet().removeIf(refused);
    }

    public boolean referencesMessage(final MessageID messageID) {
        return references.containsKey(messageID);
    }

    /**
     * @return the message the referenced message replies to, or null
     */
    public MessageID getParentMessageID(final MessageID messageID) {
        return parents.get(messageID);
    }

    public List<MessageID> getMessageIDs() {
        return new ArrayList<>(references.keySet());
    }

    /**
     * Takes the other journal's changes where they are newer.
     *
     * @return the IDs of the messages that were added
     */
    public synchronized List<MessageID> applyJournalFrom(final MessageReferenceJournal journal) {
        final List<MessageID> added = new ArrayList<>();
        journal.deletedReferences.forEach(this::deleteReference);
        journal.references.forEach((messageID, when) -> {
            if (addReference(messageID, journal.parents.get(messageID), when)) added.add(messageID);
        });
        return added;
    }

    public JSONObject toJSON() {
        final JSONObject referenceMap = new JSONObject();
        references.forEach((messageID, when) -> referenceMap.put(messageID.toString(), when));
        final JSONObject deletedMap = new JSONObject();
        deletedReferences.forEach((messageID, when) -> deletedMap.put(messageID.toString(), when));
        final JSONObject parentMap = new JSONObject();
        parents.forEach((messageID, parentID) -> parentMap.put(messageID.toString(), parentID.toString()));
        return new JSONObject().put(REFERENCES, referenceMap).put(DELETED_REFERENCES, deletedMap).put(PARENTS, parentMap);
    }

    public static MessageReferenceJournal fromJSON(final JSONObject json) {
        final MessageReferenceJournal result = new MessageReferenceJournal();
        final JSONObject referenceMap = json.getJSONObject(REFERENCES);
        referenceMap.keySet().forEach(key -> result.references.put(MessageID.fromString(key), referenceMap.getLong(key)));
        final JSONObject deletedMap = json.getJSONObject(DELETED_REFERENCES);
        deletedMap.keySet().forEach(key -> result.deletedReferences.put(MessageID.fromString(key), deletedMap.getLong(key)));
        final JSONObject parentMap = json.getJSONObject(PARENTS);
        parentMap.keySet().forEach(key -> result.parents.put(MessageID.fromString(key), MessageID.fromString(parentMap.getString(key))));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageReferenceJournal that = (MessageReferenceJournal) o;
        return references.equals(that.references) && deletedReferences.equals(that.deletedReferences) && parents.equals(that.parents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(references, deletedReferences, parents);
    }
}
