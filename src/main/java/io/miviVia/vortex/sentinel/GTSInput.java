package io.miviVia.vortex.sentinel;

import io.miviVia.common.GeoLocation;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * One reading of a time series (GTS): the series' class name, its labels, when it was taken (in
 * microseconds), where (latitude and longitude in degrees, elevation in metres; each may be
 * unknown) and its value (a string, a boolean, or none). Built with builder() and setters that
 * return this. Readings travel between cores as JSON with one-letter keys.
 */
public final class GTSInput {

    private static final String CLASS_NAME = "a";
    private static final String TIME_STAMP = "b";
    private static final String LABELS = "c";
    private static final String LATITUDE = "d";
    private static final String LONGITUDE = "e";
    private static final String ELEVATION = "f";
    private static final String VALUE = "g";

    /**
     * Null while unknown; a replicator fills them in from the sender's address.
     */
    public Double latitude;
    public Double longitude;
    public Double elevation;

    String gtsClassName;
    /**
     * Microseconds since the epoch, or null if never set.
     */
    Long timeStamp;
    /**
     * Sorted by name, without null names or values.
     */
    final Map<String, String> labels = new TreeMap<>();
    /**
     * A String, a Boolean, or null for a reading that only marks an event.
     */
    Object value;

    private GTSInput() {
    }

    public static GTSInput builder() {
        return new GTSInput();
    }

    public GTSInput setGTSClassName(final String gtsClassName) {
        this.gtsClassName = gtsClassName;
        return this;
    }

    public GTSInput setTimeStamp(final long timeStamp, final TimeUnit timeUnit) {
        this.timeStamp = timeUnit.toMicros(timeStamp);
        return this;
    }

    /**
     * A null or unknown location leaves latitude, longitude and elevation null.
     */
    public GTSInput setGeoLocation(final GeoLocation geoLocation) {
        if (geoLocation == null || geoLocation == GeoLocation.UNKNOWN_GEO_LOCATION) {
            latitude = null;
            longitude = null;
            elevation = null;
        } else {
            latitude = geoLocation.latitude;
            longitude = geoLocation.longitude;
            elevation = geoLocation.elevation;
        }
        return this;
    }

    /**
     * Replaces the labels with a copy of the given ones; entries with a null name or value are left out.
     */
    public GTSInput setLabels(final Map<String, String> labels) {
        this.labels.clear();
        if (labels != null) {
            labels.forEach((name, value) -> {
                if (name != null && value != null) this.labels.put(name, value);
            });
        }
        return this;
    }

    public GTSInput setValue(final String value) {
        this.value = value;
        return this;
    }

    public GTSInput setValue(final boolean value) {
        this.value = value;
        return this;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(LABELS, new JSONObject(labels));
        if (gtsClassName != null) result.put(CLASS_NAME, gtsClassName);
        if (timeStamp != null) result.put(TIME_STAMP, timeStamp.longValue());
        putFinite(result, LATITUDE, latitude);
        putFinite(result, LONGITUDE, longitude);
        putFinite(result, ELEVATION, elevation);
        if (value != null) result.put(VALUE, value);
        return result;
    }

    public static GTSInput fromJSON(final JSONObject json) {
        final GTSInput result = new GTSInput();
        result.gtsClassName = json.optString(CLASS_NAME, null);
        if (json.has(TIME_STAMP)) result.timeStamp = json.getLong(TIME_STAMP);
        result.latitude = optDouble(json, LATITUDE);
        result.longitude = optDouble(json, LONGITUDE);
        result.elevation = optDouble(json, ELEVATION);
        final JSONObject labels = json.getJSONObject(LABELS);
        labels.keySet().forEach(name -> result.labels.put(name, labels.getString(name)));
        if (json.has(VALUE)) {
            final Object value = json.get(VALUE);
            result.value = value instanceof Boolean ? value : json.getString(VALUE);
        }
        return result;
    }

    /**
     * Serialises readings grouped by write token, as a Payload carries them:
     * {writeToken: [reading.toJSON(), ...]}. The map is read at once, so the caller may clear it afterwards.
     */
    public static JSONObject writeTokenMapToJSON(final Map<String, List<GTSInput>> writeTokenToGTSInputs) {
        final JSONObject result = new JSONObject();
        writeTokenToGTSInputs.forEach((writeToken, gtsInputs) -> {
            gtsInputs.forEach(gtsInput -> result.append(writeToken, gtsInput.toJSON()));
        });
        return result;
    }

    /**
     * The inverse of writeTokenMapToJSON; the map and its lists are new and may be changed.
     */
    public static Map<String, List<GTSInput>> writeTokenMapFromJSON(final JSONObject json) {
        final Map<String, List<GTSInput>> result = new HashMap<>();
        json.keySet().forEach(writeToken -> {
            final List<GTSInput> gtsInputs = new ArrayList<>();
            json.getJSONArray(writeToken).forEach(gtsInput -> gtsInputs.add(fromJSON((JSONObject) gtsInput)));
            result.put(writeToken, gtsInputs);
        });
        return result;
    }

    private static void putFinite(final JSONObject json, final String key, final Double value) {
        if (value != null && Double.isFinite(value)) json.put(key, value.doubleValue());
    }

    private static Double optDouble(final JSONObject json, final String key) {
        return json.has(key) ? Double.valueOf(json.getDouble(key)) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final GTSInput that = (GTSInput) o;
        return Objects.equals(gtsClassName, that.gtsClassName) && Objects.equals(timeStamp, that.timeStamp)
                && Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude)
                && Objects.equals(elevation, that.elevation) && labels.equals(that.labels) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gtsClassName, timeStamp, latitude, longitude, elevation, labels, value);
    }
}
