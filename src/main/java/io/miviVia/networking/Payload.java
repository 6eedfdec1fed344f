/*
 * Builds and reads the JSON body of a command. Each static factory starts from an object that
 * holds only the command name under key a, then adds the fields that command needs under
 * one-character keys. The getters read those keys back: optional fields return null when absent,
 * and required ones throw JSONException. fromJSON wraps received JSON and restores
 * payloadPriority, and toString writes that priority back only when it is not the default 2. The
 * package-private setters change the shared JSON in place and return this for chaining.
 */
package io.miviVia.networking;

import io.miviVia.common.Vote;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.message.MediaMarker;
import io.miviVia.notification.Notification;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.TokenType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.vortex.sentinel.GTSInput;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.tag.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A command and its arguments, kept as JSON with one-letter keys. It travels inside a Packet and
 * is stored inside a PayloadVault.
 */
public final class Payload {

    /**
     * Commands travel as text through name() and valueOf. Renaming or removing a constant stops
     * payloads with the old name from being read; reordering the constants does not.
     */
    public enum Command {
        secureFile,
        jsonObject,
        booleanValue,
        requestRelationship,
        requestRelationshipReply,
        revokeRelationship,
        putSignet,
        putEndpoint,
        putEndpointHyperContent,
        putRecoveryPassword,
        addTrustedFederation,
        deleteTrustedFederation,
        addTrustedFederationMember,
        removeTrustedFederationMember,
        updateTransferStatus,
        assistRequest,
        cancelAssistRequest,
        assist,
        acceptConversation,
        rejectConversation,
        putConversation,
        putConversationHyperContent,
        inviteToJoinConversation,
        putMessage,
        putMessageHyperContent,
        addMessageViewer,
        deleteMessageViewer,
        getMessage,
        getMessageReply,
        addTag,
        deleteTag,
        castMyVote,
        putVoteChange,
        outcastMessage,
        setMediaMarker,
        requestIntroduction,
        introduction,
        jsonArray,
        putFederationInformation,
        putEndpointInformation,
        consumeTokens,
        addCoreSensor,
        removeCoreSensor,
        putNotification,
        poisonFib,
        joinFederation,
        getNextHopReply,
        replicatePayload,
        ping,
        endpointConnected,
        endpointDisconnected,
        touch,
        getNextHop,
        putDatabaseState,
        getConversations,
        gtsInputs,
        getSignet
    }

    /**
     * Each key is one character and must stay distinct. Several commands give one key different
     * meanings: i holds a yes/no answer, an accepted flag, completion, an unknown flag or a cancel
     * flag, and k holds the destination or subject endpoint.
     */
    private static final String COMMAND = "a";
    private static final String DATA = "b";
    private static final String SIGNET = "c";
    private static final String ENDPOINT = "d";
    private static final String CONVERSATION_ID = "e";
    private static final String TRANSACTION_ID = "f";
    private static final String FEDERATION_ID = "g";
    private static final String WHEN = "h";
    private static final String BOOLEAN_VALUE = "i";
    private static final String JSON_OBJECT = "j";
    private static final String ENDPOINT_ID = "k";
    private static final String ORIGIN_ID = "l";
    private static final String MESSAGE_ID = "m";
    private static final String ROOT_CHUNK = "n";
    private static final String ASSISTANCE_TYPE = "o";
    private static final String CONVERSATION = "p";
    private static final String MESSAGE = "q";
    private static final String HYPER_CONTENT = "r";
    private static final String TAG = "s";
    private static final String VOTE = "t";
    private static final String LONG_VALUE = "u";
    private static final String MEDIA_MARKER = "v";
    private static final String ROOT_CHUNK_ID = "w";
    private static final String TOTAL_CHUNKS = "x";
    private static final String TOTAL_BYTES = "y";
    private static final String FEDERATION_IDS = "z";
    private static final String SIGNETS = "A";
    private static final String PRIORITY = "B";
    private static final String JSON_ARRAY = "C";
    private static final String FEDERATION_INFORMATION = "D";
    private static final String ENDPOINT_INFORMATION = "E";
    private static final String TOKENS = "F";
    private static final String SENSOR_SPEC = "G";
    private static final String NOTIFICATION = "H";
    private static final String OFFLINE_SIGNETS = "I";
    private static final String NEXT_HOP_ID = "J";
    private static final String ENDPOINT_IDS = "K";
    private static final String PAYLOAD = "L";
    private static final String TEXTS = "M";
    private static final String DATABASE_STATE = "N";
    private static final String CONVERSATION_IDS = "O";
    private static final String GTS_INPUTS = "P";

