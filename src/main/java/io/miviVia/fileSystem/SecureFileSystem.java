/*
 * Maps virtual paths chosen by callers onto randomly named physical files under the user home, and
 * stores each file's content wrapped in a PayloadVault. Three static maps hold the shared state:
 * one maps each virtual path to its relative physical path, and the other two map each ancestor
 * directory of a virtual path to the physical paths and the virtual paths below it. These maps
 * drive lookups, recursive listings and deletions. Every mapping change calls saveSecureDirectory,
 * which debounces a background write of all three maps into one fixed directory file.
 * restoreSecureDirectory reloads that file when the class loads, and shutdown or zeroize end
 * further directory writes.
 */
package io.miviVia.fileSystem;

import io.miviVia.MiviVia;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadVault;
import io.miviVia.security.SecurityManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * <pre>
 * Emphasis on the security
 *
 *  - data stored under virtual names
 *  - payload vault storage
 *  - The whole point is to hide the physical address of live data
 *  - Remaining contents of deleted physical file are not disturbed
 * </pre>
 */
public final class SecureFileSystem {

    private static final Logger LOG = Logger.getLogger(SecureFileSystem.class.getSimpleName());

    /**
     * Short keys under which the three maps are stored in the saved directory JSON;
     * doWriteBackSecureDirectory and restoreSecureDirectory must use the same keys, or a restored
     * directory comes back empty.
     */
    private static final String VIRTUAL_PATH_TO_PHYSICAL_PATH = "a";
    private static final String VIRTUAL_DIRECTORY_TO_PHYSICAL_PATHS = "b";
    private static final String VIRTUAL_DIRECTORY_TO_VIRTUAL_PATHS = "c";

    /**
     * Prefix for every SecureFile: a file named "x" lives at virtual path "secureFiles" +
     * separator + "x", so all SecureFiles can be listed or deleted as one virtual directory.
     */
    private static final String SECURE_FILES_VIRTUAL_DIRECTORY = "secureFiles";

    /**
     * Relative location of the directory file itself. It is written straight to this path under
     * the user home and is never entered in the virtual maps, so it does not appear in any
     * listing.
     */
    private static final String DIRECTORY_FILE_NAME = "77" + File.separator + "1be21992-8bbb-478f-b1bc-42cf172691cb";
    public static final String ENDPOINT_VIRTUAL_DIRECTORY_NAME = "endpoints";
    public static final String CONVERSATION_VIRTUAL_DIRECTORY_NAME = "conversations";
    public static final String PUBLISHER_VIRTUAL_DIRECTORY_NAME = "publisher";
    public static final String PENDING_PUBLICATION_VIRTUAL_DIRECTORY_NAME = "pendingPublication";
    public static final String MESSAGE_VIRTUAL_DIRECTORY_NAME = "messages";
    public static final String TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME = "transfer";
    public static final String SEND_STATUS_VIRTUAL_DIRECTORY_NAME = "sendStatus";
    public static final String TAG_VIRTUAL_DIRECTORY_NAME = "tags";
    public static final String QUEUE_VIRTUAL_DIRECTORY_NAME = "queue";
    public static final String REPLICATOR_VIRTUAL_DIRECTORY_NAME = "replicatorQueue";
    public static final String FEDERATION_INFORMATION_VIRTUAL_DIRECTORY_NAME = "federationInformation";
    public static final String ENDPOINT_INFORMATION_VIRTUAL_DIRECTORY_NAME = "endpointInformation";
    public static final String FEDERATION_JOURNAL_FILE_NAME = "federationJournal";
    public static final String ZEROIZER_TRIGGER_MODEL_FILE_NAME = "zeroizerTriggerModel";
    public static final String ACCOUNT_STATISTICS_FILE_NAME = "accountStatistics";
    public static final String OUTCAST_MESSAGES_FILE_NAME = "outcastMessages";
    public static final String OUTCAST_CONVERSATIONS_FILE_NAME = "outcastConversations";
    public static final String MESSAGE_GARBAGE_COLLECTOR_FILE_NAME = "messageGarbageCollector";
    public static final String USED_PASSWORDS = "miscInfo";
    public static final String INVITATION_CACHE_FILE_NAME = "invitationCache";
    public static final String ENDPOINT_META_DATA_FILE_NAME = "endpointMetaData";
    public static final String PENDING_CONVERSATIONS_FILE_NAME = "pendingConversations";
    public static final String DELETED_CONVERSATIONS_JOURNAL_FILE_NAME = "deletedConversations";
    public static final String DATABASE_VERSIONS_FILE_NAME = "databaseVersions";
    public static final String FEDERATION_STATE_FILE_NAME = "federationState";
    public static final String CONVERSATION_VOTE_JOURNAL_FILE_NAME = "conversationVoteJournal";
    public static final String BANNED_EMAIL_ADDRESS_FILE_NAME = "bannedEmailAddresses";
    public static final String MEDIA_MARKER_JOURNAL_FILE_NAME = "mediaMarkers";
    public static final String TRANSFERRED_FILE_JOURNAL_FILE_NAME = "transferredFiles";
    public static final String WORD_USAGE = "wordUsage";
    public static final String REAL_TIME_SESSIONS = "rts";

