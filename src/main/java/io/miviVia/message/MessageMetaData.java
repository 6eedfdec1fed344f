package io.miviVia.message;

import io.miviVia.common.Vote;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What this endpoint keeps about a message beside the message itself: the conversations that
 * reference it, when it last changed, my vote, and which federations viewed it. Changes carry a
 * time, and a change older than the one recorded is ignored.
 */
public final class MessageMetaData {

    private static final String CONVERSATION_REFERENCES = "a";
    private static final String LAST_CHANGED = "b";
    private static final String MY_VOTE = "c";
    private static final String MY_VOTE_WHEN = "d";
    private static final String VIEWED_BY = "e";
    private static final String NO_LONGER_VIEWED_BY = "f";

    /**
     * Not serialised; MessageFactory sets it before saving.
     */
    public MessageID messageID;
    public final CopyOnWriteArrayList<ConversationID> conversationReferences = new CopyOnWriteArrayList<>();
    private long lastChanged = -1;
    private Vote myVote = Vote.none;
    private long myVoteWhen = Long.MIN_VALUE;
    /**
     * Each viewer with the time it viewed the message.
     */
    private final ConcurrentMap<FederationID, Long> viewedBy = new ConcurrentHashMap<>();
    /**
     * Each former viewer with the time its view was withdrawn, so an older view arriving later
     * does not bring it back.
     */
    private final ConcurrentMap<FederationID, Long> noLongerViewedBy = new ConcurrentHashMap<>();

    public MessageMetaData() {
    }

    /**
     * @return the time the message last changed, negative when never set
     */
    public synchronized long getLastChanged() {
        return lastChanged;
    }

    /**
     * @return true when the time differs from the one held
     */
    public synchronized boolean setLastChanged(final long lastChanged) {
        if (this.lastChanged != lastChanged) {
            this.lastChanged = lastChanged;
            return true;
        }
        return false;
    }

    /**
     * Records my vote, unless it is the vote already held or older than it.
     *
     * @return the change of the tally (up counts 1, down -1, none 0), or null when nothing changed
     */
    public synchronized Long castMyVote(final Vote vote, final long when) {
        if ((when < myVoteWhen) || (vote == myVote)) {
            return null;
        }
        final long delta = weight(vote) - weight(myVote);
        myVote = vote;
        myVoteWhen = when;
        return delta;
    }

    private static long weight(final Vote vote) {
        return switch (vote) {
            case up -> 1;
            case down -> -1;
            case none -> 0;
        };
    }

    public synchronized Vote getMyVote() {
        return myVote;
    }

    /**
     * @return true when the federation was not a viewer and no later withdrawal is recorded
     */
    public synchronized boolean addViewedBy(final FederationID federationID, final long when) {
        final Long withdrawn = noLongerViewedBy.get(federationID);
        if (((withdrawn != null) && (when < withdrawn)) || viewedBy.containsKey(federationID)) {
            return false;
        }
        noLongerViewedBy.remove(federationID);
        viewedBy.put(federationID, when);
        return true;
    }

    /**
     * @return true when the federation was a viewer and viewed no later than this withdrawal
     */
    public synchronized boolean deleteViewedBy(final FederationID federationID, final long when) {
        final Long viewed = viewedBy.get(federationID);
        if ((viewed == null) || (when < viewed)) {
            return false;
        }
        viewedBy.remove(federationID);
        noLongerViewedBy.put(federationID, when);
        return true;
    }

    public boolean isViewedBy(final FederationID federationID) {
        return viewedBy.containsKey(federationID);
    }

    /**
     * @return a new list of the viewers, earliest view first
     */
    public List<FederationID> getViewedByList() {
        final List<Map.Entry<FederationID, Long>> entries = new ArrayList<>(viewedBy.entrySet());
        entries.sort(Map.Entry.comparingByValue(Comparator.naturalOrder()));
        final List<FederationID> result = new ArrayList<>(entries.size());
        entries.forEach(entry -> result.add(entry.getKey()));
        return result;
    }

    public synchronized JSONObject toJSON() {
        final JSONArray references = new JSONArray();
        conversationReferences.forEach(conversationID -> references.put(conversationID.toJSON()));
        return new JSONObject().put(CONVERSATION_REFERENCES, references).put(LAST_CHANGED, lastChanged).put(MY_VOTE, myVote.name())
                .put(MY_VOTE_WHEN, myVoteWhen).put(VIEWED_BY, toJSON(viewedBy)).put(NO_LONGER_VIEWED_BY, toJSON(noLongerViewedBy));
    }

    private static JSONObject toJSON(final ConcurrentMap<FederationID, Long> map) {
        final JSONObject result = new JSONObject();
        map.forEach((federationID, when) -> result.put(federationID.toString(), when));
        return result;
    }

    /**
     * Keys may come in any order; a missing key leaves its default.
     */
    public static MessageMetaData fromJSON(final JSONObject json) {
        final MessageMetaData result = new MessageMetaData();
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION_REFERENCES -> {
                    final JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.conversationReferences.addIfAbsent(ConversationID.fromJSON(array.getJSONObject(i)));
                    }
                }
                case LAST_CHANGED -> result.lastChanged = json.getLong(key);
                case MY_VOTE -> result.myVote = Vote.valueOf(json.getString(key));
                case MY_VOTE_WHEN -> result.myVoteWhen = json.getLong(key);
                case VIEWED_BY -> fromJSON(json.getJSONObject(key), result.viewedBy);
                case NO_LONGER_VIEWED_BY -> fromJSON(json.getJSONObject(key), result.noLongerViewedBy);
                default -> {
                }
            }
        });
        return result;
    }

    private static void fromJSON(final JSONObject json, final ConcurrentMap<FederationID, Long> map) {
        json.keySet().forEach(key -> map.put(FederationID.fromString(key), json.getLong(key)));
    }
}
