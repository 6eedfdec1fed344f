/*
 * Maps each subscription feature to a fixed federation ID and back, filling both maps in the
 * static initialiser. toJSON exposes the forward map keyed by feature name.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class WellKnownFeatures {

    public static final Map<SubscriptionFeature, FederationID> featureToFederationID = new HashMap<>();
    public static final Map<FederationID, SubscriptionFeature> federationIDToFeature = new HashMap<>();

    static {
        // Each ID goes into both maps so that lookups work in either direction.
        var federationID = FederationID.fromString("fddfcfd2-01df-4345-abb5-4dbc423bc22f");
        featureToFederationID.put(SubscriptionFeature.twoFactorAuthentication, federationID);
        federationIDToFeature.put(federationID, SubscriptionFeature.twoFactorAuthentication);
        federationID = FederationID.fromString("c200d229-0a9e-47b4-b38a-b9ff7976420d");
        featureToFederationID.put(SubscriptionFeature.prohibitCopyToLocal, federationID);
        federationIDToFeature.put(federationID, SubscriptionFeature.prohibitCopyToLocal);
    }

    /**
     * Keys are the enum constant names and values are the ID strings, in HashMap iteration order.
     */
    public static JSONObject toJSON() {
        var result = new JSONObject();
        featureToFederationID.forEach((feature, federationID) -> result.put(feature.name(), federationID.toString()));
        return result;
    }
}
