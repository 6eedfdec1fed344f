/*
 * Holds one shared set of EC key pairs, keyed by a numeric alias and by federation ID, together
 * with this endpoint's ID and an optional public-only core key. It saves them as a
 * password-encrypted JSON file. load derives an AES key from the password with PBKDF2, decrypts
 * the whole file and merges its entries into the in-memory maps. store turns the current state
 * into JSON through toJSON, encrypts it with the same key derivation and overwrites the file while
 * holding a lock. Every caller of getInstance gets the same object, so all of them share these
 * maps and fields.
 */
package io.miviVia.security;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class KeyVault {
    private static final Logger LOG = Logger.getLogger(KeyVault.class.getSimpleName());

    // Short JSON keys used in the stored vault.
    private static final String KEYS = "a", MY_ENDPOINT_ID = "b", PRIVATE_KEY = "a", PUBLIC_KEY = "b", AUX_KEYS = "c", CORE_PUBLIC_KEY = "d";

    /**
     * hashPassword uses these settings for both load and store, so changing any of them makes
     * existing vault files undecryptable with the same password.
     */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int HASH_ITERATIONS = 20_000;
    private static final int DESIRED_KEY_LENGTH = 256;
    /**
     * Only the algorithm name is given, so mode and padding are the provider's defaults for AES;
     * load and store must resolve to the same defaults for a file to read back.
     */
    private static final String CIPHER_ALGORITHM = "AES";
    
    // Lazily initialised singleton holder.
    private static class SingletonHelper {
        /**
         * Built the first time getInstance touches the holder class; the JVM runs that class
         * initialisation only once.
         */
        private static final KeyVault INSTANCE = new KeyVault();
    }
    public static KeyVault getInstance() { return SingletonHelper.INSTANCE; }

    private KeyVault() { }

    /**
     * Set by load from the stored string or by setMyEndpointID; null until one of them runs.
     */
    private EndpointID myEndpointID;
    /**
     * Main key pairs by alias; getCurrentAlias treats the largest alias as the current one.
     */
    private final ConcurrentMap<Long, Pair> aliasToPairMap = new ConcurrentHashMap<>();
    /**
     * Per-federation pairs; toJSON writes them under the c entry only when at least one exists.
     */
    private final ConcurrentMap<FederationID, Pair> auxKeys = new ConcurrentHashMap<>();
    /**
     * Public-only pair with no private key; null until load reads a d entry or setCorePublicKey
     * runs.
     */
    private Pair corePublicKey;

    /**
     * Checks the password by running a full load, so a success also merges the file's keys into
     * this vault. Any exception yields false: a missing file, a decryption error, bad JSON or an
     * undecodable key pair.
     */
    public boolean isPasswordValid(Provider provider, File file, char[] password) {
        try {
           load(provider, file, password); return true;
        } catch(final Exception x) { }
        return false;
    }

    /**
     * Decrypts the whole file with one doFinal and parses it as UTF-8 JSON, then dispatches each
     * top-level entry by its short name; unknown names are ignored. Loaded entries are put into
     * the existing maps, so entries already present stay and any with the same alias or federation
     * ID are replaced. An undecodable pair throws IllegalStateException, and pairs added before it
     * remain in the maps.
     */
    public void load(Provider provider, File file, char[] password) throws Exception {
        long startTime = System.currentTimeMillis();
        final SecretKey secretKey = hashPassword(provider, password);
        final byte[] data = Files.readAllBytes(file.toPath());
        final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        final byte[] clearData = cipher.doFinal(data);
        final JSONObject json = new JSONObject(new String(clearData, StandardCharsets.UTF_8));
        json.keySet().forEach((key) -> {
            switch (key) {
                case KEYS: {
                    // We keep the key as a String because JSON only supports Strings as keys.
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach((alias) -> {
                        final JSONObject pairMap = map.getJSONObject(alias);
                        try {
                            // The alias is the decimal string that toJSON wrote for a Long, e.g.
                            // "42" becomes 42L. A non-numeric alias throws NumberFormatException,
                            // which this catch does not handle.
                            aliasToPairMap.put(Long.parseLong((alias)), new Pair(provider, Base64.getDecoder().decode(pairMap.getString(PRIVATE_KEY)), Base64.getDecoder().decode(pairMap.getString(PUBLIC_KEY))));
                            LOG.log(Level.INFO, "Loaded KeyVault in {0} ms", (System.currentTimeMillis() - startTime));
                        } catch (NoSuchAlgorithmException | InvalidKeySpecException x) { throw new IllegalStateException("Key " + alias + " does not decode", x); }
                    });
                } break;
                case MY_ENDPOINT_ID: myEndpointID = EndpointID.fromString(json.getString(key)); break;
                case AUX_KEYS: {
                        final JSONObject map = json.getJSONObject(key);
                        map.keySet().forEach((k) -> {
                            final JSONObject pairMap = map.getJSONObject(k);
                            try {
                                final Pair pair = new Pair(provider, Base64.getDecoder().decode(pairMap.getString(PRIVATE_KEY)), Base64.getDecoder().decode(pairMap.getString(PUBLIC_KEY)));
                                auxKeys.put(FederationID.fromString(k), pair);
                            } catch (NoSuchAlgorithmException | InvalidKeySpecException x) { throw new IllegalStateException("Key of federation " + k + " does not decode", x); }
                        });
                    } break;
                case CORE_PUBLIC_KEY:
                    try {
                        // Only the public part of the core key is stored, so the private-key bytes
                        // are passed as null.
                        this.corePublicKey = new Pair(provider, null, Base64.getDecoder().decode(json.getString(key)));
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException x) {
                        // an unreadable core public key is skipped
                    }
                    break;
            }
        });
    }
    /**
     * Uses a fixed salt, so the same password always yields the same key; that is how store and
     * load agree without saving a salt in the file.
     */
    private SecretKey hashPassword(final Provider provider,final char[] password) throws InvalidKeySpecException, NoSuchAlgorithmException {
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(HASH_ALGORITHM, provider);
        return secretKeyFactory.generateSecret(new PBEKeySpec(password, new byte[1], HASH_ITERATIONS, DESIRED_KEY_LENGTH));
    }

    /**
     * Creates the parent directories, then writes from the start of the file while holding an
     * exclusive FileLock on the channel. try-with-resources releases the lock and then closes the
     * channel.
     */
    public void store(Provider provider, File file, char[] password) throws Exception {
        long startTime = System.currentTimeMillis();
        file.getParentFile().mkdirs();
        try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock fileLock = fileChannel.lock()) {       
            // toString(0) gives compact JSON with no indentation; this is the exact text load
            // parses after decrypting.
            final byte[] clearData = toJSON().toString(0).getBytes(StandardCharsets.UTF_8);
            final SecretKey secretKey = hashPassword(provider, password);
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            final byte[] data = cipher.doFinal(clearData);
            // FileChannel.write may write fewer bytes than remain, so the next line repeats it
            // until the buffer is empty.
            final ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            while (byteBuffer.hasRemaining()) fileChannel.write(byteBuffer);
            // drop leftovers of a longer previous vault
            fileChannel.truncate(fileChannel.position());
            LOG.log(Level.INFO, "Saved keystore in {0} ms", (System.currentTimeMillis() - startTime));
        } 
    }

    /**
     * Builds the stored form. The b entry holds the endpoint ID. The a entry holds alias strings
     * mapped to objects with base64 private (a) and public (b) keys, and it is written even when
     * empty. The c and d entries are optional. Both pair maps Base64-encode the private key, so
     * every pair in them needs one. The pair field names reuse letters of the top-level names but
     * only occur inside pair objects.
     */
    private JSONObject toJSON() { 
        final JSONObject result = new JSONObject();

        result.put(MY_ENDPOINT_ID, myEndpointID);
        final JSONObject map = new JSONObject();
        aliasToPairMap.forEach((alias, pair) -> map.put(alias.toString(), new JSONObject().put(PRIVATE_KEY, Base64.getEncoder().encodeToString(pair.encodedPrivateKey)).put(PUBLIC_KEY, Base64.getEncoder().encodeToString(pair.encodedPublicKey))));
        result.put(KEYS, map);

        if (!auxKeys.isEmpty()) {
            JSONObject auxMap = new JSONObject();
            auxKeys.forEach((federationID, pair) -> auxMap.put(federationID.toString(), new JSONObject().put(PRIVATE_KEY, Base64.getEncoder().encodeToString(pair.encodedPrivateKey)).put(PUBLIC_KEY, Base64.getEncoder().encodeToString(pair.encodedPublicKey))));
            result.put(AUX_KEYS, auxMap);
        }

        // Only the encoded public key is written, which matches the null private key in load.
        if (corePublicKey != null) result.put(CORE_PUBLIC_KEY, Base64.getEncoder().encodeToString(corePublicKey.encodedPublicKey));

        return result;
    }

    EndpointID getMyEndpointID() {
        return myEndpointID;
    }

    public void setMyEndpointID(EndpointID myEndpointID) {
        this.myEndpointID = myEndpointID;
    }

    /**
     * Replaces any existing pair for that federation; publicKey must be non-null, since Pair
     * encodes it.
     */
    void setAuxKeyEntry(FederationID federationID, PrivateKey privateKey, PublicKey publicKey) {
        auxKeys.put(federationID, new Pair(privateKey, publicKey));
    }
    /**
     * Returns null when no pair is stored for the federation; the two getters below follow the
     * same rule.
     */
    PrivateKey getPrivateAuxKey(FederationID federationID) {
        Pair pair = auxKeys.get(federationID);
        if (pair != null) return pair.privateKey;
        return null;
    }
    PublicKey getPublicAuxKey(FederationID federationID) {
        Pair pair = auxKeys.get(federationID);
        if (pair != null) return pair.publicKey;
        return null;
    }
    byte[] getEncodedAuxPublicKey(FederationID federationID) {
        Pair pair = auxKeys.get(federationID);
        if (pair != null) return pair.encodedPublicKey;
        return null;
    }
    /**
     * Returns true only if a pair was present and has been removed.
     */
    boolean deleteAuxKey(FederationID federationID) {
        return auxKeys.remove(federationID) != null;
    }
    boolean containsAuxKeys(FederationID federationID) {
        return auxKeys.containsKey(federationID);
    }

    /**
     * Requires a core key to be set; isCorePublicKey reports whether one is.
     */
    PublicKey getCorePublicKey() {
        return corePublicKey.publicKey;
    }

    /**
     * Returns true only when the stored core key changes. With no key stored, any key is taken.
     * With an equal key (same encoding and equal PublicKey object), nothing is replaced and false
     * is returned.
     */
    boolean setCorePublicKey(PublicKey publicKey) {
        final Pair pair = new Pair(null, publicKey);
        if (!Objects.equals(corePublicKey, pair)) {
            corePublicKey = pair;
            return true;
        }
        return false;
    }

    /**
     * True only when a core pair exists and holds a public key, which getCorePublicKey needs.
     */
    boolean isCorePublicKey() {
        return corePublicKey != null && corePublicKey.publicKey != null;
    }

    /**
     * Replaces any pair under the same alias and logs the new number of aliases.
     */
    void setKeyEntry(Long alias, PrivateKey privateKey, PublicKey publicKey) {
        aliasToPairMap.put(alias, new Pair(privateKey, publicKey));
        LOG.log(Level.INFO, "{0} total", aliasToPairMap.size());
    }
    /**
     * Returns null for an unknown alias, like the two getters below.
     */
    PrivateKey getPrivateKey(long alias) {
        Pair pair = aliasToPairMap.get(alias);
        if (pair != null) return pair.privateKey;
        return null;
    }
    PublicKey getPublicKey(long alias) {
        Pair pair = aliasToPairMap.get(alias);
        if (pair != null) return pair.publicKey;
        return null;
    }
    byte[] getEncodedPublicKey(long alias) {
        Pair pair = aliasToPairMap.get(alias);
        if (pair != null) return pair.encodedPublicKey;
        return null;
    }
    /**
     * Returns the largest alias. For example, keys {3, 10, 7} sort to [3, 7, 10] and 10 is
     * returned. With no aliases, getLast throws NoSuchElementException.
     */
    long getCurrentAlias() {
        final LinkedList<Long> list = new LinkedList<>(aliasToPairMap.keySet());
        Collections.sort(list);
        return list.getLast();
    }
    /**
     * Keeps each key both as a Java key object and as its encoded bytes, so the key can be used
     * directly and written back to JSON without re-encoding. The private key may be absent, as for
     * the core key.
     */
    static class Pair {

        // encoded and decoded private key, absent for public-only pairs
        private final byte[] encodedPrivateKey;
        final PrivateKey privateKey;
        
        // encoded and decoded public key
        private final byte[] encodedPublicKey;
        final PublicKey publicKey;

        /**
         * Derives the encoded forms from the given key objects; publicKey must be non-null, while
         * privateKey may be null.
         */
        Pair(PrivateKey privateKey, PublicKey publicKey){
            if (privateKey != null) {
                this.privateKey = privateKey;
                this.encodedPrivateKey = privateKey.getEncoded();
            }
            else { this.privateKey = null; this.encodedPrivateKey = null; }
            this.publicKey = publicKey;
            this.encodedPublicKey = publicKey.getEncoded();
        }
        /**
         * Rebuilds the keys from bytes with the provider's EC KeyFactory, reading the private key
         * as PKCS#8 and the public key as X.509. Only EC keys in those encodings can be loaded,
         * and bad bytes throw InvalidKeySpecException.
         */
        Pair(Provider provider, byte[] privateKeyBytes, byte[] publicKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
            final KeyFactory keyFactory = KeyFactory.getInstance("EC", provider);
            if (privateKeyBytes != null) {
                encodedPrivateKey = privateKeyBytes; privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
            } else { encodedPrivateKey = null; privateKey = null; }
            encodedPublicKey = publicKeyBytes; publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
        }

        @Override
        public String toString() {
            return "Pair{" +
                    "x=" + (encodedPrivateKey != null ? Arrays.toString(encodedPrivateKey) : "null") +
                    ", y=" + Arrays.toString(encodedPublicKey) +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Pair pair = (Pair) o;
            if (encodedPrivateKey != null) {
                return Arrays.equals(encodedPrivateKey, pair.encodedPrivateKey) &&
                        Objects.equals(privateKey, pair.privateKey) &&
                        Arrays.equals(encodedPublicKey, pair.encodedPublicKey) &&
                        Objects.equals(publicKey, pair.publicKey);
            } else {
                return Arrays.equals(encodedPublicKey, pair.encodedPublicKey) &&
                        Objects.equals(publicKey, pair.publicKey);
            }
        }

        @Override
        public int hashCode() {
            // Hashes both key objects and the public-key bytes, adding the private-key bytes only
            // when they are present.
            int result = Objects.hash(privateKey, publicKey);
            if (encodedPrivateKey != null) result = 31 * result + Arrays.hashCode(encodedPrivateKey);
            result = 31 * result + Arrays.hashCode(encodedPublicKey);
            return result;
        }
    }

    /**
     * Gives the same compact JSON that store encrypts, including the base64 private keys.
     */
    @Override
    public String toString() { return toJSON().toString(0); }
}
