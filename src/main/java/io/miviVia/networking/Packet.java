/*
 * Models a routed message: source and destination endpoints, a payload encrypted under a
 * per-packet temporal key, and that key encrypted for a recipient signet identified by alias. It
 * also carries optional source and intermediate signatures, a priority, a flow ID and a content
 * tracking UUID. Outgoing packets are built by the constructors, which call setPayload, and are
 * sent as the short-keyed JSON of toJSON. Received ones are rebuilt by fromJSON and opened through
 * getPayloadContainer, which requires a valid source signature unless the packet is a relationship
 * salutation. Cryptographic steps go through the SecurityManager singleton, which is handed the
 * packet itself.
 */
package io.miviVia.networking;

import io.miviVia.MiviViaException;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import org.json.JSONObject;
import io.miviVia.security.SecurityManager;
import io.miviVia.utils.Utils;

import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.Base64;

import javax.crypto.SecretKey;

public final class Packet {

    /**
     * Single-letter wire keys keep the JSON short; toJSON and fromJSON must use the same constant
     * for each field, and changing a value breaks exchange with peers using the current keys.
     */
    private static final String SOURCE_ID = "a";
    private static final String ALIAS = "b";
    private static final String SOURCE_SIGNATURE = "c";
    private static final String ENCRYPTED_PAYLOAD = "d";
    private static final String ENCRYPTED_TEMPORAL_KEY = "e";
    private static final String DESTINATION_ID = "f";
    private static final String INTERMEDIATE_SIGNATURE = "g";
    private static final String UNCOMPRESSED_LENGTH = "i";
    private static final String PRIORITY = "j";
    private static final String FLOW_ID = "k";
    private static final String CONTENT_UUID = "l";
    private static final Logger LOG = Logger.getLogger(Packet.class.getSimpleName());

    EndpointID sourceID;
    EndpointID destinationID;
    Long alias;
    byte[] sourceSignature;
    byte[] intermediateSignature;
    byte[] encryptedPayload;
    byte[] encryptedTemporalKey;
    PayloadContainer payloadContainer;
    /**
     * Set only by setPayload, or by the presence of UNCOMPRESSED_LENGTH in fromJSON; toJSON writes
     * that key only when this is true, so the flag itself never travels.
     */
    boolean payloadCompressed = false;
    int uncompressedLength = 0;
    int priority = 2; // 0: EXPEDITED, 1: PRIORITY, 2: BULK
    FlowID flowID = null;
    UUID contentTrackingUUID = null;

    /**
     * Used only by fromJSON, which fills the fields from whatever keys are present.
     */
    private Packet() {
    }

    /**
     * Wraps an already available payload container.
     *
     * @param sourceID
     * @param destinationID
     * @param payloadContainer
     */
    public Packet(EndpointID sourceID, EndpointID destinationID, PayloadContainer payloadContainer) {
        // Keeps the given container, so getPayloadContainer returns it directly without any
        // decryption; the encrypted fields stay null.
        this.sourceID = sourceID;
        this.destinationID = destinationID;
        this.payloadContainer = payloadContainer;
    }

    /**
     * Packet addressed back to its own source.
     *
     * @param sourceID
     */
    public Packet(EndpointID sourceID) {
        // Source and destination are the same ID, and no payload is set here.
        this.sourceID = sourceID;
        this.destinationID = sourceID;
    }

    /**
     * This is for signed packets.
     *
     * @param sourceID
     * @param destinationID
     * @param signet
     * @param payloadJSONString
     */
    public Packet(EndpointID sourceID, EndpointID destinationID, Signet signet, String payloadJSONString) {
        this.sourceID = sourceID;
        this.destinationID = destinationID;
        // sign is true here, so the packet carries a source signature and isSalutation is false.
        setPayload(signet, payloadJSONString, true);
    }

    public Packet(EndpointID sourceID, EndpointID destinationID, FlowID flowID, Signet signet, String payloadJSONString) {
        this.sourceID = sourceID;
        this.destinationID = destinationID;
        this.flowID = flowID;
        setPayload(signet, payloadJSONString, true);
    }

