/*
 * Holds one conversation's settings, the federations subscribed to it with the time each joined,
 * its message references and its public message tags, and turns the whole into JSON and back. A
 * conversation is either made for my own federation by the package-private constructor or rebuilt
 * by fromJSON; merge then folds another copy's subscribers, tags and references into this one,
 * adding subscribers and never moving lastChanged backwards. The subscriber map and lastChanged
 * are changed under the object's monitor, while the message journal is also read without it.
 * Equality and hashing use only the conversation ID.
 */
package io.miviVia.conversation;

import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A conversation: its owner's settings, the federations subscribed to it with the time each
 * joined, and the messages it references. Conversations are equal by their ID.
 */
public final class Conversation {

    /**
     * One-letter keys of the JSON form; renaming one stops fromJSON from reading conversations
     * already stored under the old key.
     */
    private static final String CONVERSATION_ID = "a";
    private static final String TITLE = "b";
    private static final String HYPER_CONTENT = "c";
    private static final String CONVERSATION_TYPE = "d";
    private static final String POST = "e";
    private static final String ALLOWS_REPLIES = "f";
    private static final String STAR_DROP = "g";
    private static final String NO_INTRODUCTION = "h";
    private static final String SUBSCRIBERS = "i";
    private static final String MESSAGE_REFERENCES = "j";
    private static final String PUBLIC_MESSAGE_TAGS = "k";
    private static final String LAST_CHANGED = "l";

    /**
     * Not final because fromJSON fills in a bare instance after construction.
     */
    private ConversationID conversationID;
    private String title;
    private HyperContent hyperContent;
    private ConversationType conversationType = ConversationType.standard;
    private boolean post;
    private boolean allowsReplies = true;
    private boolean starDrop;
    private boolean noIntroduction;
    /**
     * Keeps insertion order, which getSubscriberReferences, getSyntheticTitle and toJSON follow.
     * Guarded by this object's monitor.
     */
    private final Map<FederationID, Long> subscribers = new LinkedHashMap<>();
    private MessageReferenceJournal messageReferenceJournal = new MessageReferenceJournal();
    private TagJournal publicMessageTags = new TagJournal();
    private long lastChanged;

    /**
     * Only fromJSON uses this; it sets every field, but hyperContent stays null when the JSON has
     * none.
     */
    private Conversation() {
    }

    /**
     * A new conversation owned by my federation, which subscribes to it at once.
     */
    Conversation(final String title, final ConversationType conversationType, final boolean allowsReplies, final boolean post,
                 final boolean starDrop, final boolean noIntroduction, final long when) {
        // The ID is built from my federation ID, which makes my federation the owner and so gives
        // it moderator rights.
        this.conversationID = new ConversationID(EndpointFactory.getMyFederationID());
        this.hyperContent = new HyperContent();
        this.title = title;
        this.conversationType = conversationType;
        this.allowsReplies = allowsReplies;
        this.post = post;
        this.starDrop = starDrop;
        this.noIntroduction = noIntroduction;
        this.lastChanged = when;
        // My federation becomes a subscriber with the creation time, so getTimeJoined for it is
        // not negative; handlePutConversation on my other endpoints needs that to keep the copy.
        subscribers.put(EndpointFactory.getMyFederationID(), when);
    }

    public ConversationID getConversationID() {
        return conversationID;
    }

    public boolean isOwner(final FederationID federationID) {
        return conversationID.isOwner(federationID);
    }

    /**
     * @return the title, or null when the owner gave none
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the names of up to count subscribers other than my federation, for a conversation
     * without a title
     */
    public String getSyntheticTitle(final int count) {
        // Names are collected in subscriber order, skipping my own federation. With count 2 and
        // subscribers me, A, B, C the result is "A, B".
        final List<String> names = new ArrayList<>();
        getSubscriberReferences().forEach(federationID -> {
            if (names.size() < count && !federationID.equals(EndpointFactory.getMyFederationID())) {
                final Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(federationID);
                // When no primary endpoint is held for the federation, the federation ID's string
                // form stands in for the name.
                names.add(endpoint != null ? endpoint.getEndpointName() : federationID.toString());
            }
        });
        // An empty string when no other federation subscribes or count is 0 or less.
        return String.join(", ", names);
    }

