/*
 * Holds what a core knows of one endpoint and turns it to and from a JSON object keyed by the
 * one-letter constants. The endpoint, federation and application IDs are not stored here; they are
 * read from the signet. The package-private setters each report whether the value changed, so
 * EndpointFactory saves the endpoint and queues an event only on change. Sensors and features live
 * in copy-on-write lists and currencies in a concurrent map, so readers can iterate while another
 * thread changes them.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An endpoint as a core knows it: its signet (IDs, key, addresses), what it is, and what its user
 * made public.
 */
public final class Endpoint {

    /**
     * These one-letter keys are the saved form. fromJSON reads every key with getters that throw
     * when the key is absent, so renaming one stops saved endpoints from loading.
     */
    private static final String SIGNET = "a";
    private static final String ENDPOINT_NAME = "b";
    private static final String CREATED = "c";
    private static final String ENDPOINT_TYPE = "d";
    private static final String DEVICE_TYPE = "e";
    private static final String SIGNED_EMAIL_ADDRESS = "f";
    private static final String FAMILY_NAME = "g";
    private static final String PUBLIC_TAG_JOURNAL = "h";
    private static final String CORE_SENSORS = "i";
    private static final String LOCALE = "j";
    private static final String CURRENCIES = "k";
    private static final String API_VERSION = "l";
    private static final String ENDPOINT_FEATURES = "m";

    private Signet signet;
    private String endpointName;
    private long created;
    private EndpointType endpointType;
    private DeviceType deviceType = DeviceType.unknown;
    private SignedEmailAddress signedEmailAddress;
    private String familyName = "";
    private TagJournal publicTagJournal = new TagJournal();
    private final List<SensorSpec> coreSensors = new CopyOnWriteArrayList<>();
    /**
     * These defaults only matter for the constructor with arguments, since fromJSON overwrites
     * every field.
     */
    private Locale locale = Locale.getDefault();
    public final ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = new ConcurrentHashMap<>();
    /**
     * Starts at the running API version. EndpointFactory.startup sets it again for my endpoint
     * through setApiVersion.
     */
    private int apiVersion = MiviVia.getAPIVersion();
    private final List<EndpointFeature> endpointFeatures = new CopyOnWriteArrayList<>();

    /**
     * Only fromJSON uses this, and it assigns every field before returning.
     */
    private Endpoint() {
    }

    Endpoint(final Signet signet, final String endpointName, final long created, final EndpointType endpointType,
             final DeviceType deviceType, final SignedEmailAddress signedEmailAddress) {
        this.signet = signet;
        this.endpointName = endpointName;
        this.created = created;
        this.endpointType = endpointType;
        this.deviceType = deviceType;
        this.signedEmailAddress = signedEmailAddress;
    }

    public Signet getSignet() {
        return signet;
    }

    /**
     * @return true when the signet changed
     */
    boolean setSignet(final Signet signet) {
        // The two signets are compared by their compact JSON text, so an equal signet in a
        // different object counts as unchanged. Passing the held signet object itself always
        // returns false. The held signet must not be null.
        if (!Objects.equals(this.signet.toJSON().toString(0), signet.toJSON().toString(0))) {
            this.signet = signet;
            return true;
        }
        return false;
    }

    public EndpointID getEndpointID() {
        return signet.getEndpointID();
    }

    public FederationID getFederationID() {
        return signet.getFederationID();
    }

    /**
     * Changes the held signet in place. Nothing here saves it or reports whether it changed.
     */
    public void setFederationID(final FederationID federationID) {
        signet.setFederationID(federationID);
    }

    public String getEndpointName() {
        return endpointName;
    }

    public long getCreated() {
        return created;
    }

