/*
 * Holds an agent's saved database state, made of per-federation endpoint containers, change times
 * for conversations and messages, subscriptions, invitations, vote and marker state, and a set of
 * journals, and turns it into and back from a JSONObject keyed by single letters. toJSON writes
 * each collection under its key, leaving out null journals and an empty outcast message list.
 * fromJSON fills a fresh instance from whichever keys are present, so anything absent stays at its
 * default: empty collections, null journals and version 0. The fields are package-private and are
 * read and written directly. toString, equals and hashCode each cover every field.
 */
package io.miviVia.vortex.agents;

import io.miviVia.common.VoteStateMachine;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.DeletedConversationsJournal;
import io.miviVia.conversation.MessageReferenceJournal;
import io.miviVia.conversation.OutcastConversationJournal;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.FederationJournal;
import org.json.JSONArray;
import org.json.JSONObject;
import io.miviVia.message.MediaMarkerJournal;
import io.miviVia.message.MessageID;
import io.miviVia.tag.DotTagJournals;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents the current state of the database of the agent.
 * <p>It holds the state and journal data of the agent, together with the invitation map and
 * subscription map, and can be converted to and from its JSON form.
 * <h2>Editing This Class</h2>
 * When editing this code, do the following;
 * <ul>
 *     <li>Remember to update the reference within the toString, equals, and hashCode methods.</li>
 *     <li>When adding a new member to this class, add the corresponding key phrase to constant list.
 *     Their string values are single characters used by JSONObject while saving into its JSON form.</li>
 *     <li>Add the addition to the toJSON and fromJSON methods.</li>
 * </ul></p>
 */
public final class DatabaseState {

    /**
     * These strings are used as keys for the JSONObject that can be used to construct this instance.
     * Their string values are single characters used by JSONObject while saving into its JSON form.
     */
    private static final String
            FEDERATION_STATE = "a",
            CONVERSATION_STATE = "b",
            MESSAGE_STATE = "c",
            MESSAGE_REFERENCE_JOURNAL = "d",
            SUBSCRIPTION_MAP = "e",
            DELETED_CONVERSATION_JOURNAL = "f",
            DATABASE_VERSION = "g",
            OUTCAST_MESSAGE_IDS = "i",
            INVITATION_MAP = "j",
            FEDERATION_JOURNAL = "k",
            OUTCAST_CONVERSATION_JOURNAL = "m",
            MESSAGE_VOTE_JOURNAL = "n",
            CONVERSATION_VOTE_JOURNAL = "o",
            MARKER_STATES = "p",
            MEDIA_MARKER_JOURNAL = "q",
            DOT_TAG_JOURNALS = "r",
            TRUSTED_FEDERATIONS_JOURNAL = "s";

    /**
     * Written by every toJSON call, unlike the nullable journals; a JSON form without this key
     * leaves it at 0.
     */
    long databaseVersion;

    /**
     * This map contains the endpoint states of each federation, keyed by federation ID.
     */
    final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointStateContainer>> federationStateMap = new ConcurrentHashMap<>();

    /**
     * This map contains the last changed time of all the conversations the agent has state of.
     */
    final ConcurrentMap<ConversationID, Long> conversationStateMap = new ConcurrentHashMap<>();

    /**
     * This map contains the last changed time of all the messages whose state the agent has.
     */
    final ConcurrentMap<MessageID, Long> messageStateMap = new ConcurrentHashMap<>();

    /**
     * This map contains the message reference journals of all the conversations the agent has.
     */
    final ConcurrentMap<ConversationID, MessageReferenceJournal> messageReferenceJournalMap = new ConcurrentHashMap<>();

    /**
     * This map contains all the conversations that the agent has subscription to, with a time for each.
     */
    final ConcurrentMap<ConversationID, Long> subscriptionMap = new ConcurrentHashMap<>();

    /**
     * The journal for the conversations that the agent has deleted.
     */
    DeletedConversationsJournal deletedConversationsJournal;

    /**
     * The journal for federations.
     */
    FederationJournal federationJournal;

    /**
     * All message IDs that the agent determines to be contained in outcast conversations.
     */
    final ArrayList<MessageID> outcastMessageIDs = new ArrayList<>();

    /**
     * The conversations in the invitation map, with a time for each.
     */
    final ConcurrentMap<Conversation, Long> invitationMap = new ConcurrentHashMap<>();

    /**
     * The journal of outcast conversations.
     */
    OutcastConversationJournal outcastConversationJournal;

    /**
     * Vote state of each message.
     */
    ConcurrentMap<MessageID, VoteStateMachine> messageVoteJournal;