    /**
     * The priority a getMessage request asks for: 0 expedited, 1 priority, 2 bulk.
     */
    public int payloadPriority = 2;

    /**
     * All of a payload's data lives in this object. Factories and setters write into it directly,
     * and toString may add the priority key to it.
     */
    private final JSONObject json;

    /**
     * Keeps the caller's object rather than a copy, so later changes through either reference are
     * seen by both.
     */
    private Payload(final JSONObject json) {
        this.json = json;
    }

    private Payload(final Command command) {
        // Every payload built here starts with its command, so getCommand cannot fail on a missing
        // a.
        this(new JSONObject().put(COMMAND, command.name()));
    }

    public Command getCommand() {
        // Throws IllegalArgumentException for a command name this build does not know, and
        // JSONException when a is missing.
        return Command.valueOf(json.getString(COMMAND));
    }

    /**
     * Carries a secure file, its data as base64.
     */
    public static Payload secureFile(final SecureFile secureFile) {
        final Payload result = new Payload(Command.secureFile);
        final byte[] data = secureFile.getData();
        // A null data array leaves b out. getSecureFile then reads null through optString and
        // passes it to SecureFile.fromString.
        if (data != null) {
            result.json.put(DATA, Base64.getEncoder().encodeToString(data));
        }
        return result;
    }

    public static Payload putJSONObject(final JSONObject jsonObject) {
        final Payload result = new Payload(Command.jsonObject);
        result.json.put(JSON_OBJECT, jsonObject);
        return result;
    }

    /**
     * The answer to a request that asked yes or no.
     */
    public static Payload booleanValue(final TransactionID transactionID, final boolean value) {
        final Payload result = new Payload(Command.booleanValue);
        // The transaction ID lets the requester match this answer to its pending request.
        // getBooleanValue reads the answer back from i.
        result.json.put(TRANSACTION_ID, transactionID.toString()).put(BOOLEAN_VALUE, value);
        return result;
    }

    /**
     * My signet and endpoint, for a counterparty whose signet I hold.
     */
    public static Payload requestRelationship(final Signet signet, final Endpoint endpoint, final ConversationID conversationID) {
        final Payload result = new Payload(Command.requestRelationship);
        result.json.put(SIGNET, signet.toJSON()).put(ENDPOINT, endpoint.toJSON());
        // The conversation is optional. getConversationID returns null when it is absent, since it
        // checks has first.
        if (conversationID != null) result.json.put(CONVERSATION_ID, conversationID.toJSON());
        return result;
    }

    /**
     * The answer to requestRelationship: my signet and endpoint, and whether I accept.
     */
    public static Payload requestRelationshipReply(final TransactionID transactionID, final Signet signet, final Endpoint endpoint,
                                                   final boolean accepted) {
        final Payload result = new Payload(Command.requestRelationshipReply);
        // accepted goes under i, the same key booleanValue uses, so the requester reads it with
        // getBooleanValue.
        result.json.put(TRANSACTION_ID, transactionID.toString()).put(SIGNET, signet.toJSON()).put(ENDPOINT, endpoint.toJSON())
                .put(BOOLEAN_VALUE, accepted);
        return result;
    }

    public static Payload revokeRelationship() {
        return new Payload(Command.revokeRelationship);
    }

    public static Payload putSignet(final Signet signet) {
        final Payload result = new Payload(Command.putSignet);
        result.json.put(SIGNET, signet.toJSON());
        return result;
    }

    public static Payload addTrustedFederation(final FederationID federationID, final long when) {
        final Payload result = new Payload(Command.addTrustedFederation);
        // The time goes under h. getWhen throws on payloads without h, such as
        // addTrustedFederationMember, so callers must know the command first.
        result.json.put(FEDERATION_ID, federationID.toString()).put(WHEN, when);
        return result;
    }

    public static Payload deleteTrustedFederation(final FederationID federationID, final long when) {
        final Payload result = new Payload(Command.deleteTrustedFederation);
        result.json.put(FEDERATION_ID, federationID.toString()).put(WHEN, when);
        return result;
    }