    //is used to ask a node to "connect" by sending them your signet.
    public Packet(EndpointID sourceID, Signet signet, Payload payload) {
        this.sourceID = sourceID;
        this.destinationID = signet.getEndpointID();
        // Only the two relationship commands may travel unsigned. setPayload is called with sign
        // false, so isSalutation is true on the result. Any other command raises MiviViaException
        // before a payload is set.
        switch (payload.getCommand()) {
            case requestRelationship:
            case requestRelationshipReply:
                setPayload(signet, payload.toString(), false);
                return;
            default:
                throw new MiviViaException(this.sourceID + " : Improper command for salutation packet " + payload.getCommand());
        }
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(SOURCE_ID, sourceID.toString());
        result.put(DESTINATION_ID, destinationID.toString());
        // Optional fields are written only when they carry information: the tracking UUID, both
        // signatures and the flow ID when non-null, the uncompressed length when the payload was
        // compressed, and the priority when it differs from the default 2 (bulk).
        if (contentTrackingUUID != null) {
            result.put(CONTENT_UUID, contentTrackingUUID.toString());
        }
        result.put(ALIAS, alias);
        if (sourceSignature != null) {
            result.put(SOURCE_SIGNATURE, Base64.getEncoder().encodeToString(sourceSignature));
        }
        result.put(ENCRYPTED_PAYLOAD, Base64.getEncoder().encodeToString(encryptedPayload));
        result.put(ENCRYPTED_TEMPORAL_KEY, Base64.getEncoder().encodeToString(encryptedTemporalKey));
        if (intermediateSignature != null) {
            result.put(INTERMEDIATE_SIGNATURE, Base64.getEncoder().encodeToString(intermediateSignature));
        }
        if (payloadCompressed) {
            result.put(UNCOMPRESSED_LENGTH, uncompressedLength);
        }
        if (priority != 2) {
            result.put(PRIORITY, priority);
        }
        if (flowID != null) {
            result.put(FLOW_ID, flowID.toString());
        }
        return result;
    }

    public static Packet fromJSON(JSONObject json) {
        Packet result = new Packet();
        // Keys are read in any order and unknown keys are ignored; a missing key leaves its field
        // at the default, for example priority 2 or payloadCompressed false.
        json.keySet().forEach((key) -> {
            switch (key) {
                case SOURCE_ID:
                    result.sourceID = EndpointID.fromString(json.getString(key));
                    break;
                case DESTINATION_ID:
                    result.destinationID = EndpointID.fromString(json.getString(key));
                    break;
                case CONTENT_UUID:
                    result.contentTrackingUUID = UUID.fromString(json.getString(key));
                    break;
                case ALIAS:
                    result.alias = json.getLong(key);
                    break;
                case SOURCE_SIGNATURE:
                    result.sourceSignature = Base64.getDecoder().decode(json.getString(key));
                    break;
                case INTERMEDIATE_SIGNATURE:
                    result.intermediateSignature = Base64.getDecoder().decode(json.getString(key));
                    break;
                case ENCRYPTED_PAYLOAD:
                    result.encryptedPayload = Base64.getDecoder().decode(json.getString(key));
                    break;
                case ENCRYPTED_TEMPORAL_KEY:
                    result.encryptedTemporalKey = Base64.getDecoder().decode(json.getString(key));
                    break;
                case UNCOMPRESSED_LENGTH:
                    result.uncompressedLength = json.getInt(key);
                    // The length key is written only for compressed payloads, so its presence
                    // alone restores the flag.
                    result.payloadCompressed = true;
                    break;
                case PRIORITY:
                    result.priority = json.getInt(key);
                    break;
                case FLOW_ID:
                    result.flowID = FlowID.fromString(json.getString(key));
                    break;
            }
        });
        return result;
    }

    public boolean isPayloadCompressed() {
        return payloadCompressed;
    }

    public boolean isBulk() {
        return priority == 2;
    }

    public boolean isPriority() {
        return priority == 1;
    }

    public boolean isExpedited() {
        return priority == 0;
    }

    /**
     *
     * @return to help the packet receiver unzip the payload.
     */
    public int getUncompressedLength() {
        return uncompressedLength;
    }

    public boolean isFlowID() {
        return flowID != null;
    }

    public FlowID getFlowID() {
        // Without an explicit flow ID, each call builds a new FlowID from the source and
        // destination UUIDs and does not store it, so isFlowID stays false.
        return Objects.requireNonNullElseGet(flowID, () -> new FlowID(sourceID.uuid, destinationID.uuid));
    }

    public void setFlowID(FlowID flowID) {
        this.flowID = flowID;
    }

    public void setContentTrackingUUID(UUID uuid) {
        this.contentTrackingUUID = uuid;
    }

    public UUID getContentTrackingUUID() {
        return this.contentTrackingUUID;
    }

    public boolean isContentTrackingUUID() {
        return this.contentTrackingUUID != null;
    }

    public EndpointID getSourceID() {
        return sourceID;
    }

    public Packet setSourceID(EndpointID sourceID) {
        this.sourceID = sourceID;
        return this;
    }

    public EndpointID getDestinationID() {
        return destinationID;
    }

    public Packet setDestinationID(EndpointID destinationID) {
        this.destinationID = destinationID;
        return this;
    }

    public boolean isSalutation() {
        // Unsigned packets are the relationship salutations produced by the Signet-and-Payload
        // constructor, which calls setPayload with sign false.
        return sourceSignature == null;
    }

    /**
     *
     * @return the alias of the signet the payload was encrypted for
     */
    public long getAlias() {
        return alias;
    }

    public Packet setAlias(long alias) {
        this.alias = alias;
        return this;
    }

    /**
     * @return true if the packet has valid signature. Note: if there is no
     * signature, will return true
     */
    public boolean isOriginValid() {
        // An unsigned packet passes this check; getPayloadContainer separately limits unsigned
        // packets to the relationship commands.
        if (sourceSignature != null) {
            SecurityManager securityManager = SecurityManager.getInstance();
            final Signet signet = securityManager.getSignet(this);
            return securityManager.verifySignature(signet, this);
        } else {
            return true;
        }
    }