    /**
     * Vote state of each conversation.
     */
    ConcurrentMap<ConversationID, VoteStateMachine> conversationVoteJournal;

    /**
     * Marker state of each conversation.
     */
    ConcurrentMap<ConversationID, MarkerStateContainer> markerStates;

    /**
     * The media markers for the media messages the agent has.
     */
    MediaMarkerJournal mediaMarkerJournal;

    /**
     * The dot tag journals of the agent.
     */
    DotTagJournals dotTagJournals;

    /**
     * This journal contains information regarding which of the federations the agent trusts.
     */
    TrustedFederationsJournal trustedFederationsJournal;

    public JSONObject toJSON() {

        // The result is built from fresh JSONObjects and JSONArrays, with each nested object
        // coming from that member's own toJSON.
        JSONObject result = new JSONObject();
        JSONObject federationStates = new JSONObject();
        // Each federation's key is FederationID.toString(), read back with
        // FederationID.fromString. Its containers go into an array in list order.
        this.federationStateMap.forEach((federationID, list) -> {
            JSONArray containers = new JSONArray();
            list.forEach(container -> containers.put(container.toJSON()));
            federationStates.put(federationID.toString(), containers);
        });
        result.put(FEDERATION_STATE, federationStates);

        JSONObject conversationStates = new JSONObject();
        // Values are the raw long times. An empty map still writes an empty object, so the key is
        // present on every call.
        this.conversationStateMap.forEach((conversationID, lastChanged) -> conversationStates.put(conversationID.toString(), lastChanged));
        result.put(CONVERSATION_STATE, conversationStates);

        JSONObject messageStates = new JSONObject();
        this.messageStateMap.forEach((messageID, lastChanged) -> messageStates.put(messageID.toString(), lastChanged));
        result.put(MESSAGE_STATE, messageStates);

        JSONObject messageReferenceJournals = new JSONObject();
        this.messageReferenceJournalMap.forEach((conversationID, journal) -> messageReferenceJournals.put(conversationID.toString(), journal.toJSON()));
        result.put(MESSAGE_REFERENCE_JOURNAL, messageReferenceJournals);

        JSONObject subscriptions = new JSONObject();
        // Each subscription is keyed by the conversation ID's JSON text printed with indent 0, and
        // maps to its time.
        this.subscriptionMap.forEach((cid, time) -> subscriptions.put(cid.toJSON().toString(0), time));
        result.put(SUBSCRIPTION_MAP, subscriptions);

        JSONObject invitations = new JSONObject();
        // The key is the whole conversation's JSON text with indent 0, so fromJSON can rebuild the
        // Conversation by parsing the key back with new JSONObject.
        this.invitationMap.forEach((conversation, time) -> invitations.put(conversation.toJSON().toString(0), time));
        result.put(INVITATION_MAP, invitations);

        // A null journal is left out rather than written as null, so fromJSON leaves the same
        // field null again.
        if (this.deletedConversationsJournal != null)
            result.put(DELETED_CONVERSATION_JOURNAL, this.deletedConversationsJournal.toJSON());
        result.put(DATABASE_VERSION, this.databaseVersion);
        if (this.federationJournal != null)
            result.put(FEDERATION_JOURNAL, this.federationJournal.toJSON());

        // An empty list writes no key; fromJSON then adds nothing, so the list comes back empty
        // either way.
        if (!this.outcastMessageIDs.isEmpty()) {
            JSONArray array = new JSONArray();
            this.outcastMessageIDs.forEach(messageID -> array.put(messageID.toJSON()));
            result.put(OUTCAST_MESSAGE_IDS, array);
        }

        if (this.outcastConversationJournal != null)
            result.put(OUTCAST_CONVERSATION_JOURNAL, this.outcastConversationJournal.toJSON());

        // Unlike the journals above, an empty vote map is still written as an empty object.
        // fromJSON then recreates an empty map rather than null, and equals tells those two apart.
        if (this.messageVoteJournal != null) {
            JSONObject map = new JSONObject();
            // Message IDs are keyed by toString() and read back with MessageID.fromString.
            this.messageVoteJournal.forEach((mid, voteStateMachine) ->
                    map.put(mid.toString(), voteStateMachine.toJSON())
            );
            result.put(MESSAGE_VOTE_JOURNAL, map);
        }

        if (this.conversationVoteJournal != null) {
            JSONObject map = new JSONObject();
            this.conversationVoteJournal.forEach((cid, voteStateMachine) ->
                    map.put(cid.toString(), voteStateMachine.toJSON())
            );
            result.put(CONVERSATION_VOTE_JOURNAL, map);
        }

        // Marker states follow the vote maps: they are skipped only when the field is null.
        if (this.markerStates != null) {
            JSONObject map = new JSONObject();
            this.markerStates.forEach((cid, markerState) ->
                    map.put(cid.toString(), markerState.toJSON())
            );
            result.put(MARKER_STATES, map);
        }

        if (this.mediaMarkerJournal != null)
            result.put(MEDIA_MARKER_JOURNAL, this.mediaMarkerJournal.toJSON());

        if (this.dotTagJournals != null)
            result.put(DOT_TAG_JOURNALS, this.dotTagJournals.toJSON());

        if (this.trustedFederationsJournal != null)
            result.put(TRUSTED_FEDERATIONS_JOURNAL, this.trustedFederationsJournal.toJSON());

        return result;
    }

