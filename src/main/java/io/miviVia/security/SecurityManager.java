package io.miviVia.security;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.networking.Packet;
import io.miviVia.networking.PayloadVault;
import io.miviVia.tag.Tag;
import io.miviVia.utils.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Owns the KeyVault (the vault file under the user home, opened with the start password) and does
 * the core's cryptography with its keys: EC key pairs, ECIES-wrapped AES temporal keys, AES-GCM
 * payloads and one-way email hashes.
 */
public final class SecurityManager {
    private static final Logger LOG = Logger.getLogger(SecurityManager.class.getSimpleName());

    private static final String KEY_VAULT_FILE_NAME = "keyVault";
    private static final String CURVE = "secp256r1";
    private static final String TEMPORAL_KEY_ALGORITHM = "AES";
    private static final int TEMPORAL_KEY_LENGTH = 256;
    private static final String PAYLOAD_CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12, TAG_LENGTH = 128;
    private static final String KEY_WRAP_CIPHER = "ECIES";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private static class SingletonHelper {
        private static final SecurityManager INSTANCE = new SecurityManager();
    }
    public static SecurityManager getInstance() { return SingletonHelper.INSTANCE; }

    private final Provider provider = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    private final KeyVault keyVault = KeyVault.getInstance();

    private File keyVaultFile;
    private char[] password;

    private SecurityManager() { }

    /**
     * Opens the vault under the user home with the password; the first start creates it with my
     * endpoint ID and a key pair under a new alias.
     *
     * @throws MiviViaException when the password does not open the vault
     */
    public void startup(final char[] password) {
        final File file = new File(MiviVia.getUserHome(), KEY_VAULT_FILE_NAME);
        keyVaultFile = file;
        this.password = password.clone();
        if (file.exists()) {
            if (!keyVault.isPasswordValid(provider, file, password)) {
                throw new MiviViaException("Wrong password: the key vault " + file + " does not open with it");
            }
            LOG.log(Level.INFO, "Key vault loaded, alias {0,number,#}", getAlias());
            return;
        }
        try {
            keyVault.setMyEndpointID(new EndpointID());
            createKeyEntry();
            keyVault.store(provider, file, password);
            LOG.log(Level.INFO, "Key vault created, alias {0,number,#}", getAlias());
        } catch (Exception ex) {
            throw new MiviViaException("Cannot create the key vault " + file + ": " + ex);
        }
    }

    private void createKeyEntry() throws Exception {
        final KeyPair keyPair = generateKeyPair();
        long alias = MiviVia.getSystemCurrentTimeMillis();
        while (keyVault.getPublicKey(alias) != null) alias++;
        keyVault.setKeyEntry(alias, keyPair.getPrivate(), keyPair.getPublic());
    }