    public static Payload addTrustedFederationMember(final FederationID federationID) {
        final Payload result = new Payload(Command.addTrustedFederationMember);
        result.json.put(FEDERATION_ID, federationID.toString());
        return result;
    }

    public static Payload removeTrustedFederationMember(final FederationID federationID) {
        final Payload result = new Payload(Command.removeTrustedFederationMember);
        result.json.put(FEDERATION_ID, federationID.toString());
        return result;
    }

    public static Payload putConversation(final Conversation conversation) {
        final Payload result = new Payload(Command.putConversation);
        result.json.put(CONVERSATION, conversation.toJSON());
        return result;
    }

    public static Payload inviteToJoinConversation(final Conversation conversation, final long when) {
        final Payload result = new Payload(Command.inviteToJoinConversation);
        result.json.put(CONVERSATION, conversation.toJSON()).put(WHEN, when);
        return result;
    }

    public static Payload acceptConversation(final ConversationID conversationID, final long when) {
        final Payload result = new Payload(Command.acceptConversation);
        result.json.put(CONVERSATION_ID, conversationID.toJSON()).put(WHEN, when);
        return result;
    }

    public static Payload rejectConversation(final ConversationID conversationID, final long when) {
        final Payload result = new Payload(Command.rejectConversation);
        result.json.put(CONVERSATION_ID, conversationID.toJSON()).put(WHEN, when);
        return result;
    }

    public static Payload requestIntroduction(final ConversationID conversationID, final List<FederationID> federationIDs) {
        final Payload result = new Payload(Command.requestIntroduction);
        final JSONArray array = new JSONArray();
        // IDs are written as text, in the list's order. getFederationIDs reads them back through
        // FederationID.fromString.
        federationIDs.forEach(federationID -> array.put(federationID.toString()));
        result.json.put(CONVERSATION_ID, conversationID.toJSON()).put(FEDERATION_IDS, array);
        return result;
    }

    public static Payload introduction(final ConversationID conversationID, final List<Signet> signets) {
        final Payload result = new Payload(Command.introduction);
        final JSONArray array = new JSONArray();
        // Each signet is a nested object, in the given order. getSignets reads them from A, the
        // key joinFederation uses for its online signets.
        signets.forEach(signet -> array.put(signet.toJSON()));
        result.json.put(CONVERSATION_ID, conversationID.toJSON()).put(SIGNETS, array);
        return result;
    }

    public static Payload putMessage(final Message message) {
        final Payload result = new Payload(Command.putMessage);
        result.json.put(MESSAGE, message.toJSON());
        return result;
    }

    public static Payload putMessageHyperContent(final MessageID messageID, final HyperContent hyperContent, final long when) {
        final Payload result = new Payload(Command.putMessageHyperContent);
        // Message and conversation IDs are nested JSON objects, while endpoint, federation and
        // root chunk IDs are strings. Each getter decodes one form, so a key must always keep the
        // same form.
        result.json.put(MESSAGE_ID, messageID.toJSON()).put(HYPER_CONTENT, hyperContent.toJSON()).put(WHEN, when);
        return result;
    }

    /**
     * Asks for a message; the origin is the endpoint asking, or null when it is an MCP.
     */
    public static Payload getMessage(final EndpointID originID, final MessageID messageID) {
        final Payload result = new Payload(Command.getMessage);
        result.json.put(MESSAGE_ID, messageID.toJSON());
        // Left out rather than set to null, so getOriginID returns null for a request from an MCP.
        if (originID != null) result.json.put(ORIGIN_ID, originID.toString());
        return result;
    }

    /**
     * The answer to getMessage: the message, or none when I do not have it.
     */
    public static Payload getMessageReply(final EndpointID originID, final TransactionID transactionID, final Message message) {
        final Payload result = new Payload(Command.getMessageReply);
        result.json.put(TRANSACTION_ID, transactionID.toString());
        if (originID != null) result.json.put(ORIGIN_ID, originID.toString());
        // No q means the sender does not have the message, and getMessage then returns null.
        if (message != null) result.json.put(MESSAGE, message.toJSON());
        return result;
    }

    public static Payload addTag(final MessageID messageID, final Tag tag, final long when) {
        final Payload result = new Payload(Command.addTag);
        result.json.put(MESSAGE_ID, messageID.toJSON()).put(TAG, tag.toJSON()).put(WHEN, when);
        return result;
    }

