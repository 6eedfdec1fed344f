package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What an MCP's directory keeps about one endpoint: its signet, the replicator it is reached
 * through (null while it is offline), its hashed email addresses, its API version, when it was
 * last seen, and how often and how long (in milliseconds) it has been connected.
 */
public final class EndpointInformation {

    private static final String SIGNET = "a";
    private static final String NEXT_HOP_ID = "b";
    private static final String HASHED_EMAIL_ADDRESSES = "c";
    private static final String API_VERSION = "d";
    private static final String TOTAL_TIME_ONLINE = "e";
    private static final String TOTAL_CONNECTIONS = "f";
    private static final String LAST_TOUCHED = "g";
    private static final String CONNECTED_SINCE = "h";

    public Signet signet;
    public EndpointID nextHopID;
    public final CopyOnWriteArrayList<String> hashedEmailAddresses = new CopyOnWriteArrayList<>();
    public int apiVersion;
    public long totalTimeOnline;
    public long totalConnections;
    private long lastTouched;
    private long connectedSince;

    public EndpointInformation() {
    }

    public Signet getSignet() {
        return signet;
    }

    public EndpointInformation setSignet(final Signet signet) {
        this.signet = signet;
        return this;
    }

    public EndpointInformation setApiVersion(final int apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    /**
     * @return the federation named by the signet
     */
    public FederationID getFederationID() {
        return signet == null ? null : signet.getFederationID();
    }

    public EndpointID getNextHopID() {
        return nextHopID;
    }

    /**
     * Sets the replicator this endpoint is reached through; null marks it offline. Leaving a next
     * hop adds the time since it was set to totalTimeOnline, and each non-null next hop counts as
     * one connection.
     */
    public synchronized EndpointInformation setNextHopID(final EndpointID nextHopID) {
        final long now = MiviVia.getSystemCurrentTimeMillis();
        if (this.nextHopID != null) {
            totalTimeOnline += Math.max(0, now - connectedSince);
        }
        if (nextHopID != null) {
            totalConnections++;
            connectedSince = now;
        }
        this.nextHopID = nextHopID;
        return this;
    }

    /**
     * Records that the endpoint was seen now.
     */
    public EndpointInformation touch() {
        lastTouched = MiviVia.getSystemCurrentTimeMillis();
        return this;
    }

    public EndpointInformation addAllAbsentHashedEmailAddresses(final Collection<String> hashedEmailAddresses) {
        this.hashedEmailAddresses.addAllAbsent(hashedEmailAddresses);
        return this;
    }

    public boolean isConnected() {
        return nextHopID != null;
    }

    /**
     * @param cutoff a time in milliseconds of the system clock
     * @return true when the endpoint was last seen before cutoff
     */
    public boolean isGracePeriodExpired(final long cutoff) {
        return lastTouched < cutoff;
    }

    /**
     * @param graceTime a duration in milliseconds
     * @return true when the endpoint is connected or was seen within the last graceTime
     */
    public boolean isDiscoverable(final long graceTime) {
        return isConnected() || MiviVia.getSystemCurrentTimeMillis() - lastTouched <= graceTime;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        if (signet != null) result.put(SIGNET, signet.toJSON());
        if (nextHopID != null) result.put(NEXT_HOP_ID, nextHopID.toString());
        result.put(HASHED_EMAIL_ADDRESSES, new JSONArray(hashedEmailAddresses));
        result.put(API_VERSION, apiVersion).put(TOTAL_TIME_ONLINE, totalTimeOnline).put(TOTAL_CONNECTIONS, totalConnections)
                .put(LAST_TOUCHED, lastTouched).put(CONNECTED_SINCE, connectedSince);
        return result;
    }

    public static EndpointInformation fromJSON(final JSONObject json) {
        final EndpointInformation result = new EndpointInformation();
        json.keySet().forEach(key -> {
            switch (key) {
                case SIGNET -> result.signet = Signet.fromJSON(json.getJSONObject(key));
                case NEXT_HOP_ID -> result.nextHopID = EndpointID.fromString(json.getString(key));
                case HASHED_EMAIL_ADDRESSES -> {
                    final JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.hashedEmailAddresses.addIfAbsent(array.getString(i));
                    }
                }
                case API_VERSION -> result.apiVersion = json.getInt(key);
                case TOTAL_TIME_ONLINE -> result.totalTimeOnline = json.getLong(key);
                case TOTAL_CONNECTIONS -> result.totalConnections = json.getLong(key);
                case LAST_TOUCHED -> result.lastTouched = json.getLong(key);
                case CONNECTED_SINCE -> result.connectedSince = json.getLong(key);
            }
        });
        return result;
    }
}