    public EndpointType getEndpointType() {
        return endpointType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public ApplicationType getApplicationType() {
        return signet.getApplicationType();
    }

    public SignedEmailAddress getSignedEmailAddress() {
        return signedEmailAddress;
    }

    boolean setSignedEmailAddress(final SignedEmailAddress signedEmailAddress) {
        // Only the address is compared. A new signature over the same address is dropped and false
        // is returned.
        if (this.signedEmailAddress.emailAddress.equals(signedEmailAddress.emailAddress)) return false;
        this.signedEmailAddress = signedEmailAddress;
        return true;
    }

    public List<SignedEmailAddress> getSignedEmailAddresses() {
        return List.of(signedEmailAddress);
    }

    public Locale getLocale() {
        return locale;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    boolean setApiVersion(final int apiVersion) {
        // The change is computed before assigning, so the caller learns whether a write-back is
        // needed.
        final boolean changed = this.apiVersion != apiVersion;
        this.apiVersion = apiVersion;
        return changed;
    }

    /**
     * @return true when the features of the platform changed
     */
    boolean setEndpointFeatures(final List<EndpointFeature> endpointFeatures) {
        // List equality depends on order, so the same features in another order count as a change.
        // Between clear and addAll, a concurrent reader may see an empty list.
        if (this.endpointFeatures.equals(endpointFeatures)) return false;
        this.endpointFeatures.clear();
        this.endpointFeatures.addAll(endpointFeatures);
        return true;
    }

    /**
     * @return true for a replicator that serves only the endpoints carrying its tag
     */
    public boolean isPrivateReplicator() {
        // Both the replicator type and the privateReplicator feature are needed; the feature alone
        // on another endpoint type gives false.
        return isReplicator() && endpointFeatures.contains(EndpointFeature.privateReplicator);
    }

    public List<SensorSpec> getCoreSensors() {
        // Returns a copy, so changes the caller makes do not reach this endpoint.
        return new ArrayList<>(coreSensors);
    }

    /**
     * @return the core sensor of that type, or null
     */
    public SensorSpec getCoreSensor(final SensorType sensorType) {
        // Returns the first match. putCoreSensor keeps at most one sensor per type, so only one
        // can match.
        return coreSensors.stream().filter(sensorSpec -> sensorSpec.sensorType.equals(sensorType)).findFirst().orElse(null);
    }

    /**
     * Puts the sensor in place of the one of its type.
     *
     * @return true when it changed
     */
    boolean putCoreSensor(final SensorSpec sensorSpec) {
        // For example, while holding log sensor A, putting log sensor B finds A, removes it and
        // appends B, returning true. Putting A while A is held returns false and changes nothing.
        final SensorSpec current = getCoreSensor(sensorSpec.sensorType);
        if (sensorSpec.equals(current)) return false;
        // Removing before adding keeps one sensor per type. The new one goes to the end of the
        // list.
        if (current != null) coreSensors.remove(current);
        coreSensors.add(sensorSpec);
        return true;
    }

    boolean removeCoreSensor(final SensorSpec sensorSpec) {
        // Removes only an equal spec. A different spec of the same type stays in place and false
        // is returned.
        return coreSensors.remove(sensorSpec);
    }

    public String getFamilyName() {
        return familyName;
    }

    public boolean isHuman() {
        return EndpointType.human.equals(endpointType);
    }

    public boolean isThing() {
        return EndpointType.thing.equals(endpointType);
    }

    public boolean isHumanOrThing() {
        return isHuman() || isThing();
    }

    public boolean isReplicator() {
        return EndpointType.replicator.equals(endpointType);
    }

    public boolean isMCP() {
        return EndpointType.mcp.equals(endpointType);
    }

    /**
     * @return true when the tag is new or newer than the one held
     */
    public boolean addPublicTag(final Tag tag, final long when) {
        // TagJournal decides, from the time, whether the tag counts as new; this endpoint only
        // passes its answer on.
        return publicTagJournal.addTag(tag, when);
    }

    public boolean deletePublicTag(final Tag tag, final long when) {
        return publicTagJournal.deleteTag(tag, when);
    }

    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    public JSONObject toJSON() {
        final JSONArray sensors = new JSONArray();
        coreSensors.forEach(sensorSpec -> sensors.put(sensorSpec.toJSON()));
        final JSONObject currencies = new JSONObject();
        currencyTypeToAddressMap.forEach((currencyType, address) -> currencies.put(currencyType.name(), address));
        // The signet, email address, tag journal and enum fields must be non-null here. Enums are
        // stored by name and the locale as a language tag, which fromJSON reverses.
        return new JSONObject().put(SIGNET, signet.toJSON()).put(ENDPOINT_NAME, endpointName).put(CREATED, created)
                .put(ENDPOINT_TYPE, endpointType.name()).put(DEVICE_TYPE, deviceType.name())
                .put(SIGNED_EMAIL_ADDRESS, signedEmailAddress.toJSON()).put(FAMILY_NAME, familyName)
                .put(PUBLIC_TAG_JOURNAL, publicTagJournal.toJSON()).put(CORE_SENSORS, sensors).put(LOCALE, locale.toLanguageTag())
                .put(CURRENCIES, currencies).put(API_VERSION, apiVersion).put(ENDPOINT_FEATURES, new JSONArray(endpointFeatures.stream().map(Enum::name).toList()));
    }

    public static Endpoint fromJSON(final JSONObject json) {
        final Endpoint result = new Endpoint();
        result.signet = Signet.fromJSON(json.getJSONObject(SIGNET));
        result.endpointName = json.getString(ENDPOINT_NAME);
        result.created = json.getLong(CREATED);
        result.endpointType = EndpointType.valueOf(json.getString(ENDPOINT_TYPE));
        result.deviceType = DeviceType.valueOf(json.getString(DEVICE_TYPE));
        result.signedEmailAddress = SignedEmailAddress.fromJSON(json.getJSONObject(SIGNED_EMAIL_ADDRESS));
        result.familyName = json.getString(FAMILY_NAME);
        result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(PUBLIC_TAG_JOURNAL));
        final JSONArray sensors = json.getJSONArray(CORE_SENSORS);
        for (int i = 0; i < sensors.length(); i++) result.coreSensors.add(SensorSpec.fromJSON(sensors.getJSONObject(i)));
        result.locale = Locale.forLanguageTag(json.getString(LOCALE));
        final JSONObject currencies = json.getJSONObject(CURRENCIES);
        // CurrencyType.valueOf throws on a name it does not know, so one unknown currency fails
        // the whole endpoint.
        currencies.keySet().forEach(key -> result.currencyTypeToAddressMap.put(CurrencyType.valueOf(key), currencies.getString(key)));
        result.apiVersion = json.getInt(API_VERSION);
        final JSONArray features = json.getJSONArray(ENDPOINT_FEATURES);
        // Features are read in stored order, and setEndpointFeatures compares them in that order.
        for (int i = 0; i < features.length(); i++) result.endpointFeatures.add(EndpointFeature.valueOf(features.getString(i)));
        return result;
    }

    @Override
    public String toString() {
        return endpointType + " " + endpointName + " " + getEndpointID() + " of " + getFederationID();
    }
}