    public static Payload deleteTag(final MessageID messageID, final Tag tag, final long when) {
        final Payload result = new Payload(Command.deleteTag);
        result.json.put(MESSAGE_ID, messageID.toJSON()).put(TAG, tag.toJSON()).put(WHEN, when);
        return result;
    }

    public static Payload castMyVote(final ConversationID conversationID, final MessageID messageID, final Vote vote, final long when) {
        final Payload result = new Payload(Command.castMyVote);
        // The vote travels by its enum name and is read back through Vote.valueOf. A name unknown
        // to the receiver throws there.
        result.json.put(CONVERSATION_ID, conversationID.toJSON()).put(MESSAGE_ID, messageID.toJSON()).put(VOTE, vote.name()).put(WHEN, when);
        return result;
    }

    public static Payload putVoteChange(final ConversationID conversationID, final MessageID messageID, final long voteChange) {
        final Payload result = new Payload(Command.putVoteChange);
        // getLongValue reads voteChange back from u. It is the only factory here that fills u.
        result.json.put(CONVERSATION_ID, conversationID.toJSON()).put(MESSAGE_ID, messageID.toJSON()).put(LONG_VALUE, voteChange);
        return result;
    }

    /**
     * Tells the endpoint that my federation viewed the message.
     */
    public static Payload addMessageViewer(final EndpointID endpointID, final MessageID messageID, final FederationID federationID, final long when) {
        final Payload result = new Payload(Command.addMessageViewer);
        result.json.put(ENDPOINT_ID, endpointID.toString()).put(MESSAGE_ID, messageID.toJSON()).put(FEDERATION_ID, federationID.toString())
                .put(WHEN, when);
        return result;
    }

    public static Payload deleteMessageViewer(final MessageID messageID, final FederationID federationID, final long when) {
        final Payload result = new Payload(Command.deleteMessageViewer);
        result.json.put(MESSAGE_ID, messageID.toJSON()).put(FEDERATION_ID, federationID.toString()).put(WHEN, when);
        return result;
    }

    public static Payload outcastMessage(final MessageID messageID) {
        final Payload result = new Payload(Command.outcastMessage);
        result.json.put(MESSAGE_ID, messageID.toJSON());
        return result;
    }

    public static Payload setMediaMarker(final RootChunkID rootChunkID, final MediaMarker mediaMarker) {
        final Payload result = new Payload(Command.setMediaMarker);
        // The root chunk ID is a string here, unlike the nested root chunk under n that
        // updateTransferStatus carries. getRootChunkID and getRootChunk read each one.
        result.json.put(ROOT_CHUNK_ID, rootChunkID.toString()).put(MEDIA_MARKER, mediaMarker.toJSON());
        return result;
    }

    /**
     * A receiver's progress with content of mine, or -1, -1 when it aborted.
     */
    public static Payload updateTransferStatus(final EndpointID endpointID, final FederationID federationID, final ConversationID conversationID,
                                               final MessageID rootMessageID, final RootChunk rootChunk, final long totalChunks,
                                               final long totalBytes, final boolean complete) {
        final Payload result = new Payload(Command.updateTransferStatus);
        // The totals are not checked, so the -1, -1 abort marker passes through as is.
        // getTotalChunks and getTotalBytes read them back, and complete goes under i.
        result.json.put(ENDPOINT_ID, endpointID.toString()).put(FEDERATION_ID, federationID.toString())
                .put(CONVERSATION_ID, conversationID.toJSON()).put(ROOT_CHUNK, rootChunk.toJSON()).put(TOTAL_CHUNKS, totalChunks)
                .put(TOTAL_BYTES, totalBytes).put(BOOLEAN_VALUE, complete);
        // A null root message ID leaves m out, and getMessageID then returns null.
        if (rootMessageID != null) result.json.put(MESSAGE_ID, rootMessageID.toJSON());
        return result;
    }

    /**
     * Asks an endpoint whether it is there; it answers with booleanValue true.
     */
    public static Payload ping() {
        return new Payload(Command.ping);
    }

    /**
     * A replicator's report to the MCP: the endpoint connected to it.
     */
    public static Payload endpointConnected(final Endpoint endpoint) {
        // The full endpoint goes under d, the key requestRelationship and setEndpoint also fill,
        // and getEndpoint reads it.
        final Payload result = new Payload(Command.endpointConnected);
        result.json.put(ENDPOINT, endpoint.toJSON());
        return result;
    }