    public static final String TRUSTED_FEDERATIONS_FILE_NAME = "trustedFederations";
    public static final String CORE_TAGS_FILE_NAME = "coreTags";
    public static final String LIFE_CYCLE_STATE_FILE_NAME = "lifeCycleState";
    public static final String CORE_SENSOR_SPEC_FILE_NAME = "coreSensorSpecs";
    public static final String FEDERATION_CORE_SENSORS_FILE_NAME = "federationCoreSensors";

    /**
     * Cleared by shutdown and zeroize; while false, saveSecureDirectory and
     * doWriteBackSecureDirectory do nothing, so the maps in memory are no longer persisted.
     */
    private static boolean keepRunning = true;

    /**
     * Primary map from full virtual path to a relative physical path of the form "<spreading
     * code><separator><UUID>".
     */
    private static final ConcurrentMap<String, String> virtualPathToRelativePhysicalPath = new ConcurrentHashMap<>();
    /**
     * Keyed by every ancestor prefix of a virtual path, not only its parent, so a lookup on a
     * top-level directory returns files at any depth.
     */
    private static final ConcurrentMap<String, Set<String>> virtualDirectoryToRelativePhysicalPaths =
            new ConcurrentHashMap<>();
    /**
     * Mirrors virtualDirectoryToRelativePhysicalPaths with virtual paths as values; the two maps
     * are updated together in generatePhysicalRelativePathName and deleteVirtualFile.
     */
    private static final ConcurrentMap<String, Set<String>> virtualDirectoryToVirtualPaths = new ConcurrentHashMap<>();

    private static final Random random = new Random();
    /**
     * Number of distinct first-level physical subdirectories; random.nextInt gives codes 0 to
     * 4095, which spreads files over up to 4096 folders.
     */
    public static final int MAX_SPREADING_CODE = 4096;
    /**
     * Guards writeBackFuture and writeBackPostponedCount, and the keepRunning change in zeroize,
     * against the scheduler thread.
     */
    private static final ReentrantLock directoryLock = new ReentrantLock();

