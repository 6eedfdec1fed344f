/*
 * Pairs a sensor type with its two optional tokens, writes them to a JSON object with one-letter
 * keys and reads them back, and bases equality and hashing on all three fields.
 */
package io.miviVia.thing;

import org.json.JSONObject;

import java.util.Objects;

/**
 * One core sensor handed to an endpoint: its type and the tokens with which its readings are read
 * and written. Two specs are equal when type and tokens are equal.
 */
public final class SensorSpec {

    private static final String SENSOR_TYPE = "a";
    private static final String READ_TOKEN = "b";
    private static final String WRITE_TOKEN = "c";

    public final SensorType sensorType;
    public final String readToken;
    public final String writeToken;

    public SensorSpec(final SensorType sensorType, final String readToken, final String writeToken) {
        this.sensorType = sensorType;
        this.readToken = readToken;
        this.writeToken = writeToken;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(SENSOR_TYPE, sensorType.name());
        // A null token is left out rather than written, and optString with a null default in
        // fromJSON turns the missing key back into null.
        if (readToken != null) result.put(READ_TOKEN, readToken);
        if (writeToken != null) result.put(WRITE_TOKEN, writeToken);
        return result;
    }

    public static SensorSpec fromJSON(final JSONObject json) {
        // valueOf throws IllegalArgumentException when the stored type name matches no constant.
        return new SensorSpec(SensorType.valueOf(json.getString(SENSOR_TYPE)),
                json.optString(READ_TOKEN, null),
                json.optString(WRITE_TOKEN, null));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SensorSpec that = (SensorSpec) o;
        return sensorType == that.sensorType && Objects.equals(readToken, that.readToken)
                && Objects.equals(writeToken, that.writeToken);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal specs always hash alike.
        return Objects.hash(sensorType, readToken, writeToken);
    }
}