    public boolean isIntermediateValid(EndpointID intermediateEndpointID) {
        return SecurityManager.getInstance().validateIntermediateSignature(intermediateEndpointID, this);
    }

    /**
     *
     * @return the encrypted payload
     */
    public byte[] getEncryptedPayload() {
        return encryptedPayload;
    }

    /**
     *
     * @return the barcode on the payload
     */
    public byte[] getSourceSignature() {
        return sourceSignature;
    }

    public void setSourceSignature(byte[] sourceSignature) {
        this.sourceSignature = sourceSignature;
    }

    /**
     *
     * @return the barcode added by the last intermediate endpoint to handle
     * this packet
     */
    public byte[] getIntermediateSignature() {
        return intermediateSignature;
    }

    /**
     * Remove the intermediate signature in anticipation of another.
     */
    public void removeIntermediateSignature() {
        this.intermediateSignature = null;
    }

    public boolean isIntermediateSignature() {
        return this.intermediateSignature != null;
    }

    /**
     * Signs this packet as the current intermediate endpoint.
     */
    public void addIntermediateSignature() {
        // Replaces any previous intermediate signature with one produced for this packet as it
        // stands.
        this.intermediateSignature = SecurityManager.getInstance().getIntermediateSignature(this);
    }

    /**
     *
     * @return a container holding the decrypted payload, or null on a failure
     */
    public PayloadContainer getPayloadContainer() {
        // A container given to the constructor is returned as is; otherwise the payload is
        // decrypted again on every call, since the result is not cached.
        if (payloadContainer != null) {
            return payloadContainer;
        }
        final SecurityManager securityManager = SecurityManager.getInstance();
        if (sourceSignature != null) {
            // validatePacket runs before decryption, so a packet failing it is never decrypted and
            // yields null.
            if (securityManager.validatePacket(this)) {
                String userClearText = securityManager.decryptPayload(this);
                if (userClearText != null) {
                    return new PayloadContainer(Payload.fromJSON(new JSONObject(userClearText)), userClearText);
                } else {
                    LOG.log(Level.WARNING, "{0} : Failed to decrypt payload of length {1}", new Object[]{sourceID, encryptedPayload.length});
                }
            } else {
                LOG.log(Level.WARNING, "{0} : Signature failure from endpoint", sourceID);
            }
        } else {
            //now the possibility of an unsigned packet....
            String systemClearText = securityManager.decryptPayload(this);
            if (systemClearText != null) {
                Payload payload = Payload.fromJSON(new JSONObject(systemClearText));
                // Mirrors the salutation constructor: only requestRelationship and
                // requestRelationshipReply are accepted without a signature, and other commands
                // are logged and give null.
                switch (payload.getCommand()) {
                    case requestRelationship:
                    case requestRelationshipReply:
                        return new PayloadContainer(payload, systemClearText);
                    default:
                        LOG.log(Level.WARNING, "{0} : No signature on packet - command {1}", new Object[]{sourceID, payload.getCommand()});
                }
            } else {
                LOG.log(Level.WARNING, "{0} : Failed to decrypt payload of length {1}", new Object[]{sourceID, encryptedPayload.length});
            }
        }
        return null;
    }

    public byte[] getEncryptedTemporalKey() {
        return encryptedTemporalKey;
    }

    /**
     * Compresses and encrypts the payload; the temporal key is encrypted with
     * the Signet's public key.
     *
     * @param signet
     * @param payloadString
     * @param sign
     * @return
     */
    private Packet setPayload(Signet signet, String payloadString, boolean sign) {
        final SecurityManager securityManager = SecurityManager.getInstance();
        // The recorded alias is the recipient signet's, so the receiver can tell which of its keys
        // opens encryptedTemporalKey.
        this.alias = signet.getAlias();
        // A fresh temporal key per payload encrypts the body; only this key is encrypted with the
        // signet's public key.
        SecretKey temporalKey = securityManager.createTemporalKey();
        this.encryptedTemporalKey = securityManager.encryptTemporalKey(signet.getPublicKey(), temporalKey);
        // The length is counted in characters of the string. The bytes encrypted are always the
        // output of compressString, and payloadCompressed only records whether that output is
        // shorter. For example, a 1000-character string compressing to 300 bytes sets the flag
        // true, and toJSON then sends 1000 as the uncompressed length.
        uncompressedLength = payloadString.length();
        byte[] compressedPayload = Utils.compressString(payloadString, uncompressedLength);
        payloadCompressed = compressedPayload.length < uncompressedLength;
        encryptedPayload = securityManager.encryptPayload(temporalKey, compressedPayload);
        // Signing comes last, so the signing call sees the alias, the encrypted key and the
        // encrypted payload already set.
        if (sign) {
            securityManager.signEncryptedPayload(this);
        }
        return this;
    }

    @Override
    public String toString() {
        // An indent factor of 0 gives the JSON on one line.
        return toJSON().toString(0);
    }
}