    private static final ScheduledExecutorService executorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("SecureFileSystem"));
    private static ScheduledFuture<?> writeBackFuture;

    /**
     * Caps how many times a pending write-back is pushed back. After 50 postponements, new changes
     * no longer reschedule it, so a steady stream of changes cannot delay the write forever; the
     * pending run still includes them because it reads the maps when it runs.
     */
    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 50;
    private static long writeBackPostponedCount = 0;
    /**
     * A delay of 50 ms; converting milliseconds to milliseconds leaves the value unchanged.
     */
    private static final long WRITE_BACK_DELAY_TIME = TimeUnit.MILLISECONDS.toMillis(50);

    /**
     * Gets a copy of the virtual path to relative physical path mapping.
     */
    public static ConcurrentMap<String, String> getVirtualDirectory() {
        return new ConcurrentHashMap<>(virtualPathToRelativePhysicalPath);
    }

    /**
     * Gets the total size of all files under a virtual directory.
     *
     * @param virtualDirectory the virtual directory
     */
    public static long getVirtualDirectorySize(String virtualDirectory) {
        // Sums File.length for each virtual file listed under the directory. A mapped file that
        // does not exist on disk has length 0, so it adds nothing.
        long total = 0;

        for (String virtualPath : getVirtualFiles(virtualDirectory)) {
            File file = getPhysicalFile(virtualPath, false);
            if (file != null) {
                total += file.length();
            }
        }

        return total;
    }

    /**
     * Gets the physical file for the virtualPathName.
     *
     * <p>If the virtual file was not found, creates a new virtual file if createIfAbsent is true.
     *
     * @param virtualPathName virtualPathName
     * @param createIfAbsent  true, if this method should creates a virtual file if it was not found
     */
    public static synchronized File getPhysicalFile(String virtualPathName, boolean createIfAbsent) {
        // The method is synchronized, so two callers asking for the same new virtual path cannot
        // both generate and store different physical paths.
        String relativePhysicalPathName = virtualPathToRelativePhysicalPath.get(virtualPathName);
        if (relativePhysicalPathName != null) {
            return new File(getAbsolutePhysicalPathName(relativePhysicalPathName));
        }

        if (createIfAbsent) {
            // Registers the new physical path under every ancestor directory before the primary
            // map entry is added on the next line. The directory save is then scheduled; the
            // physical file itself is not created here.
            String newRelativePhysicalPathName = generatePhysicalRelativePathName(virtualPathName);

            virtualPathToRelativePhysicalPath.put(virtualPathName, newRelativePhysicalPathName);
            saveSecureDirectory();

            return new File(getAbsolutePhysicalPathName(newRelativePhysicalPathName));
        } else {
            return null;
        }
    }

    /**
     * Gets the physical files under the virtual directory (recursive).
     *
     * @param virtualDirectory the virtual directory
     */
    public static List<File> getPhysicalFiles(String virtualDirectory) {
        ArrayList<File> result = new ArrayList<>();

        // Returns a fresh list, so later changes to the live set do not affect the caller's
        // result.
        Set<String> set = virtualDirectoryToRelativePhysicalPaths.get(virtualDirectory);
        if (set != null) {
            set.forEach(relativePhysicalPathName -> result.add(new File(getAbsolutePhysicalPathName(relativePhysicalPathName))));
        }

        return result;
    }

    /**
     * Gets the virtual files under the virtual directory (recursive)
     *
     * @param virtualDirectory the virtual directory (recursive)
     */
    public static List<String> getVirtualFiles(String virtualDirectory) {
        ArrayList<String> result = new ArrayList<>();

        Set<String> set = virtualDirectoryToVirtualPaths.get(virtualDirectory);
        if (set != null) {
            result.addAll(set);
        }

        return result;
    }

    /**
     * Deletes a virtual file.
     *
     * @param virtualPath the virtual file
     */
    public static synchronized boolean deleteVirtualFile(String virtualPath) {
        // Removing the primary entry first makes the method idempotent: a second call for the same
        // path finds nothing and returns false without touching the other maps.
        String relativePhysicalPathName = virtualPathToRelativePhysicalPath.remove(virtualPath);
        if (relativePhysicalPathName != null) {
            // Rebuilds each ancestor prefix of the path, excluding the full path itself. For
            // "a/b/c" the loop visits "a" and "a/b", the same keys
            // generatePhysicalRelativePathName filled in.
            String[] directories = virtualPath.split(Pattern.quote(File.separator));
            for (int i = 0; i < directories.length - 1; i++) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    if (j > 0) {
                        sb.append(File.separator);
                    }
                    sb.append(directories[j]);
                }
                String directory = sb.toString();

                // Returning null from computeIfPresent drops the directory key once its set is
                // empty, so empty virtual directories do not stay in the maps or in the saved
                // JSON.
                virtualDirectoryToRelativePhysicalPaths.computeIfPresent(directory, (k, v) -> {
                    v.remove(relativePhysicalPathName);
                    return v.isEmpty() ? null : v;
                });
                virtualDirectoryToVirtualPaths.computeIfPresent(directory, (k, v) -> {
                    v.remove(virtualPath);
                    return v.isEmpty() ? null : v;
                });
            }

            // The mapping is removed whether or not the physical delete succeeds; a failed delete
            // is only missed in the log.
            if (new File(getAbsolutePhysicalPathName(relativePhysicalPathName)).delete()) {
                LOG.log(Level.FINE, "Deleted virtual file {0}", virtualPath);
            }

            saveSecureDirectory();
            return true;
        }
        return false;
    }

    /**
     * Deletes virtual directory & its content.
     *
     * @param virtualDirectory the virtual directory
     * @return the number of deleted virtual files
     */
    public static long deleteVirtualDirectory(String virtualDirectory) {
        // Works on a snapshot of the listing, so each deleteVirtualFile call can change the live
        // sets safely. The returned count is the size of the snapshot, not the number of deletions
        // that reported success.
        List<String> virtualPaths = getVirtualFiles(virtualDirectory);
        virtualPaths.forEach(SecureFileSystem::deleteVirtualFile);

        return virtualPaths.size();
    }

    /**
     * Retrieves virtual payload from virtual file path.
     *
     * @param virtualPath virtual file path
     * @return Payload or null
     */
    public static Payload getPayloadFromVirtualFile(String virtualPath) {
        try {
            // Passes false so that reading never creates a mapping. A virtual path with no
            // mapping, or whose physical file is gone, gives null.
            File file = getPhysicalFile(virtualPath, false);
            if (file == null || !file.exists()) {
                return null;
            }

            try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                // Only the first line is read; the whole vault is expected to be a single JSON
                // line.
                var vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                return vault.getPayload();
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault reading payload from virtualFile [" + virtualPath + "]", ex);
            // Any failure, including a malformed vault, removes both the mapping and the physical
            // file, so the next read of this path returns null at once.
            deleteVirtualFile(virtualPath);
            return null;
        }
    }

    /**
     * Saves payload object to virtual file path.
     *
     * @param payload     payload object
     * @param virtualPath virtual path
     */
    public static boolean savePayloadToVirtualFile(Payload payload, String virtualPath) {
        return savePayloadStringToVirtualFile(payload.toString(), virtualPath);
    }

    /**
     * Saves payload string to virtual file path.
     *
     * @param payloadString payload JSON String
     * @param virtualPath   virtual path
     */
    public static boolean savePayloadStringToVirtualFile(String payloadString, String virtualPath) {
        try {
            // Passing true assigns a physical location on first save; on later saves the same
            // physical file is overwritten.
            var file = getPhysicalFile(virtualPath, true);
            if (file == null) {
                return false;
            }

            // The payload string is sealed into a new vault under the current alias from
            // SecurityManager before it is written.
            var vault = new PayloadVault().setPayload(SecurityManager.getInstance().getAlias(), payloadString);

            return Utils.savePayloadVault(file.toPath(), vault, LOG);

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault saving payload into virtualFile [" + virtualPath + "]", ex);
            return false;
        }
    }

    /**
     * Generates a random number below MAX_SPREADING_CODE as a string.
     */
    private static String generateSpreadingCode() {
        return String.valueOf(random.nextInt(MAX_SPREADING_CODE));
    }

    /**
     * Gets absolute physical path name for the physical relative pathName.
     *
     * @param relativePathName the relative path name
     */
    public static String getAbsolutePhysicalPathName(String relativePathName) {
        return MiviVia.getUserHome() + File.separator + relativePathName;
    }

    /**
     * Generates a new physical relative pathName for the virtualPathName.
     *
     * @param virtualPathName the virtual path name
     */
    private static String generatePhysicalRelativePathName(String virtualPathName) {
        // Uses a fresh random spreading code and UUID on each call, so the physical name holds
        // nothing of the virtual name. Example result: "1375" + separator + a random UUID.
        String relativePhysicalPathName = generateSpreadingCode() + File.separator + UUID.randomUUID();

        String[] directories = virtualPathName.split(Pattern.quote(File.separator));
        for (int i = 0; i < directories.length - 1; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j <= i; j++) {
                if (j > 0) {
                    sb.append(File.separator);
                }
                sb.append(directories[j]);
            }
            String path = sb.toString();

            // Sets are created on first use per prefix. Adding the same virtual path again does
            // not duplicate it in either set.
            virtualDirectoryToRelativePhysicalPaths.computeIfAbsent(path, k -> ConcurrentHashMap.newKeySet()).add(relativePhysicalPathName);
            virtualDirectoryToVirtualPaths.computeIfAbsent(path, k -> ConcurrentHashMap.newKeySet()).add(virtualPathName);
        }

        return relativePhysicalPathName;
    }

    /**
     * Save the secure directory.
     */
    private static void saveSecureDirectory() {
        // Debounces directory writes: the first change schedules a write 50 ms ahead, and each
        // later change cancels and reschedules it, until the postponement cap is reached.
        if (keepRunning) {
            try {
                directoryLock.lock();

                if (writeBackFuture != null) {
                    if (writeBackPostponedCount < MAX_WRITE_BACK_POSTPONEMENTS) {
                        writeBackPostponedCount++;
                        // cancel(false) does not interrupt a write-back that is already running.
                        // Such a run still clears writeBackFuture in its finally block.
                        writeBackFuture.cancel(false);
                        scheduleWriteBackSecureDirectory();
                    }
                } else {
                    scheduleWriteBackSecureDirectory();
                }
            } finally {
                directoryLock.unlock();
            }
        } else {
            LOG.log(Level.FINEST, "Ignoring secure directory writeBack request");
        }
    }

    private static void scheduleWriteBackSecureDirectory() {
        // Runs on the single scheduler thread, so two write-backs never run at the same time.
        writeBackFuture = executorService.schedule(SecureFileSystem::doWriteBackSecureDirectory, WRITE_BACK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    private static void doWriteBackSecureDirectory() {
        if (keepRunning) {
            try {
                directoryLock.lock();

                // Builds one JSON object with all three maps; the sets are written as JSON arrays
                // keyed by virtual directory.
                JSONObject map = new JSONObject();

                JSONObject virtualPathMap = new JSONObject();
                virtualPathToRelativePhysicalPath.forEach(virtualPathMap::put);
                map.put(VIRTUAL_PATH_TO_PHYSICAL_PATH, virtualPathMap);

                JSONObject virtualPathsMap = new JSONObject();
                virtualDirectoryToVirtualPaths.forEach((virtualDirectory, virtualPaths) -> {
                    JSONArray array = new JSONArray();
                    virtualPaths.forEach(array::put);

                    virtualPathsMap.put(virtualDirectory, array);
                });
                map.put(VIRTUAL_DIRECTORY_TO_VIRTUAL_PATHS, virtualPathsMap);

                JSONObject physicalPathsMap = new JSONObject();
                virtualDirectoryToRelativePhysicalPaths.forEach((virtualDirectory, relativePhysicalPaths) -> {
                    JSONArray array = new JSONArray();
                    relativePhysicalPaths.forEach(array::put);

                    physicalPathsMap.put(virtualDirectory, array);
                });
                map.put(VIRTUAL_DIRECTORY_TO_PHYSICAL_PATHS, physicalPathsMap);

                SecureFile secureFile = new SecureFile(DIRECTORY_FILE_NAME);
                secureFile.putJSON(map);

                try {
                    long startTime = System.nanoTime();

                    // The directory JSON is wrapped in a SecureFile, then a Payload, then a vault,
                    // which is the same layering restoreSecureDirectory unwraps.
                    var vault = new PayloadVault().setPayload(SecurityManager.getInstance().getAlias(), Payload.secureFile(secureFile).toString());
                    var file = new File(MiviVia.getUserHome(), DIRECTORY_FILE_NAME);
                    if (Utils.savePayloadVault(file.toPath(), vault, LOG)) {
                        LOG.log(Level.FINE, "Saved secure file -> {0} in {1} ns", new Object[]{secureFile.getFileName(), System.nanoTime() - startTime});
                    }
                } catch (JSONException ex) {
                    LOG.log(Level.WARNING, "Failed to save secureFile", ex);
                }
            } finally {
                // Resetting here, even when writing failed, lets the next change schedule a new
                // write-back and restarts the postponement count at zero.
                writeBackFuture = null;
                writeBackPostponedCount = 0;

                directoryLock.unlock();
            }
        }
    }

    /**
     * Initializes the secure directory from the physical file.
     */
    public static void restoreSecureDirectory() {
        // Clearing first means a missing or unreadable directory file leaves an empty directory
        // rather than stale entries.
        virtualDirectoryToRelativePhysicalPaths.clear();
        virtualDirectoryToVirtualPaths.clear();
        virtualPathToRelativePhysicalPath.clear();

        String absolutePhysicalPathName = getAbsolutePhysicalPathName(DIRECTORY_FILE_NAME);

        File file = new File(absolutePhysicalPathName);
        // File.length returns 0 for a file that does not exist, so a missing directory file skips
        // loading entirely.
        if (file.length() > 0) {
            try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                var vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                var payload = vault.getPayload();

                LOG.log(Level.FINEST, "Read directory file -> {0}", absolutePhysicalPathName);
                SecureFile secureFile = payload.getSecureFile().setFileName(absolutePhysicalPathName);

                if (!secureFile.isEmpty()) {
                    JSONObject map = secureFile.getJSONObject();

                    // Unknown keys are ignored, and each known key fills its own map, so the keys
                    // can appear in any order.
                    map.keySet().forEach(key -> {
                        switch (key) {
                            case VIRTUAL_PATH_TO_PHYSICAL_PATH -> {
                                JSONObject virtualPathMap = map.getJSONObject(key);
                                virtualPathMap.keySet().forEach(k -> virtualPathToRelativePhysicalPath.put(k, virtualPathMap.getString(k)));
                            }
                            case VIRTUAL_DIRECTORY_TO_PHYSICAL_PATHS -> extractVirtualDirectory(map, key, SecureFileSystem.virtualDirectoryToRelativePhysicalPaths);
                            case VIRTUAL_DIRECTORY_TO_VIRTUAL_PATHS -> extractVirtualDirectory(map, key, SecureFileSystem.virtualDirectoryToVirtualPaths);
                            default -> {
                            }
                        }
                    });
                }
            } catch (NullPointerException | IOException e) {
                // unreadable directory file: start with an empty directory
            }
        }
    }

    /**
     * Merges into any existing set rather than replacing it. Duplicate entries in a JSON array
     * collapse in the set.
     */
    private static void extractVirtualDirectory(JSONObject json, String key, ConcurrentMap<String, Set<String>> mapping) {
        JSONObject map = json.getJSONObject(key);
        map.keySet().forEach(k -> {
            JSONArray array = map.getJSONArray(k);

            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }

            mapping.computeIfAbsent(k, d -> ConcurrentHashMap.newKeySet()).addAll(list);
        });
    }

    /**
     * Saves the SecureFile to physical file system.
     *
     * @param secureFile the SecureFile object
     */
    private static void saveSecureFile(SecureFile secureFile) {
        long startTime = System.nanoTime();

        try {
            // Creates the mapping on first save, which also schedules a directory save so the new
            // location persists.
            var file = getPhysicalFile(SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + secureFile.getFileName(), true);
            if (file != null) {
                var vault = new PayloadVault().setPayload(SecurityManager.getInstance().getAlias(), Payload.secureFile(secureFile).toString());
                if (Utils.savePayloadVault(file.toPath(), vault, LOG)) {
                    LOG.log(Level.FINEST, "Saved secure file -> {0} in {1} ns", new Object[]{secureFile.getFileName(), System.nanoTime() - startTime});
                }
            }
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Failed to save secureFile", ex);
        }
    }

    /**
     * Logs the filesystem startup.
     */
    public static void startup() {
        LOG.log(Level.FINE, "Startup");
    }

    /**
     * Immediately writes the pending writeBackSecureDirectory.
     * Simply cancelling the pending writeBack might cause some directory changes to be lost.
     */
    public static synchronized void shutdown() {
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            // Copies the field into a local, because the scheduler thread sets writeBackFuture to
            // null when a write finishes.
            ScheduledFuture<?> future = writeBackFuture;
            if (future != null && !future.isDone()) {
                // After the pending task is cancelled, the write runs here on the caller's thread.
                // It must happen before keepRunning is cleared, because doWriteBackSecureDirectory
                // does nothing once the flag is false.
                future.cancel(true);
                doWriteBackSecureDirectory();
            }
            keepRunning = false;

            // After this the executor accepts no new tasks; keepRunning is already false, so
            // saveSecureDirectory no longer tries to schedule one.
            executorService.shutdownNow();
        }
    }

    /**
     * Creates a secure filename under the secureFiles virtual directory.
     * <p>
     * Will delete the old file if it exists.
     *
     * @param fileName the file name
     */
    public static SecureFile createSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
        // Drops any existing mapping and physical file first. The returned SecureFile exists only
        // in memory until it is passed to queueSecureFileToSave.
        deleteVirtualFile(virtualPath);

        LOG.log(Level.FINEST, "Created secure file -> {0}", fileName);

        return new SecureFile(fileName);
    }

    /**
     * Checks if the secure file exists.
     *
     * @param fileName the file name
     */
    public static boolean isSecureFileExists(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
        // Checks only the mapping, not whether the physical file exists on disk.
        return virtualPathToRelativePhysicalPath.containsKey(virtualPath);
    }

    /**
     * Gets the SecureFile object, and creates if it does not exist.
     *
     * @param fileName the file name
     */
    public static SecureFile getSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;

        // If the path was unmapped, this creates a mapping for a file that does not exist yet. Its
        // length is then 0, so createSecureFile removes that mapping again, and the net result is
        // an empty SecureFile in memory.
        var file = getPhysicalFile(virtualPath, true);
        if (file == null || file.length() <= 0) {
            return createSecureFile(fileName);
        }

        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            var vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
            var payload = vault.getPayload();
            LOG.log(Level.FINEST, "Read secure file -> {0}", fileName);
            // The stored file name is replaced with the plain file name the caller used, without
            // the secureFiles prefix.
            return payload.getSecureFile().setFileName(fileName);
        } catch (NullPointerException | IOException ex) {
            return createSecureFile(fileName);
        }
    }

    /**
     * Deletes the secureFile under the secureFiles virtual directory.
     *
     * @param fileName the file name
     */
    public static boolean deleteSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
        return deleteVirtualFile(virtualPath);
    }

    /**
     * Deletes the SecureFile under the secureFiles virtual directory.
     *
     * @param secureFile the SecureFile
     */
    public static boolean deleteSecureFile(SecureFile secureFile) {
        return deleteSecureFile(secureFile.getFileName());
    }

    /**
     * Saves the secureFile to the filesystem.
     *
     * <p>The physical file format is: {@link PayloadVault}
     *
     * @param secureFile the secure file
     */
    public static void queueSecureFileToSave(SecureFile secureFile) {
        // The write happens at once on the caller's thread; the caller is not handed off to the
        // scheduler.
        saveSecureFile(secureFile);
    }

    /**
     * Deletes the whole user home directory. The secure directory is no longer written, by a
     * pending write-back or at shutdown, so the home stays gone.
     */
    public static void zeroize() {
        try {
            // Sets the flag while holding directoryLock, so it cannot change while a write-back
            // started under the lock is still writing.
            directoryLock.lock();
            keepRunning = false;
        } finally {
            directoryLock.unlock();
        }
        // Deletes the physical tree but leaves the maps in memory unchanged.
        Utils.deleteDirectory(MiviVia.getUserHome());
    }

    static {
        // Must stay after all the static fields above, because class initialization runs in text
        // order and restoring needs the maps already created.
        restoreSecureDirectory();
    }
}
