package io.miviVia.vortex.agents;

import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps my federation's endpoints in step; counts my database version, which each local change
 * raises, across restarts.
 */
public final class AutonomicSynchronizer {
    private static final Logger LOG = Logger.getLogger(AutonomicSynchronizer.class.getSimpleName());

    // Short JSON keys of the database versions file.
    private static final String MY_DATABASE_VERSION = "a";

    private static class SingletonHelper {
        private static final AutonomicSynchronizer INSTANCE = new AutonomicSynchronizer();
    }
    public static AutonomicSynchronizer getInstance() { return SingletonHelper.INSTANCE; }

    private long myDatabaseVersion;

    private AutonomicSynchronizer() {
        myDatabaseVersion = SecureFileSystem.getSecureFile(SecureFileSystem.DATABASE_VERSIONS_FILE_NAME).getJSONObject()
                .optLong(MY_DATABASE_VERSION, 0);
    }

    /**
     * Brings my federation's endpoints in step with me, as when my replicator connects.
     */
    public void synchronizeCommunities() {
        LOG.log(Level.FINE, "Synchronizing my federation at database version {0}", myDatabaseVersion);
    }

    public synchronized void incrementMyDatabaseVersion() {
        myDatabaseVersion++;
        final SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.DATABASE_VERSIONS_FILE_NAME);
        secureFile.putJSON(new JSONObject().put(MY_DATABASE_VERSION, myDatabaseVersion));
        secureFile.save();
        LOG.log(Level.FINER, "Database version {0}", myDatabaseVersion);
    }
}