    /**
     * A replicator's report to the MCP: the endpoint left it.
     */
    public static Payload endpointDisconnected(final EndpointID endpointID) {
        final Payload result = new Payload(Command.endpointDisconnected);
        result.json.put(ENDPOINT_ID, endpointID.toString());
        return result;
    }

    /**
     * A replicator's report to the MCP: these endpoints are still connected to it.
     */
    public static Payload touch(final List<EndpointID> endpointIDs) {
        final Payload result = new Payload(Command.touch);
        // Shares the K encoding with replicatePayload through endpointIDsToJSON, so getEndpointIDs
        // reads either one.
        result.json.put(ENDPOINT_IDS, endpointIDsToJSON(endpointIDs));
        return result;
    }

    /**
     * Asks the MCP how the endpoint is reached.
     */
    public static Payload getNextHop(final EndpointID endpointID) {
        final Payload result = new Payload(Command.getNextHop);
        // The endpoint goes under k, the key getEndpointID reads for every command that names a
        // single endpoint.
        result.json.put(ENDPOINT_ID, endpointID.toString());
        return result;
    }

    /**
     * Asks the MCP for the signet of an endpoint it holds, such as another replicator.
     */
    public static Payload getSignet(final EndpointID endpointID) {
        final Payload result = new Payload(Command.getSignet);
        result.json.put(ENDPOINT_ID, endpointID.toString());
        return result;
    }

    private static JSONArray endpointIDsToJSON(final List<EndpointID> endpointIDs) {
        final JSONArray array = new JSONArray();
        endpointIDs.forEach(endpointID -> array.put(endpointID.toString()));
        return array;
    }

    public List<EndpointID> getEndpointIDs() {
        // Throws JSONException when K is absent. An empty array gives an empty list, and the order
        // is kept.
        final JSONArray array = json.getJSONArray(ENDPOINT_IDS);
        final List<EndpointID> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(EndpointID.fromString(array.getString(i)));
        return result;
    }

    /**
     * @return the payload a replicatePayload carries
     */
    public Payload getPayload() {
        // Rebuilds the inner payload through fromJSON, so it takes the priority stored in its own
        // JSON, or 2, not the outer payload's priority.
        return fromJSON(json.getJSONObject(PAYLOAD));
    }

    public EndpointID getNextHopID() {
        // Absent when the MCP named no next hop. The reply's i flag tells whether the destination
        // is unknown.
        return json.has(NEXT_HOP_ID) ? EndpointID.fromString(json.getString(NEXT_HOP_ID)) : null;
    }

    public SensorSpec getSensorSpec() {
        return SensorSpec.fromJSON(json.getJSONObject(SENSOR_SPEC));
    }

    public Map<TokenType, Double> getTokens() {
        final JSONObject map = json.getJSONObject(TOKENS);
        final Map<TokenType, Double> result = new EnumMap<>(TokenType.class);
        // Keys are TokenType names as consumeTokens writes them. An unknown name throws
        // IllegalArgumentException, and a non-number amount throws JSONException.
        map.keySet().forEach(key -> result.put(TokenType.valueOf(key), map.getDouble(key)));
        return result;
    }

    public Notification getNotification() {
        return Notification.fromJSON(json.getJSONObject(NOTIFICATION));
    }

    /**
     * The endpoint a replicator passes the payload on for.
     */
    Payload setOriginID(final EndpointID originID) {
        // Replaces any origin already present, in this payload's own JSON, and returns this so
        // calls can chain.
        json.put(ORIGIN_ID, originID.toString());
        return this;
    }

    Payload setEndpoint(final Endpoint endpoint) {
        // Replaces d in place. A later getEndpoint reads this endpoint rather than any that a
        // factory wrote earlier.
        json.put(ENDPOINT, endpoint.toJSON());
        return this;
    }

    /**
     * Telemetry readings by write token, for my replicator to post; serialised at once, as the
     * caller clears the map.
     */
    public static Payload gtsInputs(final Map<String, List<GTSInput>> writeTokenToGTSInputs) {
        final Payload result = new Payload(Command.gtsInputs);
        result.json.put(GTS_INPUTS, GTSInput.writeTokenMapToJSON(writeTokenToGTSInputs));
        return result;
    }

    public Map<String, List<GTSInput>> getGTSInputs() {
        return GTSInput.writeTokenMapFromJSON(json.getJSONObject(GTS_INPUTS));
    }

