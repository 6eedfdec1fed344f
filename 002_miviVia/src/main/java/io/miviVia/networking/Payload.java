package io.miviVia.networking;

import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import org.json.JSONObject;

import java.util.Base64;

/**
 * A command and its arguments, kept as JSON with one-letter keys. It travels inside a Packet and
 * is stored inside a PayloadVault.
 */
public final class Payload {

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
        getMessage
    }

    // Short JSON keys; each command uses the argument keys it needs.
    private static final String COMMAND = "a", DATA = "b", SIGNET = "c", ENDPOINT = "d", CONVERSATION_ID = "e", TRANSACTION_ID = "f",
            FEDERATION_ID = "g", WHEN = "h", BOOLEAN_VALUE = "i", JSON_OBJECT = "j", ENDPOINT_ID = "k", ORIGIN_ID = "l",
            MESSAGE_ID = "m", ROOT_CHUNK = "n", ASSISTANCE_TYPE = "o", CONVERSATION = "p", MESSAGE = "q", HYPER_CONTENT = "r";

    private final JSONObject json;

    private Payload(final JSONObject json) {
        this.json = json;
    }

    private Payload(final Command command) {
        this(new JSONObject().put(COMMAND, command.name()));
    }

    public Command getCommand() {
        return Command.valueOf(json.getString(COMMAND));
    }

    /**
     * Carries a secure file, its data as base64.
     */
    public static Payload secureFile(final SecureFile secureFile) {
        final Payload result = new Payload(Command.secureFile);
        final byte[] data = secureFile.getData();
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
        result.json.put(TRANSACTION_ID, transactionID.toString()).put(BOOLEAN_VALUE, value);
        return result;
    }

    /**
     * My signet and endpoint, for a counterparty whose signet I hold.
     */
    public static Payload requestRelationship(final Signet signet, final Endpoint endpoint, final ConversationID conversationID) {
        final Payload result = new Payload(Command.requestRelationship);
        result.json.put(SIGNET, signet.toJSON()).put(ENDPOINT, endpoint.toJSON());
        if (conversationID != null) result.json.put(CONVERSATION_ID, conversationID.toJSON());
        return result;
    }

    /**
     * The answer to requestRelationship: my signet and endpoint, and whether I accept.
     */
    public static Payload requestRelationshipReply(final TransactionID transactionID, final Signet signet, final Endpoint endpoint,
                                                   final boolean accepted) {
        final Payload result = new Payload(Command.requestRelationshipReply);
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

    public SecureFile getSecureFile() {
        return SecureFile.fromString(json.optString(DATA, null));
    }

    public JSONObject getJSONObject() {
        return json.getJSONObject(JSON_OBJECT);
    }

    public boolean getBooleanValue() {
        return json.optBoolean(BOOLEAN_VALUE, false);
    }

    /**
     * @return the transaction a request or reply belongs to, or null
     */
    public TransactionID getTransactionID() {
        return json.has(TRANSACTION_ID) ? TransactionID.fromString(json.getString(TRANSACTION_ID)) : null;
    }

    Payload setTransactionID(final TransactionID transactionID) {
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
        return json.has(HYPER_CONTENT) ? HyperContent.fromJSON(json.getJSONArray(HYPER_CONTENT)) : null;
    }

    public static Payload fromJSON(final JSONObject json) {
        return new Payload(json);
    }

    @Override
    public String toString() {
        return json.toString(0);
    }
}