    private KeyPair generateKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
        generator.initialize(new ECGenParameterSpec(CURVE), random);
        return generator.generateKeyPair();
    }

    private void storeKeyVault() {
        try {
            keyVault.store(provider, keyVaultFile, password);
        } catch (Exception ex) {
            throw new MiviViaException("Cannot store the key vault " + keyVaultFile + ": " + ex);
        }
    }

    public EndpointID getMyEndpointID() {
        return keyVault.getMyEndpointID();
    }

    /**
     * @return the current (highest) alias of my keys
     */
    public Long getAlias() {
        return keyVault.getCurrentAlias();
    }

    /**
     * @return my current public key, X.509 encoded
     */
    public byte[] getEncodedPublicKey() {
        return keyVault.getEncodedPublicKey(getAlias());
    }

    /**
     * @return the public key I sign the federation's tags with, X.509 encoded, or null
     */
    public byte[] getEncodedAuxPublicKey(final FederationID federationID) {
        return keyVault.getEncodedAuxPublicKey(federationID);
    }

    public byte[] signDataWithMyKey(final byte[] data) {
        return sign(keyVault.getPrivateKey(getAlias()), data);
    }

    /**
     * Signs with the key pair kept for the owner federation, created on first use.
     */
    public byte[] signDataWithOwnerKey(final FederationID ownerID, final byte[] data) {
        if (!keyVault.containsAuxKeys(ownerID)) {
            try {
                final KeyPair keyPair = generateKeyPair();
                keyVault.setAuxKeyEntry(ownerID, keyPair.getPrivate(), keyPair.getPublic());
            } catch (Exception ex) {
                throw new MiviViaException("Cannot create an owner key: " + ex);
            }
            storeKeyVault();
        }
        return sign(keyVault.getPrivateAuxKey(ownerID), data);
    }

    /**
     * Forgets the key pair kept for the owner federation.
     */
    public void deleteAuxKey(final FederationID ownerID) {
        if (keyVault.deleteAuxKey(ownerID)) storeKeyVault();
    }

    private byte[] sign(final PrivateKey privateKey, final byte[] data) {
        try {
            final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM, provider);
            signature.initSign(privateKey, random);
            signature.update(data);
            return signature.sign();
        } catch (Exception ex) {
            throw new MiviViaException("Cannot sign: " + ex);
        }
    }

    private boolean verify(final byte[] encodedPublicKey, final byte[] data, final byte[] signatureBytes) {
        if (encodedPublicKey == null || data == null || signatureBytes == null) return false;
        try {
            final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM, provider);
            signature.initVerify(KeyFactory.getInstance("EC", provider).generatePublic(new X509EncodedKeySpec(encodedPublicKey)));
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (Exception ex) {
            LOG.log(Level.FINE, "Signature does not verify: {0}", ex.toString());
            return false;
        }
    }

    /**
     * @return true when the star tag's signature over the data verifies with the tag's public key
     */
    public boolean isStarTagValid(final Tag tag, final byte[] data) {
        return verify(tag.publicKey, data, tag.signature);
    }

    /**
     * Signs the packet's encrypted payload as its source.
     */
    public void signEncryptedPayload(final Packet packet) {
        packet.setSourceSignature(signDataWithMyKey(packet.getEncryptedPayload()));
    }

    /**
     * @return the signet of the packet's source, or null when I hold no such endpoint
     */
    public Signet getSignet(final Packet packet) {
        final Endpoint endpoint = EndpointFactory.getEndpoint(packet.getSourceID());
        return endpoint == null ? null : endpoint.getSignet();
    }

    /**
     * @return true when the packet's source signature verifies with the signet's key
     */
    public boolean verifySignature(final Signet signet, final Packet packet) {
        return signet != null && verify(signet.getPublicKey(), packet.getEncryptedPayload(), packet.getSourceSignature());
    }

    /**
     * The gate before a signed packet is decrypted: its source must be known and its signature
     * good.
     */
    public boolean validatePacket(final Packet packet) {
        final Signet signet = getSignet(packet);
        if (signet == null && keyVault.isCorePublicKey()) {
            // a packet the core sent me, through my replicator
            return verify(keyVault.getCorePublicKey().getEncoded(), packet.getEncryptedPayload(), packet.getSourceSignature());
        }
        return verifySignature(signet, packet);
    }

    /**
     * Keeps the core's public key, which signs what the core sends me.
     */
    public void setCoreEncodedPublicKey(final FederationID federationID, final byte[] encodedPublicKey) {
        try {
            final PublicKey publicKey = KeyFactory.getInstance("EC", provider).generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            if (keyVault.setCorePublicKey(publicKey)) {
                storeKeyVault();
                LOG.log(Level.INFO, "Core public key of federation {0} kept", federationID);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Core public key does not decode: {0}", ex.toString());
        }
    }

    /**
     * @return my signature over the packet's encrypted payload, as the endpoint that forwards it
     */
    public byte[] getIntermediateSignature(final Packet packet) {
        return signDataWithMyKey(packet.getEncryptedPayload());
    }

    public boolean validateIntermediateSignature(final EndpointID intermediateEndpointID, final Packet packet) {
        final Endpoint endpoint = EndpointFactory.getEndpoint(intermediateEndpointID);
        return endpoint != null && verify(endpoint.getSignet().getPublicKey(), packet.getEncryptedPayload(), packet.getIntermediateSignature());
    }

    public SecretKey createTemporalKey() {
        try {
            final KeyGenerator generator = KeyGenerator.getInstance(TEMPORAL_KEY_ALGORITHM);
            generator.init(TEMPORAL_KEY_LENGTH, random);
            return generator.generateKey();
        } catch (Exception ex) {
            throw new MiviViaException("Cannot create a temporal key: " + ex);
        }
    }

    /**
     * Wraps the temporal key for the holder of the X.509 encoded EC public key.
     */
    public byte[] encryptTemporalKey(final byte[] encodedPublicKey, final SecretKey temporalKey) {
        try {
            final PublicKey publicKey = KeyFactory.getInstance("EC", provider).generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            return wrap(publicKey, temporalKey);
        } catch (Exception ex) {
            throw new MiviViaException("Cannot encrypt a temporal key: " + ex);
        }
    }

    /**
     * Wraps the temporal key for me, under my current alias.
     */
    public byte[] encryptTemporalKey(final SecretKey temporalKey) {
        try {
            return wrap(keyVault.getPublicKey(getAlias()), temporalKey);
        } catch (Exception ex) {
            throw new MiviViaException("Cannot encrypt a temporal key: " + ex);
        }
    }

    private byte[] wrap(final PublicKey publicKey, final SecretKey temporalKey) throws Exception {
        final Cipher cipher = Cipher.getInstance(KEY_WRAP_CIPHER, provider);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, random);
        return cipher.doFinal(temporalKey.getEncoded());
    }

    public byte[] encryptPayload(final SecretKey temporalKey, final byte[] data) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(PAYLOAD_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, temporalKey, new GCMParameterSpec(TAG_LENGTH, iv));
            final byte[] encrypted = cipher.doFinal(data);
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (Exception ex) {
            throw new MiviViaException("Cannot encrypt a payload: " + ex);
        }
    }

    /**
     * @return the clear payload string, or null when it does not decrypt with my keys
     */
    public String decryptPayload(final PayloadVault payloadVault) {
        return decryptPayload(payloadVault.getAlias(), payloadVault.getEncryptedTemporalKey(), payloadVault.getEncryptedPayload(),
                payloadVault.isPayloadCompressed());
    }

    /**
     * @return the clear payload string of a packet sent to me, or null when it does not decrypt
     */
    public String decryptPayload(final Packet packet) {
        return decryptPayload(packet.getAlias(), packet.getEncryptedTemporalKey(), packet.getEncryptedPayload(), packet.isPayloadCompressed());
    }

    private String decryptPayload(final Long alias, final byte[] encryptedTemporalKey, final byte[] encryptedPayload, final boolean compressed) {
        try {
            final PrivateKey privateKey = keyVault.getPrivateKey(alias);
            final Cipher unwrap = Cipher.getInstance(KEY_WRAP_CIPHER, provider);
            unwrap.init(Cipher.DECRYPT_MODE, privateKey);
            final SecretKey temporalKey = new SecretKeySpec(unwrap.doFinal(encryptedTemporalKey), TEMPORAL_KEY_ALGORITHM);
            final Cipher cipher = Cipher.getInstance(PAYLOAD_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, temporalKey, new GCMParameterSpec(TAG_LENGTH, encryptedPayload, 0, IV_LENGTH));
            final byte[] data = cipher.doFinal(encryptedPayload, IV_LENGTH, encryptedPayload.length - IV_LENGTH);
            return compressed ? Utils.decompressString(data) : new String(data, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Payload does not decrypt: {0}", ex.toString());
            return null;
        }
    }

    /**
     * One-way hash of an email address, lower-cased first.
     */
    public String hashEmailAddress(final String emailAddress) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(emailAddress.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception ex) {
            throw new MiviViaException("Cannot hash an email address: " + ex);
        }
    }

    /**
     * Wipes everything this core keeps.
     */
    public void doZeroization() {
        LOG.log(Level.WARNING, "Zeroization");
        SecureFileSystem.zeroize();
    }
}