    /**
     * My database state, for another endpoint of my federation.
     */
    public static Payload putDatabaseState(final JSONObject databaseState) {
        final Payload result = new Payload(Command.putDatabaseState);
        result.json.put(DATABASE_STATE, databaseState);
        return result;
    }

    /**
     * Asks another endpoint of my federation for the conversations I lack.
     */
    public static Payload getConversations(final List<ConversationID> conversationIDs) {
        final Payload result = new Payload(Command.getConversations);
        final JSONArray array = new JSONArray();
        conversationIDs.forEach(conversationID -> array.put(conversationID.toJSON()));
        result.json.put(CONVERSATION_IDS, array);
        return result;
    }

    public JSONObject getDatabaseState() {
        return json.getJSONObject(DATABASE_STATE);
    }

    public List<ConversationID> getConversationIDs() {
        final JSONArray array = json.getJSONArray(CONVERSATION_IDS);
        final List<ConversationID> result = new ArrayList<>();
        // Each entry must be an object as ConversationID.toJSON writes it. The list comes back in
        // the order getConversations wrote it.
        for (int i = 0; i < array.length(); i++) result.add(ConversationID.fromJSON(array.getJSONObject(i)));
        return result;
    }

    public static Payload putJSONArray(final JSONArray jsonArray) {
        final Payload result = new Payload(Command.jsonArray);
        result.json.put(JSON_ARRAY, jsonArray);
        return result;
    }

    public static Payload putFederationInformation(final FederationInformation federationInformation) {
        final Payload result = new Payload(Command.putFederationInformation);
        result.json.put(FEDERATION_INFORMATION, federationInformation.toJSON());
        return result;
    }

    public static Payload putEndpointInformation(final EndpointInformation endpointInformation) {
        final Payload result = new Payload(Command.putEndpointInformation);
        result.json.put(ENDPOINT_INFORMATION, endpointInformation.toJSON());
        return result;
    }

    public static Payload consumeTokens(final Map<TokenType, Double> tokens) {
        final Payload result = new Payload(Command.consumeTokens);
        final JSONObject map = new JSONObject();
        // Amounts are stored under the TokenType's name, which getTokens maps back into an
        // EnumMap. An empty map gives an empty object.
        tokens.forEach((tokenType, amount) -> map.put(tokenType.name(), amount));
        result.json.put(TOKENS, map);
        return result;
    }

    public static Payload addCoreSensor(final SensorSpec sensorSpec) {
        final Payload result = new Payload(Command.addCoreSensor);
        result.json.put(SENSOR_SPEC, sensorSpec.toJSON());
        return result;
    }

    public static Payload removeCoreSensor(final SensorSpec sensorSpec) {
        final Payload result = new Payload(Command.removeCoreSensor);
        result.json.put(SENSOR_SPEC, sensorSpec.toJSON());
        return result;
    }

    /**
     * A tag of the federation, as the MCP hands it to the federation's endpoints.
     */
    public static Payload addTag(final FederationID federationID, final Tag tag, final long when) {
        // Uses the same command as the message form of addTag, but puts a federation ID under g
        // instead of a message ID under m. getMessageID returns null for this form, so the two
        // forms can be told apart.
        final Payload result = new Payload(Command.addTag);
        result.json.put(FEDERATION_ID, federationID.toString()).put(TAG, tag.toJSON()).put(WHEN, when);
        return result;
    }

    public static Payload deleteTag(final FederationID federationID, final Tag tag, final long when) {
        final Payload result = new Payload(Command.deleteTag);
        result.json.put(FEDERATION_ID, federationID.toString()).put(TAG, tag.toJSON()).put(WHEN, when);
        return result;
    }

    /**
     * Assistance for the endpoint, or its cancellation; the texts are optional details.
     */
    public static Payload assist(final AssistanceType assistanceType, final EndpointID endpointID, final EndpointID originID,
                                 final String subject, final String description, final String contact, final long when, final boolean cancel) {
        final Payload result = new Payload(Command.assist);
        final JSONArray texts = new JSONArray();
        // Null texts become empty strings, so the array always holds three entries, in the order
        // subject, description, contact.
        for (String text : new String[]{subject, description, contact}) texts.put(text == null ? "" : text);
        // originID is required here, unlike in getMessage, and toString is called on it. The
        // cancel flag goes under i, so getBooleanValue tells assistance from cancellation.
        result.json.put(ASSISTANCE_TYPE, assistanceType.name()).put(ENDPOINT_ID, endpointID.toString()).put(ORIGIN_ID, originID.toString())
                .put(TEXTS, texts).put(WHEN, when).put(BOOLEAN_VALUE, cancel);
        return result;
    }

