/*
 * Holds one federation's directory record and converts it to and from a compact JSON object whose
 * keys are one-letter constants. Collections are concurrent or copy-on-write, so readers can
 * iterate while other threads add entries, and the setters return this so calls can be chained.
 * toJSON writes each field under its key, and fromJSON reads the keys in whatever order the object
 * yields them, rebuilding each value with the matching fromString, fromJSON, forLanguageTag or
 * valueOf. Token totals grow through consumeTokens, and getCoreSensor scans the sensor list for
 * the first match.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What an MCP's directory keeps about one federation (one subscriber): its endpoints, hashed email
 * addresses, locale, payment addresses, public tags, tokens consumed and core sensors. Equality is
 * identity: the directory removes an entry only while it still maps to the same instance.
 */
public final class FederationInformation {

    /**
     * The one-letter keys keep stored records small. They must stay distinct, since fromJSON
     * switches on them, and a record written under a renamed key loses that field when read.
     */
    private static final String FEDERATION_ID = "a";
    private static final String ENDPOINT_IDS = "b";
    private static final String HASHED_EMAIL_ADDRESSES = "c";
    private static final String LOCALE = "d";
    private static final String CURRENCY_TYPE_TO_ADDRESS_MAP = "e";
    private static final String PUBLIC_TAG_JOURNAL = "f";
    private static final String TOKENS_CONSUMED = "g";
    private static final String CORE_SENSORS = "h";

    /**
     * Null until set; toJSON then omits its key, so fromJSON leaves it null again.
     */
    public FederationID federationID;
    /**
     * Filled by fromJSON with addIfAbsent, so a repeated ID in the JSON array is kept once.
     */
    public final CopyOnWriteArrayList<EndpointID> endpointIDs = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<String> hashedEmailAddresses = new CopyOnWriteArrayList<>();
    public Locale locale;
    /**
     * Not final, because setCurrencyTypeToAddressMap swaps in a fresh copy rather than changing
     * this map.
     */
    public ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by fromJSON when the JSON holds a journal key.
     */
    public TagJournal publicTagJournal = new TagJournal();
    /**
     * Running totals per token type, grown only through consumeTokens and fromJSON.
     */
    public final ConcurrentMap<TokenType, Double> tokensConsumed = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<SensorSpec> coreSensors = new CopyOnWriteArrayList<>();

    public FederationInformation() {
    }

    public FederationID getFederationID() {
        return federationID;
    }

    public FederationInformation setFederationID(final FederationID federationID) {
        this.federationID = federationID;
        return this;
    }

    public FederationInformation addAllAbsentHashedEmailAddresses(final Collection<String> hashedEmailAddresses) {
        this.hashedEmailAddresses.addAllAbsent(hashedEmailAddresses);
        return this;
    }

