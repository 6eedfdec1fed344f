/*
 * A fixed registry pairing application types with federation IDs in both directions, filled once
 * by the static initialiser. toJSON gives a view of it that maps each type name to its ID string.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class WellKnownApplications {

    /**
     * The forward map and the reverse map below must stay in step: every put into one is mirrored
     * in the other, so an ID found in one resolves back through the other.
     */
    public static final Map<ApplicationType, FederationID> applicationTypeToFederationID = new HashMap<>();
    public static final Map<FederationID, ApplicationType> federationIDToApplicationType = new HashMap<>();
    
    static {
        // Each entry parses a fixed ID string and records it in both maps; adding an application
        // means repeating this pair of puts with a new ID.
        var federationID = FederationID.fromString("ee3447df-6ebb-4f45-86a8-f5600b7a6c8e");
        applicationTypeToFederationID.put(ApplicationType.TestClient, federationID);
        federationIDToApplicationType.put(federationID, ApplicationType.TestClient);
        federationID = FederationID.fromString("1623f477-95a1-4d15-9746-728690faa782");
        applicationTypeToFederationID.put(ApplicationType.SOCIETY, federationID);
        federationIDToApplicationType.put(federationID, ApplicationType.SOCIETY);
        // Chat
        federationID = FederationID.fromString("4380141c-d93d-41fa-8f44-7aeb02933c84");
        applicationTypeToFederationID.put(ApplicationType.MiviViaChat, federationID);
        federationIDToApplicationType.put(federationID, ApplicationType.MiviViaChat);
        // Shell
        federationID = FederationID.fromString("499430f6-3711-428a-9121-09f403d742a2");
        applicationTypeToFederationID.put(ApplicationType.MiviViaShell, federationID);
        federationIDToApplicationType.put(federationID, ApplicationType.MiviViaShell);
        // Files
        federationID = FederationID.fromString("403c22a0-f509-4642-ac4d-a66fa3fa244e");
        applicationTypeToFederationID.put(ApplicationType.MiviViaFiles, federationID);
        federationIDToApplicationType.put(federationID, ApplicationType.MiviViaFiles);
    }

    /**
     * Keys are ApplicationType names and values are ID strings; key order follows HashMap
     * iteration and is not fixed.
     */
    public static JSONObject toJSON() {
        JSONObject result = new JSONObject();
        applicationTypeToFederationID.forEach((applicationType, federationID) -> result.put(applicationType.name(), federationID.toString()));
        return result;
    }
}