    /**
     * A notice for the user of the destination endpoint.
     */
    public static Payload putNotification(final EndpointID originID, final EndpointID destinationID, final Notification notification) {
        final Payload result = new Payload(Command.putNotification);
        result.json.put(ENDPOINT_ID, destinationID.toString()).put(NOTIFICATION, notification.toJSON());
        // The origin is optional. The destination goes under k, the key getEndpointID reads.
        if (originID != null) result.json.put(ORIGIN_ID, originID.toString());
        return result;
    }

    /**
     * Tells a replicator that the endpoint is no longer reached through it.
     */
    public static Payload poisonFib(final EndpointID endpointID) {
        final Payload result = new Payload(Command.poisonFib);
        result.json.put(ENDPOINT_ID, endpointID.toString());
        return result;
    }

    /**
     * Directs an endpoint to join the federation, with the signets of its members online and
     * offline.
     */
    public static Payload joinFederation(final FederationID federationID, final List<Signet> signetsOnline, final List<Signet> signetsOffline) {
        final Payload result = new Payload(Command.joinFederation);
        // Online signets go under A, the key getSignets reads. Offline ones go under I, so the two
        // lists stay apart.
        result.json.put(FEDERATION_ID, federationID.toString()).put(SIGNETS, signetsToJSON(signetsOnline)).put(OFFLINE_SIGNETS, signetsToJSON(signetsOffline));
        return result;
    }

    private static JSONArray signetsToJSON(final List<Signet> signets) {
        final JSONArray array = new JSONArray();
        signets.forEach(signet -> array.put(signet.toJSON()));
        return array;
    }

    /**
     * The MCP's answer to where a destination is reached: its next hop and federation, or
     * unknown.
     */
    public static Payload getNextHopReply(final TransactionID transactionID, final EndpointID nextHopID, final boolean unknown,
                                          final FederationID federationID) {
        final Payload result = new Payload(Command.getNextHopReply);
        // Here i holds the unknown flag, read with getBooleanValue. The next hop and the
        // federation are each left out when null; getNextHopID then returns null, but
        // getFederationID throws JSONException.
        result.json.put(TRANSACTION_ID, transactionID.toString()).put(BOOLEAN_VALUE, unknown);
        if (nextHopID != null) result.json.put(NEXT_HOP_ID, nextHopID.toString());
        if (federationID != null) result.json.put(FEDERATION_ID, federationID.toString());
        return result;
    }

    /**
     * Asks a replicator to hand the payload to each of the endpoints.
     */
    public static Payload replicatePayload(final List<EndpointID> endpointIDs, final Payload payload) {
        final Payload result = new Payload(Command.replicatePayload);
        // The inner payload's JSON is taken as it stands. Its payloadPriority reaches the receiver
        // only if the inner toString already wrote B into that JSON.
        result.json.put(ENDPOINT_IDS, endpointIDsToJSON(endpointIDs)).put(PAYLOAD, payload.json);
        return result;
    }

    public JSONArray getJSONArray() {
        return json.getJSONArray(JSON_ARRAY);
    }

    public FederationInformation getFederationInformation() {
        return FederationInformation.fromJSON(json.getJSONObject(FEDERATION_INFORMATION));
    }

    public EndpointInformation getEndpointInformation() {
        return EndpointInformation.fromJSON(json.getJSONObject(ENDPOINT_INFORMATION));
    }

    public Tag getTag() {
        return Tag.fromJSON(json.getJSONObject(TAG));
    }

    public Vote getVote() {
        return Vote.valueOf(json.getString(VOTE));
    }

    public long getLongValue() {
        return json.getLong(LONG_VALUE);
    }

    public long getTotalChunks() {
        return json.getLong(TOTAL_CHUNKS);
    }

    public long getTotalBytes() {
        return json.getLong(TOTAL_BYTES);
    }

    public MediaMarker getMediaMarker() {
        return MediaMarker.fromJSON(json.getJSONObject(MEDIA_MARKER));
    }

    public RootChunkID getRootChunkID() {
        return RootChunkID.fromString(json.getString(ROOT_CHUNK_ID));
    }