    public HyperContent getHyperContent() {
        return hyperContent;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public boolean isPost() {
        return post;
    }

    public boolean isAllowsReplies() {
        return allowsReplies;
    }

    public boolean isStarDrop() {
        return starDrop;
    }

    public boolean isNoIntroduction() {
        return noIntroduction;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public synchronized Collection<FederationID> getSubscriberReferences() {
        // The copy is taken under the lock, so callers can iterate it without holding the lock.
        return new ArrayList<>(subscribers.keySet());
    }

    /**
     * @return when the federation joined, or -1 when it is no subscriber
     */
    public synchronized long getTimeJoined(final FederationID federationID) {
        // Returns -1 for a federation that is not a subscriber; handlePutConversation tests the
        // result with >= 0.
        return subscribers.getOrDefault(federationID, -1L);
    }

    /**
     * @return true when the federation is new here
     */
    synchronized boolean addSubscriber(final FederationID federationID, final long when) {
        // A federation already present keeps its first join time and the later one is ignored.
        if (subscribers.containsKey(federationID)) return false;
        subscribers.put(federationID, when);
        // Math.max keeps lastChanged from going back: with lastChanged 500 and when 300 it stays
        // 500.
        lastChanged = Math.max(lastChanged, when);
        return true;
    }

    public boolean referencesMessage(final MessageID messageID) {
        return messageReferenceJournal.referencesMessage(messageID);
    }

    /**
     * @return the messages referenced, less those my federation outcast
     */
    public List<MessageID> getMessageIDs() {
        final List<MessageID> messageIDs = messageReferenceJournal.getMessageIDs();
        // Outcasts are filtered only when read, so the journal still holds them and toJSON still
        // writes them.
        messageIDs.removeAll(MessageFactory.getOutcasts());
        return messageIDs;
    }

    public MessageReferenceJournal getMessageReferenceJournal() {
        return messageReferenceJournal;
    }

    /**
     * @return true when messages carrying the tag are collected in this conversation
     */
    public boolean containsPublicMessageTag(final Tag tag) {
        return publicMessageTags.containsTag(tag);
    }

    /**
     * @return true when messages carrying the hash or star tag are now collected here
     */
    synchronized boolean addPublicMessageTag(final Tag tag, final long when) {
        // lastChanged is raised even when the tag was already there and addTag reports no change.
        lastChanged = Math.max(lastChanged, when);
        return publicMessageTags.addTag(tag, when);
    }

    /**
     * Takes what the other copy of this conversation knows and I do not: subscribers, public
     * message tags and message references.
     *
     * @return the IDs of the messages that were added
     */
    synchronized List<MessageID> merge(final Conversation conversation) {
        // Each entry goes through addSubscriber, so federations already present keep their own
        // join time and only new ones take the copy's time.
        conversation.subscribers.forEach(this::addSubscriber);
        publicMessageTags.applyJournalFrom(conversation.publicMessageTags);
        lastChanged = Math.max(lastChanged, conversation.lastChanged);
        // Only the added IDs come back; removals show up when the caller compares getMessageIDs
        // before and after, as ConversationFactory.referencesChanged does.
        return mergeMessageReferences(conversation.messageReferenceJournal);
    }

    /**
     * Takes the message references of another copy, as merge does.
     */
    synchronized List<MessageID> mergeMessageReferences(final MessageReferenceJournal journal) {
        return messageReferenceJournal.applyJournalFrom(journal);
    }

    /**
     * Synchronized so the subscriber map cannot change while it is being written out.
     */
    public synchronized JSONObject toJSON() {
        final JSONObject subscriberMap = new JSONObject();
        // Subscribers are written as an object mapping each federation ID's string form to its
        // join time; fromJSON reads it back with FederationID.fromString.
        subscribers.forEach((federationID, when) -> subscriberMap.put(federationID.toString(), when));
        final JSONObject result = new JSONObject().put(CONVERSATION_ID, conversationID.toJSON()).put(CONVERSATION_TYPE, conversationType.name())
                .put(POST, post).put(ALLOWS_REPLIES, allowsReplies).put(STAR_DROP, starDrop).put(NO_INTRODUCTION, noIntroduction)
                .put(SUBSCRIBERS, subscriberMap).put(MESSAGE_REFERENCES, messageReferenceJournal.toJSON())
                .put(PUBLIC_MESSAGE_TAGS, publicMessageTags.toJSON()).put(LAST_CHANGED, lastChanged);
        // Title and content are left out when null, and fromJSON then leaves them null.
        if (title != null) result.put(TITLE, title);
        if (hyperContent != null) result.put(HYPER_CONTENT, hyperContent.toJSON());
        return result;
    }

    public static Conversation fromJSON(final JSONObject json) {
        final Conversation result = new Conversation();
        result.conversationID = ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID));
        // optString with a null default turns a missing title back into null.
        result.title = json.optString(TITLE, null);
        if (json.has(HYPER_CONTENT)) result.hyperContent = HyperContent.fromJSON(json.getJSONObject(HYPER_CONTENT));
        // valueOf throws when the stored type name is not a ConversationType constant, so the
        // whole read fails.
        result.conversationType = ConversationType.valueOf(json.getString(CONVERSATION_TYPE));
        result.post = json.getBoolean(POST);
        result.allowsReplies = json.getBoolean(ALLOWS_REPLIES);
        result.starDrop = json.getBoolean(STAR_DROP);
        result.noIntroduction = json.getBoolean(NO_INTRODUCTION);
        final JSONObject subscriberMap = json.getJSONObject(SUBSCRIBERS);
        // Join times are restored as stored, so getTimeJoined gives the same answers as on the
        // endpoint that wrote the JSON.
        subscriberMap.keySet().forEach(key -> result.subscribers.put(FederationID.fromString(key), subscriberMap.getLong(key)));
        result.messageReferenceJournal = MessageReferenceJournal.fromJSON(json.getJSONObject(MESSAGE_REFERENCES));
        result.publicMessageTags = TagJournal.fromJSON(json.getJSONObject(PUBLIC_MESSAGE_TAGS));
        result.lastChanged = json.getLong(LAST_CHANGED);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the ID counts, so two copies of one conversation with different subscribers or
        // messages are equal.
        return conversationID.equals(((Conversation) o).conversationID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversationID);
    }

    @Override
    public String toString() {
        // The title is added only when there is one.
        return "Conversation " + conversationID + (title == null ? "" : " " + title);
    }
}
