package io.miviVia.endpoint;

import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.security.SecurityManager;
import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * My endpoint: its ID (kept in the key vault) and its federation ID (kept in the secure store).
 */
public final class EndpointFactory {
    private static final Logger LOG = Logger.getLogger(EndpointFactory.class.getSimpleName());

    // Short JSON keys of the endpoint meta data file.
    private static final String MY_FEDERATION_ID = "a";

    private static EndpointID myEndpointID;
    private static FederationID myFederationID;

    private EndpointFactory() {
    }

    /**
     * Reads my IDs; the first start creates my federation ID.
     */
    public static void startup() {
        myEndpointID = SecurityManager.getInstance().getMyEndpointID();
        final SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.ENDPOINT_META_DATA_FILE_NAME);
        final JSONObject json = secureFile.getJSONObject();
        if (json.has(MY_FEDERATION_ID)) {
            myFederationID = FederationID.fromString(json.getString(MY_FEDERATION_ID));
        } else {
            myFederationID = new FederationID();
            secureFile.putJSON(json.put(MY_FEDERATION_ID, myFederationID.toString()));
            secureFile.save();
        }
        LOG.log(Level.INFO, "My endpoint {0} of federation {1}", new Object[]{myEndpointID, myFederationID});
    }

    public static EndpointID getMyEndpointID() {
        return myEndpointID;
    }

    public static FederationID getMyFederationID() {
        return myFederationID;
    }
}