    public List<FederationID> getFederationIDs() {
        final JSONArray array = json.getJSONArray(FEDERATION_IDS);
        final List<FederationID> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(FederationID.fromString(array.getString(i)));
        return result;
    }

    public List<Signet> getSignets() {
        final JSONArray array = json.getJSONArray(SIGNETS);
        final List<Signet> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(Signet.fromJSON(array.getJSONObject(i)));
        return result;
    }

    public SecureFile getSecureFile() {
        // b is read as optional, so a secureFile payload without data gives
        // SecureFile.fromString(null).
        return SecureFile.fromString(json.optString(DATA, null));
    }

    public JSONObject getJSONObject() {
        return json.getJSONObject(JSON_OBJECT);
    }

    public boolean getBooleanValue() {
        // A missing i reads as false. A payload without the flag and one with an explicit false
        // therefore look the same.
        return json.optBoolean(BOOLEAN_VALUE, false);
    }

    /**
     * @return the transaction a request or reply belongs to, or null
     */
    public TransactionID getTransactionID() {
        // Absent on payloads that belong to no transaction. setTransactionID adds it in place.
        return json.has(TRANSACTION_ID) ? TransactionID.fromString(json.getString(TRANSACTION_ID)) : null;
    }

    Payload setTransactionID(final TransactionID transactionID) {
        // Overwrites any transaction ID that a factory such as booleanValue has already put in f.
        json.put(TRANSACTION_ID, transactionID.toString());
        return this;
    }

    public Signet getSignet() {
        return Signet.fromJSON(json.getJSONObject(SIGNET));
    }

    public Endpoint getEndpoint() {
        return Endpoint.fromJSON(json.getJSONObject(ENDPOINT));
    }

    public EndpointID getEndpointID() {
        // Optional getters like this one check has first and return null. getFederationID,
        // getWhen, getSignet, getEndpoint and the other required getters throw JSONException
        // instead.
        return json.has(ENDPOINT_ID) ? EndpointID.fromString(json.getString(ENDPOINT_ID)) : null;
    }

    public EndpointID getOriginID() {
        return json.has(ORIGIN_ID) ? EndpointID.fromString(json.getString(ORIGIN_ID)) : null;
    }

    public FederationID getFederationID() {
        return FederationID.fromString(json.getString(FEDERATION_ID));
    }

    public long getWhen() {
        return json.getLong(WHEN);
    }

    public ConversationID getConversationID() {
        // Decoded as a nested object, the form the factories write through ConversationID.toJSON.
        return json.has(CONVERSATION_ID) ? ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID)) : null;
    }

    public MessageID getMessageID() {
        return json.has(MESSAGE_ID) ? MessageID.fromJSON(json.getJSONObject(MESSAGE_ID)) : null;
    }

    public RootChunk getRootChunk() {
        return json.has(ROOT_CHUNK) ? RootChunk.fromJSON(json.getJSONObject(ROOT_CHUNK)) : null;
    }

    public AssistanceType getAssistanceType() {
        return json.has(ASSISTANCE_TYPE) ? AssistanceType.valueOf(json.getString(ASSISTANCE_TYPE)) : null;
    }

    public Conversation getConversation() {
        return json.has(CONVERSATION) ? Conversation.fromJSON(json.getJSONObject(CONVERSATION)) : null;
    }

    public Message getMessage() {
        return json.has(MESSAGE) ? Message.fromJSON(json.getJSONObject(MESSAGE)) : null;
    }

    public HyperContent getHyperContent() {
        return json.has(HYPER_CONTENT) ? HyperContent.fromJSON(json.getJSONObject(HYPER_CONTENT)) : null;
    }

    public static Payload fromJSON(final JSONObject json) {
        final Payload result = new Payload(json);
        // Restores the priority from B, or 2 (bulk) when B is absent, which is how toString leaves
        // a bulk payload.
        result.payloadPriority = json.optInt(PRIORITY, 2);
        return result;
    }

    @Override
    public String toString() {
        // Writes B only for a non-default priority, so bulk payloads stay one key shorter. This
        // changes the JSON itself, so B then stays in it.
        if (payloadPriority != 2) json.put(PRIORITY, payloadPriority);
        // With an indent of 0, org.json writes no line breaks, and newlines inside string values
        // are escaped.
        return json.toString(0);
    }
}