    /**
     * Starts from a fresh instance and fills only the keys that are present. The switch has no
     * default, so unknown keys are skipped. Key order does not matter, because each case writes
     * only its own field. A value of the wrong JSON type makes the org.json getter throw
     * JSONException, and the partly filled state is lost with it.
     */
    public static DatabaseState fromJSON(JSONObject json) {

        DatabaseState result = new DatabaseState();
        json.keySet().forEach(key -> {
            switch (key) {
                case FEDERATION_STATE -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(federationIDString -> {
                        JSONArray array = map.getJSONArray(federationIDString);
                        ArrayList<EndpointStateContainer> list = new ArrayList<>();
                        // Containers are gathered in an ArrayList and copied into the
                        // CopyOnWriteArrayList once, because each add to a CopyOnWriteArrayList
                        // copies its whole array.
                        for (int i = 0; i < array.length(); i++) list.add(EndpointStateContainer.fromJSON(array.getJSONObject(i)));
                        result.federationStateMap.put(FederationID.fromString(federationIDString), new CopyOnWriteArrayList<>(list));
                    });
                }
                case CONVERSATION_STATE -> {
                    JSONObject map = json.getJSONObject(key);
                    // Each key string is parsed as a JSON object to build the ConversationID; the
                    // value must be readable as a long, or getLong throws.
                    map.keySet().forEach(conversationIDString ->
                            result.conversationStateMap.put(ConversationID.fromJSON(new JSONObject(conversationIDString)), map.getLong(conversationIDString)));
                }
                case MESSAGE_STATE -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(messageIDString ->
                            result.messageStateMap.put(MessageID.fromJSON(new JSONObject(messageIDString)), map.getLong(messageIDString)));
                }
                case MESSAGE_REFERENCE_JOURNAL -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(conversationIDString ->
                            result.messageReferenceJournalMap.put(ConversationID.fromJSON(new JSONObject(conversationIDString)), MessageReferenceJournal.fromJSON(map.getJSONObject(conversationIDString))));
                }
                case SUBSCRIPTION_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(cidString ->
                            result.subscriptionMap.put(ConversationID.fromString(cidString), map.getLong(cidString)));
                }
                // This journal is read from a JSON array, not an object, so its toJSON form has to
                // be a JSONArray for a round trip.
                case DELETED_CONVERSATION_JOURNAL -> result.deletedConversationsJournal = DeletedConversationsJournal.fromJSON(json.getJSONArray(key));
                case DATABASE_VERSION -> result.databaseVersion = json.getLong(key);
                case FEDERATION_JOURNAL -> result.federationJournal = FederationJournal.fromJSON(json.getJSONObject(key));
                case OUTCAST_MESSAGE_IDS -> {
                    JSONArray array = json.getJSONArray(key);
                    // IDs are appended in array order, keeping the order toJSON wrote them in;
                    // equals on this list depends on that order.
                    for (int i = 0; i < array.length(); i++) result.outcastMessageIDs.add(MessageID.fromJSON(array.getJSONObject(i)));
                }
                case INVITATION_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    // Parsing the key with new JSONObject reverses the toString(0) used when
                    // writing.
                    map.keySet().forEach(conversationString ->
                            result.invitationMap.put(Conversation.fromJSON(new JSONObject(conversationString)), map.getLong(conversationString)));
                }
                case OUTCAST_CONVERSATION_JOURNAL -> result.outcastConversationJournal = OutcastConversationJournal.fromJSON(json.getJSONObject(key));
                case MESSAGE_VOTE_JOURNAL -> {
                    JSONObject map = json.getJSONObject(key);
                    // The map is created only when its key is present, so a missing key leaves the
                    // field null instead of empty.
                    result.messageVoteJournal = new ConcurrentHashMap<>();
                    map.keySet().forEach(midString ->
                        result.messageVoteJournal.put(MessageID.fromString(midString), VoteStateMachine.fromJSON(map.getJSONObject(midString)))
                    );
                }
                case CONVERSATION_VOTE_JOURNAL -> {
                    JSONObject map = json.getJSONObject(key);
                    result.conversationVoteJournal = new ConcurrentHashMap<>();
                    map.keySet().forEach(cidString ->
                            result.conversationVoteJournal.put(ConversationID.fromString(cidString), VoteStateMachine.fromJSON(map.getJSONObject(cidString)))
                    );
                }
                case MARKER_STATES -> {
                    JSONObject map = json.getJSONObject(key);
                    result.markerStates = new ConcurrentHashMap<>();
                    map.keySet().forEach(cidString ->
                            result.markerStates.put(ConversationID.fromString(cidString), MarkerStateContainer.fromJSON(map.getJSONObject(cidString)))
                    );
                }
                case MEDIA_MARKER_JOURNAL -> result.mediaMarkerJournal = MediaMarkerJournal.fromJSON(json.getJSONObject(key));
                case DOT_TAG_JOURNALS -> result.dotTagJournals = DotTagJournals.fromJSON(json.getJSONObject(key));
                case TRUSTED_FEDERATIONS_JOURNAL -> result.trustedFederationsJournal = TrustedFederationsJournal.fromJSON(json.getJSONObject(key));
            }
        });

        return result;
    }

    /**
     * Meant for reading in logs only; fromJSON cannot parse this text back.
     */
    @Override
    public String toString() {
        return "DatabaseState {" +
                "databaseVersion=" + databaseVersion +
                ", federationStateMap= " + federationStateMap +
                ", conversationStateMap= " + conversationStateMap +
                ", messageStateMap= " + messageStateMap +
                ", messageReferenceJournalMap= " + messageReferenceJournalMap +
                ", subscriptionMap= " + subscriptionMap +
                ", deletedConversationsJournal= " + deletedConversationsJournal +
                ", federationJournal= " + federationJournal +
                ", outcastMessageIDs= " + outcastMessageIDs +
                ", invitationMap= " + invitationMap +
                ", outcastForumJournal= " + outcastConversationJournal +
                ", messageVoteJournal= " + messageVoteJournal +
                ", conversationVoteJournal= " + conversationVoteJournal +
                ", markerStats= " + markerStates +
                ", mediaMarkerJournal= " + mediaMarkerJournal +
                ", dotTagJournals= " + dotTagJournals +
                ", trustedFederationsJournal= " + trustedFederationsJournal +
                '}';
    }

    /**
     * Maps compare by their entries whatever their implementation, while outcastMessageIDs and
     * each federation's container list compare in order. A null journal or vote map never equals
     * an empty one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatabaseState that = (DatabaseState) o;
        return databaseVersion == that.databaseVersion &&
                Objects.equals(federationStateMap, that.federationStateMap) &&
                Objects.equals(conversationStateMap, that.conversationStateMap) &&
                Objects.equals(messageStateMap, that.messageStateMap) &&
                Objects.equals(messageReferenceJournalMap, that.messageReferenceJournalMap) &&
                Objects.equals(subscriptionMap, that.subscriptionMap) &&
                Objects.equals(deletedConversationsJournal, that.deletedConversationsJournal) &&
                Objects.equals(federationJournal, that.federationJournal) &&
                Objects.equals(outcastMessageIDs, that.outcastMessageIDs) &&
                Objects.equals(invitationMap, that.invitationMap) &&
                Objects.equals(outcastConversationJournal, that.outcastConversationJournal) &&
                Objects.equals(messageVoteJournal, that.messageVoteJournal) &&
                Objects.equals(conversationVoteJournal, that.conversationVoteJournal) &&
                Objects.equals(markerStates, that.markerStates) &&
                Objects.equals(mediaMarkerJournal, that.mediaMarkerJournal) &&
                Objects.equals(dotTagJournals, that.dotTagJournals) &&
                Objects.equals(trustedFederationsJournal, that.trustedFederationsJournal)
                ;
    }

    /**
     * Maps hash from their entries, so equal states built in different insertion orders still hash
     * alike. Lists hash in order, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                databaseVersion,
                federationStateMap,
                conversationStateMap,
                messageStateMap,
                messageReferenceJournalMap,
                subscriptionMap,
                deletedConversationsJournal,
                federationJournal,
                outcastMessageIDs,
                invitationMap,
                outcastConversationJournal,
                messageVoteJournal,
                conversationVoteJournal,
                markerStates,
                mediaMarkerJournal,
                dotTagJournals,
                trustedFederationsJournal
        );
    }
}
