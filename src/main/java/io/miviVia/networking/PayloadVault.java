/*
 * Stores a payload in encrypted form for later reading, with its own JSON layout separate from
 * Packet's. setPayload compresses and encrypts the text under a new temporal key and keeps that
 * key encrypted by the SecurityManager. getPayload hands the whole vault back to the
 * SecurityManager to decrypt, then parses the text as a Payload. toJSON and fromJSON convert the
 * fields using short keys, with byte arrays as Base64.
 */
package io.miviVia.networking;

import org.json.JSONObject;
import io.miviVia.security.SecurityManager;
import io.miviVia.utils.Utils;

import java.util.logging.Logger;
import java.util.Base64;

import javax.crypto.SecretKey;

/**
 * Holds an encrypted, optionally compressed payload together with its
 * encrypted temporal key.
 */
public final class PayloadVault {

    private final static Logger LOG = Logger.getLogger(PayloadVault.class.getSimpleName());
    private static final String ALIAS = "a";
    private static final String ENCRYPTED_PAYLOAD = "b";
    private static final String ENCRYPTED_TEMPORAL_KEY = "c";
    /**
     * Compression has its own key here, unlike Packet, where the presence of the length key alone
     * marks it.
     */
    private static final String PAYLOAD_COMPRESSED = "d";
    private static final String UNCOMPRESSED_LENGTH = "e";
    private Long alias;
    private byte[] encryptedTemporalKey;
    private byte[] encryptedPayload;
    private boolean payloadCompressed = false;
    private int uncompressedLength = 0;

    /**
     * Compresses and encrypts the payload with a new temporal key.
     *
     * @param alias
     * @param payloadString
     * @return
     */
    public PayloadVault setPayload(Long alias, String payloadString) {
        this.alias = alias;
        final SecurityManager sm = SecurityManager.getInstance();
        SecretKey temporalKey = sm.createTemporalKey();
        // The single-argument encryptTemporalKey takes no public key, so the key that wraps the
        // temporal key is chosen inside the SecurityManager rather than by a recipient signet.
        this.encryptedTemporalKey = sm.encryptTemporalKey(temporalKey);
        // The length is counted in string characters. The encrypted bytes are always
        // compressString's output, and the flag only notes whether that output was shorter than
        // the character count.
        uncompressedLength = payloadString.length();
        byte[] compressedPayload = Utils.compressString(payloadString, uncompressedLength);
        this.encryptedPayload = sm.encryptPayload(temporalKey, compressedPayload);
        this.payloadCompressed = compressedPayload.length < uncompressedLength;
        return this;
    }

    public Payload getPayload() {
        final SecurityManager sm = SecurityManager.getInstance();
        // Decryption and parsing run on each call, so every call returns a newly built Payload.
        final String payloadString = sm.decryptPayload(this);
        return Payload.fromJSON(new JSONObject(payloadString));
    }

    public byte[] getEncryptedTemporalKey() {
        return encryptedTemporalKey;
    }

    public Long getAlias() {
        return alias;
    }

    public byte[] getEncryptedPayload() {
        return encryptedPayload;
    }

    public boolean isPayloadCompressed() {
        return payloadCompressed;
    }

    /**
     *
     * @return to help the packet receiver unzip the payload.
     */
    public int getUncompressedLength() {
        return uncompressedLength;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        result.put(ALIAS, alias);
        result.put(ENCRYPTED_TEMPORAL_KEY, Base64.getEncoder().encodeToString(encryptedTemporalKey));
        result.put(ENCRYPTED_PAYLOAD, Base64.getEncoder().encodeToString(encryptedPayload));
        // Both compression fields are written only when the payload was compressed; on reading,
        // each key is taken independently, and a missing key leaves false or 0.
        if (payloadCompressed) {
            result.put(PAYLOAD_COMPRESSED, true);
            result.put(UNCOMPRESSED_LENGTH, uncompressedLength);
        }
        return result;
    }

    public static PayloadVault fromJSON(JSONObject json) {
        final PayloadVault result = new PayloadVault();
        // Unknown keys are ignored, and key order does not matter.
        json.keySet().forEach((key) -> {
            switch (key) {
                case ALIAS:
                    result.alias = json.getLong(key);
                    break;
                case ENCRYPTED_PAYLOAD:
                    result.encryptedPayload = Base64.getDecoder().decode(json.getString(key));
                    break;
                case ENCRYPTED_TEMPORAL_KEY:
                    result.encryptedTemporalKey = Base64.getDecoder().decode(json.getString(key));
                    break;
                case PAYLOAD_COMPRESSED:
                    result.payloadCompressed = json.getBoolean(key);
                    break;
                case UNCOMPRESSED_LENGTH:
                    result.uncompressedLength = json.getInt(key);
                    break;
            }
        });
        return result;
    }
}