    public FederationInformation setLocale(final Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Keeps a copy of the map, so later changes to the caller's map do not reach this record. A
     * null map leaves this record with an empty one.
     */
    public FederationInformation setCurrencyTypeToAddressMap(final Map<CurrencyType, String> currencyTypeToAddressMap) {
        // ConcurrentHashMap admits no null key or value, so a caller's map holding one makes
        // putAll throw NullPointerException.
        final ConcurrentMap<CurrencyType, String> copy = new ConcurrentHashMap<>();
        if (currencyTypeToAddressMap != null) {
            copy.putAll(currencyTypeToAddressMap);
        }
        this.currencyTypeToAddressMap = copy;
        return this;
    }

    /**
     * @return true when the journal changed
     */
    public boolean addPublicTag(final Tag tag, final long when) {
        return publicTagJournal.addTag(tag, when);
    }

    /**
     * @return true when the journal changed
     */
    public boolean deletePublicTag(final Tag tag, final long when) {
        return publicTagJournal.deleteTag(tag, when);
    }

    public void consumeTokens(final TokenType tokenType, final double amount) {
        // merge stores the amount when the type is absent and otherwise adds it: 2.5 recorded plus
        // 1.5 consumed leaves 4.0.
        tokensConsumed.merge(tokenType, amount, Double::sum);
    }

    public void consumeTokens(final Map<TokenType, Double> tokens) {
        // Each entry goes through the single-type overload, so amounts add onto the existing
        // totals rather than replacing them.
        tokens.forEach(this::consumeTokens);
    }

    /**
     * @return the first core sensor of sensorType, or null when there is none
     */
    public SensorSpec getCoreSensor(final SensorType sensorType) {
        // List order decides which spec is returned when two share a type, and fromJSON keeps the
        // stored order.
        for (SensorSpec sensorSpec : coreSensors) {
            if (sensorSpec.sensorType == sensorType) {
                return sensorSpec;
            }
        }
        return null;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        if (federationID != null) result.put(FEDERATION_ID, federationID.toString());
        final JSONArray endpoints = new JSONArray();
        // IDs are written as strings and read back with EndpointID.fromString, so the two forms
        // must round-trip.
        endpointIDs.forEach(endpointID -> endpoints.put(endpointID.toString()));
        result.put(ENDPOINT_IDS, endpoints);
        result.put(HASHED_EMAIL_ADDRESSES, new JSONArray(hashedEmailAddresses));
        // Language tags such as en-US round-trip through Locale.forLanguageTag.
        if (locale != null) result.put(LOCALE, locale.toLanguageTag());
        final JSONObject currencies = new JSONObject();
        // Currency names come from name(), the same spelling fromJSON passes to valueOf.
        currencyTypeToAddressMap.forEach((currencyType, address) -> currencies.put(currencyType.name(), address));
        result.put(CURRENCY_TYPE_TO_ADDRESS_MAP, currencies);
        result.put(PUBLIC_TAG_JOURNAL, publicTagJournal.toJSON());
        final JSONObject tokens = new JSONObject();
        // Amounts are written as plain doubles and read back with getDouble.
        tokensConsumed.forEach((tokenType, amount) -> tokens.put(tokenType.name(), amount.doubleValue()));
        result.put(TOKENS_CONSUMED, tokens);
        final JSONArray sensors = new JSONArray();
        coreSensors.forEach(sensorSpec -> sensors.put(sensorSpec.toJSON()));
        result.put(CORE_SENSORS, sensors);
        return result;
    }

    /**
     * Currency and token names that this version does not know are skipped.
     */
    public static FederationInformation fromJSON(final JSONObject json) {
        final FederationInformation result = new FederationInformation();
        // A key that no case matches is ignored, and a missing key leaves that field at its
        // constructor default.
        json.keySet().forEach(key -> {
            switch (key) {
                case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
                case ENDPOINT_IDS -> {
                    final JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // addIfAbsent drops repeats, so a record read back has no duplicate
                        // endpoint IDs even if the JSON had them.
                        result.endpointIDs.addIfAbsent(EndpointID.fromString(array.getString(i)));
                    }
                }
                case HASHED_EMAIL_ADDRESSES -> {
                    final JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.hashedEmailAddresses.addIfAbsent(array.getString(i));
                    }
                }
                case LOCALE -> result.locale = Locale.forLanguageTag(json.getString(key));
                case CURRENCY_TYPE_TO_ADDRESS_MAP -> {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(name -> {
                        try {
                            // valueOf throws IllegalArgumentException for a name that matches no
                            // constant, and the catch turns that into a skip.
                            result.currencyTypeToAddressMap.put(CurrencyType.valueOf(name), map.getString(name));
                        } catch (IllegalArgumentException ignored) {
                            // an unknown currency is left out
                        }
                    });
                }
                case PUBLIC_TAG_JOURNAL -> result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                case TOKENS_CONSUMED -> {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(name -> {
                        try {
                            // put rather than merge: a record read from JSON starts with no
                            // consumed tokens, so the stored total is taken as it is.
                            result.tokensConsumed.put(TokenType.valueOf(name), map.getDouble(name));
                        } catch (IllegalArgumentException ignored) {
                            // an unknown token type is left out
                        }
                    });
                }
                case CORE_SENSORS -> {
                    final JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // Duplicates are judged by SensorSpec.equals, which compares the type and
                        // both tokens.
                        result.coreSensors.addIfAbsent(SensorSpec.fromJSON(array.getJSONObject(i)));
                    }
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // Indent factor 0 prints the JSON on one line.
        return toJSON().toString(0);
    }
}
