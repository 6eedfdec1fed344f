/*
 * Keeps the subscription and federation records that an MCP uses to route traffic to endpoints,
 * and works out which subscriptions the local endpoint holds. On an MCP, federation and endpoint
 * records are kept in maps. They are loaded from per-ID virtual files on first lookup, updated by
 * the connect, disconnect and touch handlers, saved back after each change, and purged when they
 * age out or become inconsistent. Each endpoint is also indexed under the replicator (next hop) it
 * is reached through, and that index drives routed sends, replicator loading figures and
 * disconnect handling. Banned addresses, core tags and core sensors are kept per hashed email
 * address and persisted to secure files. The same data is pushed to federation members through
 * their next hops. On any endpoint, active application and feature subscriptions come from valid
 * star tags on its own federation and are rebuilt when its tags change.
 */
package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.WriteBack;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.EventContainer;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.security.SecurityManager;
import io.miviVia.tag.Tag;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.Reason;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Created once through getInstance. It receives endpoint and tag changes from EndpointFactory and,
 * on an MCP only, replicator connection changes from Transporter.
 */
public final class SubscriptionManager implements EndpointChangeListener, EndpointConnectionChangeListener {

    private static final Logger LOG = Logger.getLogger(SubscriptionManager.class.getSimpleName());
    /**
     * Single pool shared by the write-backs, the 500 ms delayed sends, daily aging, the startup
     * restore, trusted-member purges and the follow-up saves and purges that validation submits.
     */
    private final ScheduledExecutorService executorService;
    /**
     * Set to false once, by shutdown. After that, handleEndpointConnected skips tag and sensor
     * reconciliation, and endpointConnected no longer drops disconnected replicators.
     */
    private boolean keepRunning = true;
    /**
     * Subscription listeners are told only by updateActiveSubscriptions, and only when the set of
     * application types really changes. Copy-on-write lets that notification loop run while
     * listeners are added or removed.
     */
    private final CopyOnWriteArrayList<SubscriptionChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Stays false until the first getApplicationSubscriptions call. compareAndSet then makes
     * exactly one caller rebuild the list from the tags.
     */
    private final AtomicBoolean setupActiveSubscriptions = new AtomicBoolean(false);
    /**
     * updateActiveSubscriptions sets this back to false, so the next getFeatureSubscriptions call
     * rebuilds the feature list from the current tags.
     */
    private final AtomicBoolean setupFeatureSubscriptions = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<ApplicationType> activeSubscriptions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SubscriptionFeature> activeFeatureSubscriptions = new CopyOnWriteArrayList<>();
    /**
     * Held while either subscription list is rebuilt or replaced, so readers never see a
     * half-filled list.
     */
    private final ReentrantLock subscriptionLock = new ReentrantLock();

    /**
     * Exists only on an MCP. It is filled on demand by getFederationInformation, or directly when
     * handleEndpointConnected creates a federation. shutdown sets it to null.
     */
    ConcurrentHashMap<FederationID, FederationInformation> federationIDToFederationInformation;
    /**
     * Exists only on an MCP. It is filled lazily from endpointInformation files, or directly for a
     * newly seen endpoint. Aging and purges remove entries.
     */
    ConcurrentHashMap<EndpointID, EndpointInformation> endpointIDToEndpointInformation;
    /**
     * Maps a hashed email address to the federation that claims it. Entries are added when a
     * federation is loaded or created, or when it gains an address. A later claim overwrites an
     * earlier one.
     */
    ConcurrentHashMap<String, FederationID> emailToFederationID;
    /**
     * Holds hashed addresses only. Every change is written to the bannedEmailAddresses secure
     * file. The set is created only on an MCP.
     */
    Set<String> bannedEmailAddresses;
    private final ReentrantLock miviViaEmailLock = new ReentrantLock();

    /**
     * Maps a replicator's endpoint ID to the set of endpoints currently reached through it. A
     * replicator keeps its entry, possibly empty, after its endpoints disconnect, until
     * endpointDeleted removes it.
     */
    private ConcurrentHashMap<EndpointID, Set<EndpointID>> nextHopIDToEndpointIDs;
    /**
     * These role flags are fixed when the singleton is built, from the endpoint type MiviVia
     * reports at that moment.
     */
    private final boolean iAmAnMCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private final boolean iAmAReplicator = EndpointType.replicator.equals(MiviVia.getEndpointType());
    private final boolean iAmAHuman = EndpointType.human.equals(MiviVia.getEndpointType());
    private final boolean iAmAHumanOrThing = iAmAHuman || EndpointType.thing.equals(MiviVia.getEndpointType());
    /**
     * When subscriptions are not required, isSubscribed and isAnySubscription return true whatever
     * the tags say.
     */
    private final boolean subscriptionNotRequired = !MiviVia.isSubscriptionRequired();
    //stats
    private final AtomicLong totalEndpointsExpired = new AtomicLong();
    private final AtomicLong totalSubscriptionsEntriesExpired = new AtomicLong();
    private final AtomicLong totalSignetSearches = new AtomicLong();
    private final AtomicLong totalPacketsProcessed = new AtomicLong();
    /**
     * 730 days is 63,072,000,000 ms. Daily aging passes now minus this value to each endpoint's
     * grace check and purges those that report expiry.
     */
    private static final long GRACE_PERIOD = TimeUnit.DAYS.toMillis(730);
    /**
     * Unlike maximumLoading, this is never reset, so it keeps the largest single-replicator load
     * seen since start.
     */
    private long peakLoading = 0;
    /**
     * Reset to Integer.MAX_VALUE at the start of each computeRecommendedReplicator run. If no
     * replicator is known, it reads 2147483647 afterwards.
     */
    private long minimumLoading;
    /**
     * Set to the least loaded replicator by the last computeRecommendedReplicator run, or null if
     * none was found.
     */
    private EndpointID recommendedReplicatorID;
    private long maximumLoading = 0;
    private long totalLoading;
    /**
     * Only ever grows. It keeps the largest totalLoading that any computeRecommendedReplicator run
     * has produced.
     */
    private long peakTotalLoading = 0;

    /**
     * Maps a hashed email address to the core tags granted to it. Entries are kept whether or not
     * a federation has claimed the address yet. handleEndpointConnected applies them when it
     * creates a federation for that address. The coreTags write-back persists this map, and aux
     * key garbage collection scans it for owners still in use.
     */
    private final ConcurrentMap<String, Set<CoreTagContainer>> emailToCoreTags = new ConcurrentHashMap<>();

    /**
     * Static cache, keyed by team federation, of the team's trusted members. On a miss it calls
     * readTrustedFederationMembers, so a lookup may read and rewrite that team's file.
     */
    private static final ConcurrentLRUCache<FederationID, Set<TrustedFederationMember>> TRUSTED_FEDERATION_MEMBERS = new ConcurrentLRUCache<>(
            SubscriptionManager::readTrustedFederationMembers,
            10000,
            0.75f,
            100000,
            Runtime.getRuntime().availableProcessors()
    );
    /**
     * Each team's member list is stored under this directory in a virtual file named after the
     * team's federation ID.
     */
    private static final String TRUSTED_FEDERATION_MEMBERS_VIRTUAL_DIRECTORY_NAME = "trustedFederationMembers";
    /**
     * Static and reentrant. It serialises reads, saves and deletes of trusted-member files and
     * cache entries. It is reentrant so handleDeleteTrustedFederation can take it again when
     * called from code that already holds it.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * The MCP-wide log and cohort core sensors. They are persisted in the coreSensorSpecs file and
     * pushed to every known endpoint by reconcileCoreSensors.
     */
    private SensorSpec logSensorSpec;
    private SensorSpec cohortSensorSpec;
    private EndpointID myEndpointID;
    /**
     * Core sensors granted per hashed email address. When an address is bound to a federation,
     * each new sensor is also added to that federation's coreSensors. The map is persisted through
     * federationCoreSensorWriteBack.
     */
    private final ConcurrentMap<String, Set<SensorSpec>> emailToCoreSensors = new ConcurrentHashMap<>();
    /**
     * Both write-backs are created in init only on an MCP. On other endpoint types they stay null.
     */
    private WriteBack federationCoreSensorWriteBack;
    private WriteBack coreTagsWriteBack;

    /**
     * One day, 86,400,000 ms: the wait before checking whether an owner's aux key pair is still
     * referenced by any core tag.
     */
    private static final long KEY_PAIR_GARBAGE_COLLECTOR_DELAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Owner IDs with a collection check already pending. A successful add here is what allows a
     * new check to be scheduled.
     */
    private final Set<FederationID> scheduledKeyPairGarbageCollectors = ConcurrentHashMap.newKeySet();


    /**
     * Holder idiom. INSTANCE is built the first time getInstance touches this class, and the JVM's
     * class initialisation makes that happen once.
     */
    private static class SingletonHelper {
        private static final SubscriptionManager INSTANCE = new SubscriptionManager();
    }

    public static SubscriptionManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * The constructor runs init, so building the singleton already registers listeners, starts the
     * restore and schedules aging on an MCP.
     */
    private SubscriptionManager() {
        // An MCP with 16 processors gets min(3, 16 / 4) = 3 threads, and one with 8 gets min(3, 2)
        // = 2. Other endpoint types always get 2.
        int numberOfWriteBackThreads = iAmAnMCP
                ? Math.min(3, Runtime.getRuntime().availableProcessors() / 4)
                : 2;
        executorService = Executors.newScheduledThreadPool(numberOfWriteBackThreads, new ThreadFactoryWithNamePrefix("SubscriberWriteBackWorkers"));
        init();
    }

    /**
     * On an MCP, the maps must exist before restoreDatabases and startAging queue work that reads
     * them. Both restore methods run before the write-backs are created, so restoring does not
     * trigger a write.
     */
    private void init() {
        LOG.log(Level.FINE, "Starting subscription manager");
        EndpointFactory.addEndpointChangeListener(this);
        if (iAmAnMCP) {
            // Half the processor count, for example 4 on an 8-processor machine, is passed as the
            // concurrency level of each map.
            int concurrencyLevel = Runtime.getRuntime().availableProcessors() / 2;
            LOG.log(Level.INFO, "Concurrency level set to {0}", concurrencyLevel);
            // totalMemory is the heap the JVM holds right now, not the maximum it may grow to.
            if (Runtime.getRuntime().totalMemory() > 100_000_000_000L) {
                // MCPs with more than 100 GB of memory get larger initial capacities
                LOG.log(Level.INFO, "Using large memory profile");
                federationIDToFederationInformation = new ConcurrentHashMap<>(5_000_000, 0.75f, concurrencyLevel);
                endpointIDToEndpointInformation = new ConcurrentHashMap<>(25_000_000, 0.75f, concurrencyLevel);
                emailToFederationID = new ConcurrentHashMap<>(5_000_000, 0.75f, concurrencyLevel);
            } else {
                LOG.log(Level.INFO, "Using small memory profile");
                federationIDToFederationInformation = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
                endpointIDToEndpointInformation = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
                emailToFederationID = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
            }
            bannedEmailAddresses = ConcurrentHashMap.newKeySet();
            nextHopIDToEndpointIDs = new ConcurrentHashMap<>(100, 0.75f, concurrencyLevel);
            restoreDatabases();
            startAging();
            restoreCoreTags();
            // Each run rebuilds the whole coreTags file from emailToCoreTags. When the map is
            // empty, the file is deleted, so restoreCoreTags finds nothing to load.
            coreTagsWriteBack = new WriteBack(
                    executorService,
                    10,
                    2,
                    TimeUnit.MILLISECONDS,
                    () -> {
                        SecureFile secureFile = SecureFileSystem.getSecureFile("coreTags");
                        if (emailToCoreTags.isEmpty()) {
                            secureFile.delete();
                        } else {
                            JSONObject map = new JSONObject();
                            emailToCoreTags.forEach((key, set) -> {
                                JSONArray array = new JSONArray();
                                set.forEach((container) -> array.put(container.toJSON()));
                                map.put(key, array);
                            });
                            secureFile.putJSON(map);
                            secureFile.save();
                        }
                    });
            restoreCoreSensorSpecs();
            restoreFederationCoreSensors();
            // Each run rewrites the whole federationCoreSensors file. Unlike the core tag
            // write-back, an empty map is saved as an empty object rather than deleting the file.
            federationCoreSensorWriteBack = new WriteBack(
                    executorService,
                    100,
                    2,
                    TimeUnit.MINUTES,
                    () -> {
                        JSONObject map = new JSONObject();
                        SecureFile secureFile = SecureFileSystem.getSecureFile("federationCoreSensors");
                        emailToCoreSensors.forEach((hashedEmailAddress, set) -> {
                            JSONArray array = new JSONArray();
                            set.forEach((sensorSpec) -> array.put(sensorSpec.toJSON()));
                            map.put(hashedEmailAddress, array);
                        });
                        secureFile.putJSON(map);
                        secureFile.save();
                    });
            // Registered last, so connection callbacks find the maps, write-backs and restored
            // sensors already in place.
            Transporter.getInstance().addEndpointConnectionChangeListener(this);
        }
    }

    /**
     * Only log and cohort entries are taken from the array, and other sensor types are ignored. If
     * the array holds two entries of the same type, the later one wins.
     */
    private void restoreCoreSensorSpecs() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("coreSensorSpecs");
        if (!secureFile.isEmpty()) {
            JSONArray array = secureFile.getJSONArray();
            for (int i = 0; i < array.length(); i++) {
                SensorSpec sensorSpec = SensorSpec.fromJSON(array.getJSONObject(i));
                switch (sensorSpec.sensorType) {
                    case log:
                        logSensorSpec = sensorSpec;
                        break;
                    case cohort:
                        cohortSensorSpec = sensorSpec;
                        break;
                }
            }
        }
    }

    /**
     * synchronized so concurrent calls build and save one array at a time. When both specs are
     * null, an empty array is saved.
     */
    private synchronized void writeBackCoreSensorSpecs() {
        JSONArray array = new JSONArray();
        if (logSensorSpec != null) {
            array.put(logSensorSpec.toJSON());
        }
        if (cohortSensorSpec != null) {
            array.put(cohortSensorSpec.toJSON());
        }
        SecureFile secureFile = SecureFileSystem.getSecureFile("coreSensorSpecs");
        secureFile.putJSON(array);
        secureFile.save();
    }

    /**
     * Keys are the hashed addresses exactly as federationCoreSensorWriteBack wrote them, so no
     * hashing is repeated here.
     */
    private void restoreFederationCoreSensors() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("federationCoreSensors");
        if (!secureFile.isEmpty()) {
            JSONObject map = secureFile.getJSONObject();
            map.keySet().forEach((key) -> {
                JSONArray array = map.getJSONArray(key);
                Set<SensorSpec> set = ConcurrentHashMap.newKeySet();
                for (int i = 0; i < array.length(); i++) {
                    set.add(SensorSpec.fromJSON(array.getJSONObject(i)));
                }
                emailToCoreSensors.put(key, set);
            });
        }
    }

    /**
     * On an MCP, a log or cohort spec replaces the MCP-wide spec and is saved, and then every
     * known endpoint is reconciled. Other sensor types only trigger reconciliation. Non-MCP
     * endpoints hand the spec to EndpointFactory.
     */
    public void addCoreSensor(SensorType sensorType, String writeToken) {
        SensorSpec sensorSpec = new SensorSpec(sensorType, null, writeToken);
        if (iAmAnMCP) {
            switch (sensorType) {
                case log -> {
                    logSensorSpec = sensorSpec;
                    writeBackCoreSensorSpecs();
                }
                case cohort -> {
                    cohortSensorSpec = sensorSpec;
                    writeBackCoreSensorSpecs();
                }
            }
            reconcileCoreSensors();
        } else {
            EndpointFactory.handleAddCoreSensor(sensorSpec);
        }
    }

    /**
     * On an MCP, returns a new list with log first and cohort second, leaving out whichever is
     * unset. Other endpoints read their own endpoint's list.
     */
    public List<SensorSpec> getCoreSensors() {
        if (iAmAnMCP) {
            ArrayList<SensorSpec> result = new ArrayList<>();
            if (logSensorSpec != null) {
                result.add(logSensorSpec);
            }
            if (cohortSensorSpec != null) {
                result.add(cohortSensorSpec);
            }
            return result;
        } else {
            return EndpointFactory.getMyEndpoint().getCoreSensors();
        }
    }

    /**
     * The address is hashed as given, with no lower-casing, so it must match the form used when
     * the sensor was added.
     */
    public List<SensorSpec> getCoreSensors(String emailAddress) {
        ArrayList<SensorSpec> result = new ArrayList<>();
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
        Set<SensorSpec> set = emailToCoreSensors.get(hashedEmailAddress);
        if (set != null) {
            result.addAll(set);
        }
        return result;
    }

    /**
     * Only addresses bound to a federation appear in the result. If two addresses map to the same
     * federation, the one iterated later replaces the other's list.
     */
    public Map<FederationID, List<SensorSpec>> getBoundFederationCoreSensors() {
        HashMap<FederationID, List<SensorSpec>> result = new HashMap<>();
        emailToCoreSensors.forEach((hashedEmailAddress, set) -> {
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                result.put(federationID, new ArrayList<SensorSpec>(set));
            }
        });
        return result;
    }

    /**
     * Nothing happens unless the spec is new to this address's set. A new spec is recorded and
     * written back even when no federation claims the address yet. If a federation does, it gets
     * the spec too. In that case, each next hop receives one replicated addCoreSensor listing the
     * federation's endpoints behind it.
     */
    public void addCoreSensor(String emailAddress, SensorType sensorType, String writeToken) {
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
        SensorSpec sensorSpec = new SensorSpec(sensorType, null, writeToken);
        if (emailToCoreSensors.computeIfAbsent(hashedEmailAddress, (k) -> ConcurrentHashMap.newKeySet()).add(sensorSpec)) {
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                FederationInformation federationInformation = getFederationInformation(federationID);
                if (federationInformation != null) {
                    if (federationInformation.coreSensors.addIfAbsent(sensorSpec)) {
                        saveFederationInformation(federationID);
                        // For example, members A and B behind replicator R1 and C behind R2 give
                        // {R1: [A, B], R2: [C]}, which means two sends. Members without a next hop
                        // are not sent anything.
                        Map<EndpointID, List<EndpointID>> distributionMap = computeNextHops(Collections.singletonList(federationID));
                        distributionMap.forEach((nextHopID, endpointIDS) -> {
                            Transporter.getInstance().send(nextHopID, Payload.replicatePayload(endpointIDS, Payload.addCoreSensor(sensorSpec)));
                        });
                    }
                }
            }
            federationCoreSensorWriteBack.writeBack();
        }
    }

    /**
     * Replicators and MCPs clear the matching spec, save it and reconcile, but only if the spec
     * was set. Other endpoints ask EndpointFactory to remove their own sensor of that type, if
     * they have one.
     */
    public void removeCoreSensor(SensorType sensorType) {
        if (iAmAReplicator || iAmAnMCP) {
            switch (sensorType) {
                case log -> {
                    if (logSensorSpec != null) {
                        logSensorSpec = null;
                        writeBackCoreSensorSpecs();
                        reconcileCoreSensors();
                    }
                }
                case cohort -> {
                    if (cohortSensorSpec != null) {
                        cohortSensorSpec = null;
                        writeBackCoreSensorSpecs();
                        reconcileCoreSensors();
                    }
                }
            }
        } else {
            SensorSpec sensorSpec = EndpointFactory.getMyEndpoint().getCoreSensor(sensorType);
            if (sensorSpec != null) {
                EndpointFactory.handleRemoveCoreSensor(sensorSpec);
            }
        }
    }

    /**
     * Runs inside computeIfPresent, so an unknown address does nothing. Only the first spec of the
     * given type is removed. The federation is updated only if it held that spec. A write-back is
     * queued even when nothing matched. Returning null drops the address's entry once its set is
     * empty.
     */
    public void removeCoreSensor(String emailAddress, SensorType sensorType) {
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
        emailToCoreSensors.computeIfPresent(hashedEmailAddress, (key, set) -> {
            for (SensorSpec sensorSpec : set) {
                if (sensorSpec.sensorType.equals(sensorType)) {
                    set.remove(sensorSpec);
                    FederationID federationID = emailToFederationID.get(hashedEmailAddress);
                    if (federationID != null) {
                        FederationInformation federationInformation = getFederationInformation(federationID);
                        if (federationInformation != null) {
                            if (federationInformation.coreSensors.remove(sensorSpec)) {
                                saveFederationInformation(federationID);
                                Map<EndpointID, List<EndpointID>> distributionMap = computeNextHops(Collections.singletonList(federationID));
                                distributionMap.forEach((nextHopID, endpointIDS) -> {
                                    Transporter.getInstance().send(nextHopID, Payload.replicatePayload(endpointIDS, Payload.removeCoreSensor(sensorSpec)));
                                });
                            }
                        }
                    }
                    break;
                }
            }
            federationCoreSensorWriteBack.writeBack();
            return set.isEmpty() ? null : set;
        });
    }

    /**
     * Covers every endpoint EndpointFactory knows, including this MCP's own endpoint, which
     * reconcileCoreSensor handles locally.
     */
    public void reconcileCoreSensors() {
        EndpointFactory.getAllEndpointIDs()
                .forEach(endpointID -> {
                    reconcileCoreSensors(EndpointFactory.getEndpoint(endpointID));
                });
    }

    public void reconcileCoreSensors(Endpoint endpoint) {
        // A lookup that finds nothing is skipped.
        if (endpoint == null) return;
        reconcileCoreSensor(endpoint, logSensorSpec, SensorType.log);
        reconcileCoreSensor(endpoint, cohortSensorSpec, SensorType.cohort);
    }

    /**
     * Humans are matched against every core sensor type. MCP, directory and replicator endpoints
     * are matched only against the core-only types. Any other endpoint type is left alone.
     */
    private void reconcileFederationMemberCoreSensors(FederationInformation federationInformation, Endpoint endpoint) {
        if (federationInformation == null || endpoint == null) return;
        switch (endpoint.getEndpointType()) {
            case human -> {
                SensorType.CORE_SENSOR_TYPES.forEach(sensorType -> {
                    reconcileCoreSensor(endpoint, federationInformation.getCoreSensor(sensorType), sensorType);
                });
            }
            case mcp, directory, replicator -> {
                SensorType.CORE_ONLY_SENSOR_TYPES.forEach(sensorType -> {
                    reconcileCoreSensor(endpoint, federationInformation.getCoreSensor(sensorType), sensorType);
                });
            }
        }
    }


    /**
     * A non-null spec is added if the endpoint lacks it. A null spec removes any sensor of that
     * type the endpoint still has. The local endpoint is changed directly. A replicator is sent
     * the payload itself. Any other endpoint is sent a replicated payload addressed only to
     * itself. Remote sends wait 500 ms on the executor.
     */
    private void reconcileCoreSensor(Endpoint endpoint, SensorSpec sensorSpec, SensorType sensorType) {
        EndpointID endpointID = endpoint.getEndpointID();
        if (sensorSpec != null) {
            if (!endpoint.getCoreSensors().contains(sensorSpec)) {
                if (EndpointFactory.getMyEndpointID().equals(endpointID)) {
                    EndpointFactory.handleAddCoreSensor(sensorSpec);
                } else {
                    if (endpoint.isReplicator()) {
                        executorService.schedule(() -> {
                            Transporter.getInstance().send(endpointID, Payload.addCoreSensor(sensorSpec));
                        }, 500, TimeUnit.MILLISECONDS);
                    } else {
                        executorService.schedule(() -> {
                            Transporter.getInstance().send(endpointID, Payload.replicatePayload(Collections.singletonList(endpointID), Payload.addCoreSensor(sensorSpec)));
                        }, 500, TimeUnit.MILLISECONDS);
                    }
                }
            }
        } else {
            SensorSpec existingSensorSpec = endpoint.getCoreSensor(sensorType);
            if (existingSensorSpec != null) {
                if (EndpointFactory.getMyEndpointID().equals(endpoint.getEndpointID())) {
                    EndpointFactory.handleRemoveCoreSensor(existingSensorSpec);
                } else {
                    if (endpoint.isReplicator()) {
                        executorService.schedule(() -> {
                            Transporter.getInstance().send(endpointID, Payload.removeCoreSensor(existingSensorSpec));
                        }, 500, TimeUnit.MILLISECONDS);
                    } else {
                        executorService.schedule(() -> {
                            Transporter.getInstance().send(endpointID, Payload.replicatePayload(Collections.singletonList(endpointID), Payload.removeCoreSensor(existingSensorSpec)));
                        }, 500, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * On a system using / as the separator, this gives trustedFederationMembers/ followed by the
     * federation ID's string form.
     */
    private static String getTrustedFederationMembersVirtualPath(FederationID federationID) {
        return TRUSTED_FEDERATION_MEMBERS_VIRTUAL_DIRECTORY_NAME + File.separator + federationID.toString();
    }

    /**
     * May load from disk through readTrustedFederationMembers. The result is null when the team
     * has no file or has no live members left.
     */
    public Set<TrustedFederationMember> getTrustedFederationMembers(FederationID federationID) {
        return TRUSTED_FEDERATION_MEMBERS.get(federationID);
    }

    /**
     * Loader for TRUSTED_FEDERATION_MEMBERS; null means no entry. A member is kept only while its
     * federation has endpoints; getFederationInformation reads a federation from its file when it
     * is not in memory yet. Dropped members cause the file to be rewritten, and an empty result
     * deletes the team's file.
     */
    private static Set<TrustedFederationMember> readTrustedFederationMembers(FederationID federationID) {
        // The lock is held for the whole load. Deleting or saving the team file from inside takes
        // the same reentrant lock again.
        try {
            lock.lock();
            String virtualPath = getTrustedFederationMembersVirtualPath(federationID);
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            if (payload == null) return null;
            try {
                JSONArray array = payload.getJSONArray();
                LOG.log(Level.FINEST, "Loading members for {0} into cache", federationID);
                Set<TrustedFederationMember> set = ConcurrentHashMap.newKeySet();
                boolean changed = false;
                for (int i = 0; i < array.length(); i++) {
                    TrustedFederationMember trustedFederationMember = TrustedFederationMember.fromJSON(array.getJSONObject(i));
                    // Resolving each member goes through the instance's getFederationInformation.
                    // On a non-MCP endpoint that throws, and the catch below then deletes the
                    // file.
                    FederationInformation memberInformation = SubscriptionManager.getInstance().getFederationInformation(trustedFederationMember.federationID);
                    // For example, with three stored members where one federation has no endpoints
                    // left, two are kept and changed becomes true, so the file is rewritten with
                    // two entries.
                    if (memberInformation != null && !memberInformation.endpointIDs.isEmpty()) {
                        set.add(trustedFederationMember);
                    } else {
                        changed = true;
                    }
                }
                if (set.isEmpty()) {
                    handleDeleteTrustedFederation(federationID);
                    return null;
                } else if (changed) {
                    saveTrustedFederationMembers(federationID, set);
                }
                return set;
            } catch (Exception ignored) {
                LOG.log(Level.FINE, "Global dictionary entry is corrupted for [{0}]", federationID);
                SecureFileSystem.deleteVirtualFile(virtualPath);
                return null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Serialises the set as a JSON array and saves it to the team's path. A JSONException is
     * logged rather than thrown, and a failed save leaves no log line at all.
     */
    private static void saveTrustedFederationMembers(FederationID federationID, Set<TrustedFederationMember> set) {
        long startTime = System.nanoTime();
        JSONArray array = new JSONArray();
        set.forEach(trustedFederationMember -> array.put(trustedFederationMember.toJSON()));
        try {
            String virtualPath = getTrustedFederationMembersVirtualPath(federationID);
            if (SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONArray(array), virtualPath)) {
                LOG.log(Level.FINER, "Saved global dictionary entry -> {0} in {1} ns", new Object[]{federationID, System.nanoTime() - startTime});
            }
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Failed to save global dictionary entry", ex);
        }
    }

    /**
     * True when SecureFileSystem returns no physical file for this team's member path.
     */
    private boolean isBackingFileDoesNotExist(FederationID federationID) {
        return SecureFileSystem.getPhysicalFile(getTrustedFederationMembersVirtualPath(federationID), false) == null;
    }


    /**
     * The cache entry is dropped before the file is deleted, so a lookup in between does not read
     * back the old list.
     */
    private static void handleDeleteTrustedFederation(FederationID federationID) {
        try {
            lock.lock();
            TRUSTED_FEDERATION_MEMBERS.remove(federationID);
            if (SecureFileSystem.deleteVirtualFile(getTrustedFederationMembersVirtualPath(federationID))) {
                LOG.log(Level.FINE, "Delete trusted federation [{0}]", federationID);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * If the cache has no set, for example because the team file is missing, a new one-member set
     * is cached and saved. Otherwise, remove then add makes an equal member with changed details
     * replace the stored one, since Set.add keeps the existing element.
     */
    public void handleAddTrustedFederationMember(FederationID teamFederationID, TrustedFederationMember trustedFederationMember) {
        try {
            lock.lock();
            Set<TrustedFederationMember> set = TRUSTED_FEDERATION_MEMBERS.get(teamFederationID);
            if (set == null) {
                set = ConcurrentHashMap.newKeySet();
                set.add(trustedFederationMember);
                TRUSTED_FEDERATION_MEMBERS.put(teamFederationID, set);
                saveTrustedFederationMembers(teamFederationID, set);
                LOG.log(Level.FINE, "Added trusted federation member {0} to team {1}", new Object[]{trustedFederationMember.federationID, teamFederationID});
            } else {
                set.remove(trustedFederationMember);
                set.add(trustedFederationMember);
                saveTrustedFederationMembers(teamFederationID, set);
                LOG.log(Level.FINE, "Updated trusted federation member {0} for team {1}", new Object[]{trustedFederationMember.federationID, teamFederationID});
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The cache lookup runs before the lock is taken, and it may load the file. Emptying the set
     * deletes the team's file and cache entry; otherwise the smaller set is saved.
     */
    public void handleRemoveTrustedFederationMember(FederationID teamFederationID, TrustedFederationMember trustedFederationMember) {
        Set<TrustedFederationMember> set = TRUSTED_FEDERATION_MEMBERS.get(teamFederationID);
        try {
            lock.lock();
            if (set != null) {
                set.remove(trustedFederationMember);
                LOG.log(Level.FINE, "Removed trusted federation member {0} from team {1}", new Object[]{trustedFederationMember.federationID, teamFederationID});
                if (set.isEmpty()) {
                    handleDeleteTrustedFederation(teamFederationID);
                    LOG.log(Level.FINE, "Team {0} no longer has any trusted members", teamFederationID);
                } else {
                    saveTrustedFederationMembers(teamFederationID, set);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the executor. A probe member carrying only the federation ID, with null and
     * ApplicationType.unknown, is removed from every cached team set that holds an equal element.
     * Teams left empty are removed from the cache after the iteration finishes. Their files are
     * not touched here.
     */
    private void purgeTrustedFederationMember(FederationID federationID) {
        executorService.submit(() -> {
            ArrayList<FederationID> toRemove = new ArrayList<>();
            TRUSTED_FEDERATION_MEMBERS.forEach((teamFederationID, set) -> {
                TrustedFederationMember trustedFederationMember = new TrustedFederationMember(null, federationID, ApplicationType.unknown);
                try {
                    lock.lock();
                    if (set.remove(trustedFederationMember)) {
                        LOG.log(Level.FINER, "Removed trusted federation member {0} from team {1}", new Object[]{federationID, teamFederationID});
                    }
                    if (set.isEmpty()) {
                        toRemove.add(teamFederationID);
                        LOG.log(Level.FINER, "Remove trusted team {0}", teamFederationID);
                    }
                } finally {
                    lock.unlock();
                }
            });
            toRemove.forEach(TRUSTED_FEDERATION_MEMBERS::remove);
        });
    }

    /**
     * The file name comes from FederationID.getFileName, which is what restoreDatabases parses
     * back into an ID.
     */
    private String getFederationInformationVirtualPath(FederationID federationID) {
        return "federationInformation" + File.separator + federationID.getFileName();
    }

    private String getEndpointInformationVirtualPath(EndpointID endpointID) {
        return "endpointInformation" + File.separator + endpointID.getFileName();
    }

    /**
     * Tags are merged into any set already present for an address rather than replacing it.
     */
    private void restoreCoreTags() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("coreTags");
        if (!secureFile.isEmpty()) {
            JSONObject json = secureFile.getJSONObject();
            json.keySet().forEach((key) -> {
                Set<CoreTagContainer> set = emailToCoreTags.computeIfAbsent(key, (k) -> ConcurrentHashMap.newKeySet());
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    set.add(CoreTagContainer.fromJSON(array.getJSONObject(i)));
                }
            });
        }
    }

    /**
     * Needs the endpoint's next hop, because every message goes through that replicator and is
     * addressed only to this endpoint. Active tags the endpoint object did not already hold are
     * sent as addTag. Deleted references it still held are sent as deleteTag. Each send waits 500
     * ms on the executor.
     */
    private void reconcileCoreTags(FederationInformation federationInformation, EndpointInformation endpointInformation, Endpoint endpoint) {
        LOG.log(Level.FINER, "Reconciling tags for endpoint {0}", endpoint.getEndpointID());
        EndpointID replicatorID = endpointInformation.nextHopID;
        if (replicatorID == null) {
            LOG.log(Level.FINER, "No next hop for {0}, can not reconcile tags at this time", endpoint.getEndpointID());
            return;
        }
        FederationID federationID = federationInformation.federationID;
        List<EndpointID> destinationIDs = Collections.singletonList(endpoint.getEndpointID());

        federationInformation.publicTagJournal.activeTagReferences.forEach((tag, when) -> {
            boolean forceUpdate = false;
            // A star tag without a public key gets the owner's aux public key from
            // SecurityManager, and the federation is saved. The tag is then sent even if the
            // endpoint already held it.
            if (tag.isStarTag() && tag.publicKey == null) {
                LOG.log(Level.INFO, "Amended starTag {0} with public key", tag.tagName);
                tag.publicKey = SecurityManager.getInstance().getEncodedAuxPublicKey(tag.ownerID);
                saveFederationInformation(federationID);
                forceUpdate = true;
            }
            // A star tag owned by a well-known application reaches only endpoints of that
            // application type. A forced update is sent regardless of type.
            if (tag.isStarTag() && WellKnownApplications.federationIDToApplicationType.containsKey(tag.ownerID)) {
                if (forceUpdate || (endpoint.getApplicationType().equals(WellKnownApplications.federationIDToApplicationType.get(tag.ownerID)) && endpoint.addPublicTag(tag, when))) {
                    LOG.log(Level.FINE, "Adding tag {0} to {1}", new Object[]{tag, endpoint.getEndpointID()});
                    executorService.schedule(() -> {
                        Transporter.getInstance().send(
                                replicatorID,
                                Payload.replicatePayload(
                                        destinationIDs,
                                        Payload.addTag(federationID, tag, when)
                                ));
                    }, 500, TimeUnit.MILLISECONDS);
                } else {
                    LOG.log(Level.FINER, "No change to tag {0} for {1}", new Object[]{tag, endpoint.getEndpointID()});
                }
            } else {
                if (forceUpdate || endpoint.addPublicTag(tag, when)) {
                    LOG.log(Level.FINE, "Adding tag {0} to {1}", new Object[]{tag, endpoint.getEndpointID()});
                    executorService.schedule(() -> {
                        Transporter.getInstance().send(
                                replicatorID,
                                Payload.replicatePayload(
                                        destinationIDs,
                                        Payload.addTag(federationID, tag, when)
                                ));
                    }, 500, TimeUnit.MILLISECONDS);
                } else {
                    LOG.log(Level.FINER, "No change to tag {0} for {1}", new Object[]{tag, endpoint.getEndpointID()});
                }
            }
        });
        federationInformation.publicTagJournal.deletedTagReferences.forEach((tag, when) -> {
            // deletePublicTag returns true only when the endpoint object changed, so endpoints
            // already without the tag are not sent anything.
            if (endpoint.deletePublicTag(tag, when)) {
                LOG.log(Level.FINE, "Removing tag {0} from {1}", new Object[]{tag, endpoint.getEndpointID()});
                executorService.schedule(() -> {
                    Transporter.getInstance().send(replicatorID,
                            Payload.replicatePayload(
                                    destinationIDs,
                                    Payload.deleteTag(federationID, tag, when)
                            ));
                }, 500, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * The outer task loads banned addresses. It also submits a second task that warms the endpoint
     * map and then the federation map, one file at a time. Loading a federation also validates it
     * and binds its email addresses. A failing file is logged and skipped, so the rest still load.
     */
    private void restoreDatabases() {
        executorService.submit(() -> {
            executorService.submit(() -> {
                long count = 0;
                long startTime = System.nanoTime();
                for (String virtualPath : SecureFileSystem.getVirtualFiles("endpointInformation")) {
                    try {
                        // The virtual file name is the ID's file name, so parsing the last path
                        // element gives back the ID.
                        EndpointID endpointID = EndpointID.fromString(new File(virtualPath).getName());
                        if (getEndpointInformation(endpointID) != null) {
                            count++;
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Fault restoring endpoint {0}, {1}", new Object[]{virtualPath, ex});
                    }
                }
                // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000 ns
                // logs as 2.5 ms.
                double totalTime = (System.nanoTime() - startTime) / 1_000_000.0;
                LOG.log(Level.INFO, "Restored {0} endpoints in {1} ms", new Object[]{count, totalTime});
                count = 0;
                startTime = System.nanoTime();
                for (String virtualPath : SecureFileSystem.getVirtualFiles("federationInformation")) {
                    try {
                        FederationID federationID = FederationID.fromString(new File(virtualPath).getName());
                        if (getFederationInformation(federationID) != null) {
                            count++;
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Fault restoring federation {0}, {1}", new Object[]{virtualPath, ex});
                    }
                }
                totalTime = (System.nanoTime() - startTime) / 1_000_000.0;
                LOG.log(Level.INFO, "Restored {0} federations in {1} ms", new Object[]{count, totalTime});
            });
            SecureFile secureFile = SecureFileSystem.getSecureFile("bannedEmailAddresses");
            if (!secureFile.isEmpty()) {
                LOG.log(Level.FINE, "Detected banned email addresses to load");
                try {
                    JSONArray array = secureFile.getJSONArray();
                    LOG.log(Level.FINE, "There are {0} banned email addresses", array.length());
                    for (int i = 0; i < array.length(); i++) {
                        bannedEmailAddresses.add(array.getString(i));
                    }
                } catch (JSONException ex) {
                    LOG.log(Level.WARNING, "Malformed banned email address file", ex);
                    // A banned-address file that does not parse is deleted, so the next start
                    // begins with an empty ban list.
                    secureFile.delete();
                }
            }
        });
    }

    /**
     * The address is lower-cased before hashing. If a federation already claims it, the star tag
     * is added to that federation. A newly added tag consumes one starTagCreated token, is saved
     * and is sent to each member that has a next hop. A tag whose owner is a well-known
     * application goes only to members with a signet of that type. The container is always
     * recorded, so a federation created later for this address receives the tag.
     */
    public void addCoreTag(String tagName, FederationID ownerID, String emailAddress, long when) {
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                Tag tag = Tag.starTag(tagName, ownerID, federationID);
                if (federationInformation.addPublicTag(tag, when)) {
                    federationInformation.consumeTokens(TokenType.starTagCreated, 1);
                    saveFederationInformation(federationID);
                    federationInformation.endpointIDs.forEach(endpointID -> {
                        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
                        if (endpointInformation != null) {
                            EndpointID replicatorID = endpointInformation.nextHopID;
                            if (replicatorID != null) {
                                List<EndpointID> destinationIDs = Collections.singletonList(endpointID);
                                if (WellKnownApplications.federationIDToApplicationType.containsKey(tag.ownerID)) {
                                    if (endpointInformation.getSignet().getApplicationType().equals(WellKnownApplications.federationIDToApplicationType.get(tag.ownerID))) {
                                        Transporter.getInstance().send(
                                                replicatorID,
                                                Payload.replicatePayload(
                                                        destinationIDs,
                                                        Payload.addTag(federationID, tag, when)
                                                ));
                                    }
                                } else {
                                    Transporter.getInstance().send(
                                            replicatorID,
                                            Payload.replicatePayload(
                                                    destinationIDs,
                                                    Payload.addTag(federationID, tag, when)
                                            ));
                                }
                            }
                        }
                    });
                }
            }
        }
        emailToCoreTags.computeIfAbsent(hashedEmailAddress, (k) -> ConcurrentHashMap.newKeySet()).add(new CoreTagContainer(tagName, ownerID, when));
        coreTagsWriteBack.writeBack();
    }

    /**
     * A federation holding the tag removes it, saves and sends deleteTag to the whole federation.
     * The matching container is removed from the per-address cache either way, and the entry is
     * dropped when empty. Garbage collection of the owner's aux key is then scheduled.
     */
    public void deleteCoreTag(String tagName, FederationID ownerID, String emailAddress, long when) {
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                Tag tag = Tag.starTag(tagName, ownerID, federationID);
                if (federationInformation.deletePublicTag(tag, when)) {
                    LOG.log(Level.FINE, "Removing core tag {0} from federation {1}", new Object[]{tag, federationID});
                    saveFederationInformation(federationID);
                    Transporter.getInstance().sendToFederation(federationID, Payload.deleteTag(federationID, tag, when));
                } else {
                    LOG.log(Level.WARNING, "Tag {0} already removed from federation {1}", new Object[]{tag, federationID});
                }
            } else {
                LOG.log(Level.WARNING, "Unable to find federationInformation for federationID {0}", federationID);
            }
        } else {
            LOG.log(Level.FINER, "coreTag {0} not claimed by a federation", tagName);
        }
        //remove from core tag cache
        CoreTagContainer coreTagContainer = new CoreTagContainer(tagName, ownerID, when);
        emailToCoreTags.computeIfPresent(hashedEmailAddress, (email, set) -> {
            LOG.log(Level.FINE, "Removed core tag {0} from core tag cache for federation {1}", new Object[]{coreTagContainer, federationID});
            set.remove(coreTagContainer);
            return set.isEmpty() ? null : set;
        });
        coreTagsWriteBack.writeBack();
        runAuxKeyPairGarbageCollection(ownerID);
    }

    /**
     * At most one check per owner is pending. After a day, the check looks for any core tag still
     * owned by ownerID. If there is one, the key is kept; if not, SecurityManager deletes the aux
     * key. The finally block clears the pending mark, so a later deletion can schedule again.
     */
    private void runAuxKeyPairGarbageCollection(FederationID ownerID) {
        if (scheduledKeyPairGarbageCollectors.add(ownerID)) {
            LOG.log(Level.FINER, "Scheduled garbage collection of aux key pair for ownerID {0}", ownerID);
            executorService.schedule(() -> {
                try {
                    for (Set<CoreTagContainer> coreTagContainers : emailToCoreTags.values()) {
                        for (CoreTagContainer coreTagContainer : coreTagContainers) {
                            if (coreTagContainer.ownerID.equals(ownerID)) {
                                LOG.log(Level.FINER, "Retaining key pair for ownerID {0}, still in use", ownerID);
                                return;
                            }
                        }
                    }
                    SecurityManager.getInstance().deleteAuxKey(ownerID);
                    LOG.log(Level.FINE, "Deleted aux key pair for {0}", ownerID);
                } finally {
                    scheduledKeyPairGarbageCollectors.remove(ownerID);
                }
            }, KEY_PAIR_GARBAGE_COLLECTOR_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Resolves the endpoint's record, then the federation named in its signet. It returns null
     * when either is unknown.
     */
    public FederationInformation getFederationInformation(EndpointID endpointID) {
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        if (endpointInformation != null) {
            return getFederationInformation(endpointInformation.signet.getFederationID());
        }
        return null;
    }

    /**
     * On a miss, the record is read from disk and validated before it enters the map. A valid
     * record also binds its hashed addresses to this federation. An invalid file is deleted, and
     * the federation is purged from trusted teams. Returning null leaves no entry, so the next
     * call tries the disk again.
     */
    public FederationInformation getFederationInformation(FederationID federationID) {
        if (iAmAnMCP) {
            return federationIDToFederationInformation.computeIfAbsent(federationID, (k) -> {
                String virtualPath = getFederationInformationVirtualPath(federationID);
                Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
                if (payload != null) {
                    FederationInformation federationInformation = payload.getFederationInformation();
                    // Validation may remove members and may find the federation empty. Changes to
                    // this map are submitted to the executor rather than made inside the mapping
                    // function.
                    if (validateFederationInformation(federationID, federationInformation)) {
                        federationInformation.hashedEmailAddresses.forEach((hashedEmailAddress) -> {
                            emailToFederationID.put(hashedEmailAddress, federationID);
                        });
                        return federationInformation;
                    } else {
                        LOG.log(Level.WARNING, "Removing invalid federation {0}", federationID);
                        SecureFileSystem.deleteVirtualFile(virtualPath);
                        purgeTrustedFederationMember(federationID);
                        return null;
                    }
                }
                return null;
            });
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }

    /**
     * Goes through getFederationInformation, so a record not in memory is first loaded and
     * validated. A missing record is only logged.
     */
    private void saveFederationInformation(FederationID federationID) {
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation != null) {
            String virtualPath = getFederationInformationVirtualPath(federationID);
            SecureFileSystem.savePayloadToVirtualFile(Payload.putFederationInformation(federationInformation), virtualPath);
        } else {
            LOG.log(Level.INFO, "FederationInformation for federation {0} missing", federationID);
        }
    }


    /**
     * Loads the record from its file on first lookup, without validation. A missing file gives
     * null and leaves no entry, so the next lookup tries again.
     */
    public EndpointInformation getEndpointInformation(EndpointID endpointID) {
        if (iAmAnMCP) {
            return endpointIDToEndpointInformation.computeIfAbsent(endpointID, (k) -> {
                String virtualPath = getEndpointInformationVirtualPath(endpointID);
                Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
                if (payload != null) {
                    return payload.getEndpointInformation();
                }
                return null;
            });
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }

    private void saveEndpointInformation(EndpointID endpointID) {
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        if (endpointInformation != null) {
            String virtualPath = getEndpointInformationVirtualPath(endpointID);
            SecureFileSystem.savePayloadToVirtualFile(Payload.putEndpointInformation(endpointInformation), virtualPath);
        }
    }

    /**
     * Sent to the replicator. On the MCP, the request is applied to a federation through
     * handleConsumeTokens.
     */
    public void consumeTokens(Map<TokenType, Double> tokens) {
        Transporter.getInstance().sendToReplicator(Payload.consumeTokens(tokens));
    }

    /**
     * Does nothing for a null argument or an unknown federation. Otherwise the counts are applied
     * and the record is saved.
     */
    public void handleConsumeTokens(FederationID federationID, Map<TokenType, Double> tokens) {
        if (federationID == null || tokens == null) return;
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation == null) {
            return;
        }
        federationInformation.consumeTokens(tokens);
        saveFederationInformation(federationID);
    }

    /**
     * Addresses are lower-cased before hashing, but the result is keyed by the address as passed
     * in. Unclaimed addresses, and federations with no consumption, are left out. Each map is a
     * copy.
     */
    public Map<String, Map<TokenType, Double>> getTokenCounts(Set<String> emailAddresses) {
        Map<String, Map<TokenType, Double>> result = new HashMap<>();
        emailAddresses.forEach((emailAddress) -> {
            String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                FederationInformation federationInformation = getFederationInformation(federationID);
                if (federationInformation != null) {
                    HashMap<TokenType, Double> map = new HashMap<>(federationInformation.tokensConsumed);
                    if (!map.isEmpty()) {
                        result.put(emailAddress, map);
                    }
                }
            }
        });
        return result;
    }

    /**
     * Rewrites the whole set, or deletes the file when the set is empty, so restoreDatabases finds
     * nothing to load.
     */
    private void writeBackBannedEmailAddresses() {
        SecureFile secureFile = SecureFileSystem.createSecureFile("bannedEmailAddresses");
        if (!bannedEmailAddresses.isEmpty()) {
            long startTime = System.nanoTime();
            JSONArray array = new JSONArray();
            bannedEmailAddresses.forEach(array::put);
            secureFile.putJSON(array);
            secureFile.save();
            double totalTime = (System.nanoTime() - startTime) / 1_000_000.0;
            LOG.log(Level.FINER, "Wrote back {0} banned email addresses in {1} ms", new Object[]{bannedEmailAddresses.size(), totalTime});
        } else {
            secureFile.delete();
        }
    }

    /**
     * hashed selects whether the argument is already a hash. Only a newly added ban is saved. A
     * claimed address also queues a fraud assistance request for each endpoint of its federation,
     * naming the endpoint in both ID fields.
     */
    public void banEmailAddress(String emailAddress, boolean hashed) {
        String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
        if (bannedEmailAddresses.add(hashedEmailAddress)) {
            writeBackBannedEmailAddresses();
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                FederationInformation federationInformation = getFederationInformation(federationID);
                if (federationInformation != null) {
                    LOG.log(Level.INFO, "Banning email {0} -> banned federation {1} with {2} endpoints", new Object[]{hashedEmailAddress, federationID, federationInformation.endpointIDs.size()});
                    // raise a fraud assistance request for every endpoint in the federation
                    federationInformation.endpointIDs.forEach(endpointID -> {
                        Transporter.getInstance().queueEndpointChangeEvent(
                                EventContainer.addAssistanceRequest(AssistanceType.fraud,
                                        endpointID,
                                        endpointID,
                                        null,
                                        null,
                                        null,
                                        null,
                                        MiviVia.getSystemCurrentTimeMillis()));
                    });
                } else {
                    LOG.log(Level.INFO, "Banning email {0}", hashedEmailAddress);
                }
            } else {
                LOG.log(Level.INFO, "Unable to find federationInformation related to email {0}", hashedEmailAddress);
            }
        }
    }

    /**
     * The file is rewritten only when the address was actually banned.
     */
    public void unBanEmailAddress(String emailAddress, boolean hashed) {
        String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
        if (bannedEmailAddresses.remove(hashedEmailAddress)) {
            writeBackBannedEmailAddresses();
        }
    }

    public boolean isEmailAddressBanned(String emailAddress, boolean hashed) {
        String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
        return bannedEmailAddresses.contains(hashedEmailAddress);
    }

    public void clearAllBannedEmailAddresses() {
        if (!bannedEmailAddresses.isEmpty()) {
            bannedEmailAddresses.clear();
            writeBackBannedEmailAddresses();
        }
    }

    public List<String> getBannedEmailAddresses() {
        return new ArrayList<>(bannedEmailAddresses);
    }

    public long getTotalBannedEmailAddresses() {
        return bannedEmailAddresses.size();
    }

    /**
     * Reads only federations already in memory, without loading from disk. It returns the record's
     * live key set, not a copy.
     */
    public Set<CurrencyType> getCurrenciesAccepted(FederationID federationID) {
        if (iAmAnMCP) {
            FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
            if (federationInformation != null) {
                return federationInformation.currencyTypeToAddressMap.keySet();
            }
        }
        return Collections.emptySet();
    }

    /**
     * For example, loads {R1: 5, R2: 2, R3: 7} give total 14, minimum 2 with R2 recommended, and
     * maximum 7. peakLoading becomes at least 7. Only a strictly smaller load changes the pick, so
     * ties keep the first replicator iterated. It returns null when no replicator is known, or
     * when EndpointFactory has no endpoint for the pick. synchronized because the lambda writes
     * shared fields.
     */
    public synchronized Signet computeRecommendedReplicator() {
        recommendedReplicatorID = null;
        minimumLoading = Integer.MAX_VALUE;
        maximumLoading = 0;
        totalLoading = 0;
        nextHopIDToEndpointIDs.forEach((nextHopID, endpointIDs) -> {
            int loading = endpointIDs.size();
            totalLoading = totalLoading + loading;
            if (loading < minimumLoading) {
                minimumLoading = loading;
                recommendedReplicatorID = nextHopID;
            }
            if (loading > peakLoading) {
                peakLoading = loading;
            }
            if (loading > maximumLoading) {
                maximumLoading = loading;
            }
        });
        if (totalLoading > peakTotalLoading) {
            peakTotalLoading = totalLoading;
        }
        if (recommendedReplicatorID != null) {
            Endpoint endpoint = EndpointFactory.getEndpoint(recommendedReplicatorID);
            if (endpoint != null) {
                return endpoint.getSignet();
            }
        }
        return null;
    }

    public long getMaximumLoading() {
        return maximumLoading;
    }

    public long getMinimumLoading() {
        return minimumLoading;
    }

    public long getTotalLoading() {
        return totalLoading;
    }

    public long getPeakLoading() {
        return peakLoading;
    }

    public long getPeakTotalLoading() {
        return peakTotalLoading;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<EndpointID, Set<EndpointID>> getNextHopIDToEndpointIDs() {
        return nextHopIDToEndpointIDs;
    }

    /**
     * Counts every replicator key, including replicators whose endpoint sets are empty.
     */
    public long getTotalReplicators() {
        return nextHopIDToEndpointIDs.size();
    }

    /**
     * Groups the endpoints of the given federations by their current next hop. Unknown
     * federations, missing endpoint records and endpoints without a next hop are left out.
     */
    public Map<EndpointID, List<EndpointID>> computeNextHops(Collection<FederationID> federationIDS) {
        Map<EndpointID, List<EndpointID>> result = new HashMap<>();
        List<EndpointID> allEndpointIDs = new ArrayList<>();
        federationIDS.forEach(federationID -> {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                allEndpointIDs.addAll(federationInformation.endpointIDs);
            }
        });
        allEndpointIDs.forEach(endpointID -> {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null) {
                EndpointID nextHopID = endpointInformation.nextHopID;
                if (nextHopID != null) {
                    result.computeIfAbsent(nextHopID, (k) -> new ArrayList<>()).add(endpointID);
                }
            }
        });
        return result;
    }

    /**
     * Covers only federations already in memory. Each list is a copy.
     */
    public Map<FederationID, CopyOnWriteArrayList<EndpointID>> getFederationIDToEndpointIDs() {
        Map<FederationID, CopyOnWriteArrayList<EndpointID>> result = new HashMap<>();
        federationIDToFederationInformation.forEach((federationID, federationInfo) -> {
            result.put(federationID, new CopyOnWriteArrayList<>(federationInfo.endpointIDs));
        });
        return result;
    }

    public List<EndpointID> findEndpointIDsByFederationID(FederationID federationID) {
        FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
        if (federationInformation != null) {
            return new ArrayList<>(federationInformation.endpointIDs);
        }
        return new ArrayList<>();
    }

    /**
     * Uses only endpoint records already in memory. The set removes duplicates, so several
     * endpoints of one federation give one ID.
     */
    public HashSet<FederationID> findFederationIDsByEndpointIDs(List<EndpointID> endpointIDs) {
        HashSet<FederationID> result = new HashSet<>();
        endpointIDs.forEach((endpointID) -> {
            EndpointInformation endpointInformation = endpointIDToEndpointInformation.get(endpointID);
            if (endpointInformation != null) {
                result.add(endpointInformation.signet.getFederationID());
            }
        });
        return result;
    }

    /**
     * First run is one day after start, then each day after the previous run ends. The try/catch
     * matters because an exception escaping a periodic task stops all its later runs.
     */
    private void startAging() {
        LOG.log(Level.INFO, "Starting Aging");
        executorService.scheduleWithFixedDelay(() -> {
            try {
                // For example, with now at 63,100,000,000,000 ms, graceTime is 63,100,000,000,000
                // − 63,072,000,000,000 = 28,000,000,000 ms.
                long graceTime = MiviVia.getSystemCurrentTimeMillis() - GRACE_PERIOD;
                endpointIDToEndpointInformation.forEach((endpointID, endpointInformation) -> {
                    if (endpointInformation.isGracePeriodExpired(graceTime)) {
                        purgeEndpointInformation(endpointID);

                    }
                });
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Error checking subscriber entries", ex);
            }
        }, 1, 1, TimeUnit.DAYS);
    }

    /**
     * Only the first call does anything. On an MCP, it empties the federation, endpoint and banned
     * maps, sets them to null and stops both write-backs. shutdownNow then interrupts running
     * executor tasks and discards queued ones.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            if (iAmAnMCP) {
                federationIDToFederationInformation.clear();
                federationIDToFederationInformation = null;
                endpointIDToEndpointInformation.clear();
                endpointIDToEndpointInformation = null;
                bannedEmailAddresses.clear();
                bannedEmailAddresses = null;
                federationCoreSensorWriteBack.shutdown();
                coreTagsWriteBack.shutdown();
            }
            executorService.shutdownNow();
            LOG.log(Level.INFO, "Shutdown");
        }
    }

    /**
     * A shallow copy: the map is new, but each endpoint set is the same live set.
     */
    public Map<EndpointID, Collection<EndpointID>> getRIB() {
        return new ConcurrentHashMap<>(nextHopIDToEndpointIDs);
    }


    /**
     * Returns null for a null or empty address, for an unclaimed address, or when this endpoint is
     * not an MCP.
     */
    public FederationID findFederationID(String emailAddress, boolean hashed) {
        if (iAmAnMCP) {
            if (emailAddress != null && !emailAddress.isEmpty()) {
                String hashedEmail = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
                return emailToFederationID.get(hashedEmail);
            }
        }
        return null;
    }

    /**
     * Returns only a federation already in memory; it does not load one from disk.
     */
    public FederationInformation findFederationInformation(String emailAddress, boolean hashed) {
        if (iAmAnMCP) {
            if (emailAddress != null && !emailAddress.isEmpty()) {
                String hashedEmail = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
                FederationID federationID = emailToFederationID.get(hashedEmail);
                if (federationID != null) {
                    return federationIDToFederationInformation.get(federationID);
                }
            }
        }
        return null;
    }

    /**
     * The federation must already be in memory, but member endpoint records are loaded from disk
     * as needed. Members with no record are skipped.
     */
    public List<EndpointInformation> getAllEndpointInformation(FederationID federationID) {
        ArrayList<EndpointInformation> result = new ArrayList<>();
        if (federationID != null) {
            FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
            if (federationInformation != null) {
                federationInformation.endpointIDs.forEach((endpointID) -> {
                    EndpointInformation endpointInformation = getEndpointInformation(endpointID);
                    if (endpointInformation != null) {
                        result.add(endpointInformation);
                    }
                });
            }
        }
        return result;
    }

    public List<FederationInformation> getAllFederationInformation() {
        return new ArrayList<>(federationIDToFederationInformation.values());
    }

    //helper routine, iterates over every federation
    public Map<String, List<EndpointID>> getEmailAddressToEndpointID() {
        // Every hashed address of a federation maps to its own copy of that federation's endpoint
        // list.
        HashMap<String, List<EndpointID>> result = new HashMap<>();
        federationIDToFederationInformation.forEach((federationID, federationInformation) -> {
            federationInformation.hashedEmailAddresses.forEach(emailAddress -> {
                result.put(emailAddress, new ArrayList<>(federationInformation.endpointIDs));
            });
        });
        return result;
    }

    /**
     * Each known endpoint is touched and saved. Unknown IDs are skipped silently.
     */
    public void handleTouch(List<EndpointID> endpointIDs) {
        endpointIDs.forEach(endpointID -> {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null) {
                endpointInformation.touch();
                saveEndpointInformation(endpointID);
                LOG.log(Level.FINER, "Touched endpoint {0}", endpointID);
            }
        });
    }

    /**
     * Checks run in order and stop at the first hit, which returns true. Both cases send the
     * endpoint a fraud notification with a reason, plus a fraud assist payload. Only the signet
     * alias check runs first; banned hashed addresses are checked after it.
     */
    private boolean isFraudDetected(EndpointID nextHopID, Endpoint endpoint) {
        EndpointID destinationID = endpoint.getEndpointID();
        // Two days is 172,800,000 ms, so an alias greater than now + 172,800,000 counts as fraud.
        if (endpoint.getSignet().getAlias() > MiviVia.getSystemCurrentTimeMillis() + TimeUnit.DAYS.toMillis(2)) {
            //signet alias more than two days into the future is treated as fraud
            Transporter.getInstance().send(destinationID, Payload.putNotification(null, destinationID, Notification.fraud(Reason.clockSkew)));
            Payload assistPayload = Payload.assist(AssistanceType.fraud, destinationID, destinationID, null, null, null, MiviVia.getSystemCurrentTimeMillis(), false);
            Transporter.getInstance().send(destinationID, assistPayload);
            LOG.log(Level.WARNING, "Fraud detected, alias > 24 hours into the future -> {0}, {1}, {2}", new Object[]{endpoint.getSignedEmailAddress(), endpoint.getSignet().getAlias(), nextHopID});
            return true;
        }
        for (SignedEmailAddress signedEmailAddress : endpoint.getSignedEmailAddresses()) {
            if (isEmailAddressBanned(signedEmailAddress.hashedEmailAddress, true)) {
                Transporter.getInstance().send(destinationID, Payload.putNotification(null, destinationID, Notification.fraud(Reason.bannedEmail)));
                Payload assistPayload = Payload.assist(AssistanceType.fraud, destinationID, destinationID, null, null, null, MiviVia.getSystemCurrentTimeMillis(), false);
                Transporter.getInstance().send(destinationID, assistPayload);
                LOG.log(Level.WARNING, "Fraud detected, banned email address, endpoint {0}, nextHopID {1}", new Object[]{endpoint.getEndpointID(), nextHopID});
                return true;
            }
        }
        return false;
    }

    /**
     * Called with the replicator that reports the connection. Both records are looked up, loading
     * from disk, before anything changes. The endpoint is filed under its next hop, then joined to
     * an existing federation or used to create a new one. Changes are compared and saved. Stale
     * addresses and duplicate devices are cleaned up. Finally, tags and core sensors are
     * reconciled to the endpoint.
     */
    public void handleEndpointConnected(EndpointID nextHopID, Endpoint endpoint) {
        LOG.log(Level.FINEST, "handleEndpointConnected for nextHop {0}, endpoint {1}", new Object[]{nextHopID, endpoint.getEndpointID()});
        totalPacketsProcessed.incrementAndGet();
        boolean federationInformationChanged = false;
        EndpointID destinationID = endpoint.getEndpointID();
        FederationID federationID = endpoint.getFederationID();
        FederationInformation currentFederationInformation = getFederationInformation(federationID);
        EndpointInformation currentEndpointInformation = getEndpointInformation(destinationID);
        ArrayList<String> hashedEmailAddresses = new ArrayList<>();
        endpoint.getSignedEmailAddresses().forEach(validatedEmailAddress -> {
            hashedEmailAddresses.add(validatedEmailAddress.hashedEmailAddress);
        });
        Signet signet = endpoint.getSignet();
        Locale locale = endpoint.getLocale();
        ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = endpoint.currencyTypeToAddressMap;
        // The endpoint is filed under the reporting replicator before any checks. An earlier
        // replicator is cleaned up only in the existing-federation branch below.
        nextHopIDToEndpointIDs.computeIfAbsent(nextHopID, (k) -> ConcurrentHashMap.newKeySet()).add(destinationID);
        if (currentEndpointInformation == null) {
            LOG.log(Level.FINEST, "CurrentEndpointInformation for {0} is null", destinationID);
            // A new record is touched, but its next hop is set later, in whichever branch runs.
            currentEndpointInformation = new EndpointInformation()
                    .setSignet(signet)
                    .setApiVersion(endpoint.getApiVersion())
                    .touch();
            endpointIDToEndpointInformation.put(destinationID, currentEndpointInformation);
            LOG.log(Level.FINE, "Added new endpoint {0}", destinationID);
        }
        // Only addresses the record lacks are added. Addresses the endpoint no longer reports stay
        // in the record.
        currentEndpointInformation.addAllAbsentHashedEmailAddresses(hashedEmailAddresses);
        // first lets see if we need to join this endpoint to an existing federation
        boolean linkedFederation = false;
        // No federation exists under the endpoint's own federation ID. The first reported address
        // already claimed by another federation decides which federation it joins. The endpoint's
        // and signet's federation IDs are rewritten, and linkedFederation later triggers a
        // joinFederation message.
        if (currentFederationInformation == null) {
            LOG.log(Level.FINEST, "CurrentFederationInformation for {0} is null", destinationID);
            for (String hashedEmailAddress : hashedEmailAddresses) {
                FederationID existingFederationID = emailToFederationID.get(hashedEmailAddress);
                if (existingFederationID != null) {
                    federationID = existingFederationID;
                    endpoint.setFederationID(federationID);
                    signet.setFederationID(federationID);
                    currentEndpointInformation.signet = signet;
                    currentFederationInformation = getFederationInformation(federationID);
                    LOG.log(Level.FINER, "Linking new endpoint {0} to federation {1}", new Object[]{destinationID, federationID});
                    linkedFederation = true;
                    break;
                }
            }
        }
        if (currentFederationInformation == null) {
            // no existing federation, so we create it
            LOG.log(Level.FINEST, "CurrentFederationInformation for {0} is still null", destinationID);
            // Also runs when a linked federation ID has no loadable record. In that case a fresh
            // record is created under the linked ID.
            currentFederationInformation = new FederationInformation()
                    .addAllAbsentHashedEmailAddresses(hashedEmailAddresses)
                    .setLocale(locale)
                    .setCurrencyTypeToAddressMap(currencyTypeToAddressMap)
                    .setFederationID(federationID);
            currentFederationInformation.endpointIDs.addIfAbsent(destinationID);
            federationIDToFederationInformation.put(federationID, currentFederationInformation);
            // Saved right away. Tokens spent on core tags below are saved only through
            // federationInformationChanged at the end.
            saveFederationInformation(federationID);
            for (String hashedEmailAddress : hashedEmailAddresses) {
                //force the email to federation mapping, last one wins
                emailToFederationID.put(hashedEmailAddress, federationID);
                // apply any core tags held for this email address to the new federation
                Set<CoreTagContainer> coreTagContainers = emailToCoreTags.get(hashedEmailAddress);
                if (coreTagContainers != null) {
                    // Every core tag applied in this loop gets the same timestamp.
                    long when = MiviVia.getSystemCurrentTimeMillis();
                    for (CoreTagContainer coreTagContainer : coreTagContainers) {
                        Tag tag = Tag.starTag(coreTagContainer.tagName, coreTagContainer.ownerID, federationID);
                        if (currentFederationInformation.addPublicTag(tag, when)) {
                            LOG.log(Level.FINE, "Added tag {0} to federation {1}", new Object[]{tag, federationID});
                            currentFederationInformation.consumeTokens(TokenType.starTagCreated, 1);
                            federationInformationChanged = true;
                        }
                    }
                }
            }
            currentEndpointInformation.setNextHopID(nextHopID);
            LOG.log(Level.INFO, "Added new federation {0}", federationID);
        } else {
            // this federation already exists here in the MCP, lets compare and make changes
            //double check federation ID
            FederationID currentFederationID = currentFederationInformation.getFederationID();
            ConcurrentMap<CurrencyType, String> currentCurrencyTypeToAddressMap = currentFederationInformation.currencyTypeToAddressMap;
            EndpointID currentNextHopID = currentEndpointInformation.getNextHopID();
            // For example, the endpoint was behind R1 and now reports through R2. R1 is told to
            // poison its entry for the endpoint, and the endpoint leaves R1's set.
            if (currentNextHopID != null && !currentNextHopID.equals(nextHopID)) {
                Transporter.getInstance().send(currentNextHopID, Payload.poisonFib(destinationID));
                Set<EndpointID> endpointIDs = nextHopIDToEndpointIDs.get(currentNextHopID);
                if (endpointIDs != null) {
                    endpointIDs.remove(destinationID);
                }
                LOG.log(Level.FINE, "Endpoint {0} moved from replicator {1} to {2}", new Object[]{destinationID, currentNextHopID, nextHopID});
            }
            if (!Objects.equals(locale, currentFederationInformation.locale)) {
                currentFederationInformation.setLocale(locale);
                LOG.log(Level.FINE, "Locale for federation {0} changed to {1}", new Object[]{federationID, locale});
                federationInformationChanged = true;
            }
            //always make sure the nextHop is set
            if (!Objects.equals(nextHopID, currentNextHopID)) {
                currentEndpointInformation.setNextHopID(nextHopID).touch();
                LOG.log(Level.FINE, "Next hop for endpoint {0} changed to {1}", new Object[]{destinationID, nextHopID});
            } else {
                currentEndpointInformation.touch();
            }
            // checkAll email
            ArrayList<String> addressesToAddToFederation = new ArrayList<>(hashedEmailAddresses);
            addressesToAddToFederation.removeAll(currentFederationInformation.hashedEmailAddresses);
            if (!addressesToAddToFederation.isEmpty()) {
                currentFederationInformation.addAllAbsentHashedEmailAddresses(addressesToAddToFederation);
                for (String hashedEmailAddress : addressesToAddToFederation) {
                    emailToFederationID.put(hashedEmailAddress, federationID);
                }
                LOG.log(Level.FINE, "Added email addresses to federation {0}", federationID);
                federationInformationChanged = true;
            }
            //double check the signet
            if (!Objects.equals(currentEndpointInformation.signet, signet)) {
                currentEndpointInformation.setSignet(signet);
                LOG.log(Level.FINE, "Signet for endpoint {0} changed", destinationID);
            }
            // For example, a record saved under F1 is being used for F2. The signet is set to F2,
            // and the endpoint leaves F1's member list. F1 is saved only if it still has members.
            // Validation deletes it otherwise.
            if (!Objects.equals(currentFederationID, federationID)) {
                // if this is a member of the old federation's member list, then remove it now
                currentEndpointInformation.signet.setFederationID(federationID);
                LOG.log(Level.INFO, "Endpoint {0} changed from federation {1} to federation {2}", new Object[]{destinationID, currentFederationID, federationID});
                FederationInformation oldFederationInformation = getFederationInformation(currentFederationID);
                if (oldFederationInformation != null && oldFederationInformation.endpointIDs.contains(destinationID)) {
                    oldFederationInformation.endpointIDs.remove(destinationID);
                    LOG.log(Level.FINE, "Removed endpoint {0} from old federation {1}", new Object[]{destinationID, currentFederationID});
                    if (validateFederationInformation(currentFederationID, oldFederationInformation)) {
                        saveFederationInformation(currentFederationID);
                    }
                }
            }
            // double check currency map
            if (!Objects.equals(currentCurrencyTypeToAddressMap, currencyTypeToAddressMap)) {
                currentFederationInformation.setCurrencyTypeToAddressMap(currencyTypeToAddressMap);
                LOG.log(Level.INFO, "Changed currency map for federation {0}", federationID);
                federationInformationChanged = true;
            }
            // double check endpointID, should be there though
            if (currentFederationInformation.endpointIDs.addIfAbsent(destinationID)) {
                LOG.log(Level.FINE, "Linked new endpoint {0} to federation {1}", new Object[]{destinationID, federationID});
                federationInformationChanged = true;
            }

            // Only logged here. The save itself happens after the cleanup below, so one save
            // covers every change.
            if (federationInformationChanged) {
                LOG.log(Level.FINER, "Updated federationInformation for federation {0}", federationID);
            }
        }

        // Fraud detection only notifies and logs. The connection is still processed in full.
        if (isFraudDetected(nextHopID, endpoint)) {
            LOG.log(Level.FINER, "Fraud was detected for endpoint {0}", destinationID);
        }
        currentEndpointInformation.apiVersion = endpoint.getApiVersion();

        // Addresses the endpoint record holds but the endpoint did not report this time are
        // candidates. One is dropped from the federation and the email map only if no member's
        // record still lists it.
        ArrayList<String> addressesToRemoveFromFederation = new ArrayList<>(currentEndpointInformation.hashedEmailAddresses);
        addressesToRemoveFromFederation.removeAll(hashedEmailAddresses);
        if (!addressesToRemoveFromFederation.isEmpty()) {
            for (EndpointID epID : currentFederationInformation.endpointIDs) {
                EndpointInformation endpointInformation = getEndpointInformation(epID);
                if (endpointInformation == null) continue; //highly improbable
                addressesToRemoveFromFederation.removeAll(endpointInformation.hashedEmailAddresses);
                if (addressesToRemoveFromFederation.isEmpty()) {
                    break;
                }
            }
            if (!addressesToRemoveFromFederation.isEmpty()) {
                currentFederationInformation.hashedEmailAddresses.removeAll(addressesToRemoveFromFederation);
                addressesToRemoveFromFederation.forEach(hashedEmailAddress -> emailToFederationID.remove(hashedEmailAddress));
                LOG.log(Level.FINE, "Removed email addresses from federation {0}", federationID);
                federationInformationChanged = true;
            }
        }
        // With more than one member, the first offline member is purged if it has the same
        // application type and shares at least one network address with this signet. It is treated
        // as the same device under a new endpoint ID. The break limits this to one purge per
        // connection.
        List<EndpointID> endpointIDs = currentFederationInformation.endpointIDs;
        if (endpointIDs.size() > 1) {
            //we have competing endpoints, lets find and kill
            LinkedList<InetAddress> myAddresses = signet.getNetworkAddresses();
            ApplicationType currentApplicationType = currentEndpointInformation.signet.getApplicationType();
            for (EndpointID endpointID : endpointIDs) {
                if (!endpointID.equals(destinationID)) {
                    EndpointInformation otherEndpointInformation = getEndpointInformation(endpointID);
                    if (otherEndpointInformation != null && !otherEndpointInformation.isConnected()) {
                        Signet otherSignet = otherEndpointInformation.signet;
                        if (otherSignet != null) {
                            if (currentApplicationType.equals(otherSignet.getApplicationType())) {
                                LinkedList<InetAddress> otherAddresses = otherSignet.getNetworkAddresses();
                                if (!Collections.disjoint(otherAddresses, myAddresses)) {
                                    purgeEndpointInformation(endpointID);
                                    LOG.log(Level.FINE, "EndpointID {0} changed to {1}", new Object[]{endpointID, destinationID});
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The federation is saved only when something changed, but the endpoint record is always
        // saved, so its touch and next hop persist.
        if (federationInformationChanged) {
            saveFederationInformation(federationID);
            LOG.log(Level.FINE, "Saved federation information for federation {0}", federationID);
        }
        saveEndpointInformation(destinationID);
        LOG.log(Level.FINE, "Saved endpoint information for endpoint {0}", destinationID);
        // Fetched again because earlier steps may have replaced the record, or validation may have
        // queued its removal.
        FederationInformation federationInformation = getFederationInformation(federationID);
        // A joined endpoint gets, through its next hop and addressed only to itself, the signets
        // of the other members split into connected and not connected. Members without a record
        // are left out.
        if (linkedFederation) {
            if (nextHopID != null) {
                //send the endpoint the signets of the other federation members, online and offline
                List<EndpointID> otherEndpointIDs = new ArrayList<>(federationInformation.endpointIDs);
                otherEndpointIDs.remove(destinationID);

                List<Signet> signetsOnline = new ArrayList<>();
                List<Signet> signetsOffline = new ArrayList<>();

                if (!otherEndpointIDs.isEmpty()) {

                    otherEndpointIDs.forEach(id -> {

                        EndpointInformation epInfo = getEndpointInformation(id);
                        if (epInfo != null) {

                            if (epInfo.isConnected()) {

                                signetsOnline.add(epInfo.signet);

                            } else {

                                signetsOffline.add(epInfo.signet);

                            }
                        }

                    });
                }


                Payload payload = Payload.replicatePayload(
                        Collections.singletonList(destinationID),
                        Payload.joinFederation(federationID, signetsOnline, signetsOffline)
                );
                Transporter.getInstance().send(nextHopID, payload);
                LOG.log(Level.INFO, "Directing endpoint {0} to join federation {1}", new Object[]{destinationID, federationID});
            }
        }
        // Skipped after shutdown, and when no federation record is available.
        if (federationInformation != null && keepRunning) {
            reconcileCoreTags(federationInformation, currentEndpointInformation, endpoint);
        } else {
            LOG.log(Level.FINER, "No federation information for {0}, can not reconcile tags", destinationID);
        }
        if (federationInformation != null && keepRunning) {
            reconcileFederationMemberCoreSensors(federationInformation, endpoint);
        } else {
            LOG.log(Level.FINER, "No federation information for {0}, can not reconcile core sensors", destinationID);
        }
    }

    /**
     * If the reporting replicator is the recorded next hop, the endpoint is disconnected right
     * away. Otherwise, for example recorded R2 and report from R1, a five second Link Test ping
     * decides. A false ack or a nak disconnects it using the recorded next hop. Unknown endpoints
     * are only logged.
     */
    public void handleEndpointDisconnected(EndpointID replicatorID, EndpointID destinationID) {
        totalPacketsProcessed.incrementAndGet();
        EndpointInformation endpointInformation = getEndpointInformation(destinationID);
        if (endpointInformation != null) {
            EndpointID currentNextHopID = endpointInformation.nextHopID;
            if (currentNextHopID != null && currentNextHopID.equals(replicatorID)) {
                disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
            } else {
                LOG.log(Level.WARNING, "Received disconnect for endpoint {0} from {1}, "
                                + "but endpoint was connected to {2}, attempting ping to endpoint",
                        new Object[]{destinationID, replicatorID, currentNextHopID});
                MiviVia.getInstance()
                        .ping(destinationID,
                                new ReplyHandler() {
                                    @Override
                                    public void ack(Payload payload) {
                                        if (!payload.getBooleanValue()) {
                                            disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
                                            LOG.log(Level.WARNING, "Failed to validate connection to {0}, disconnecting", destinationID);
                                        }
                                    }

                                    @Override
                                    public void nak() {
                                        disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
                                        LOG.log(Level.WARNING, "Failed to validate connection to {0}, disconnecting", destinationID);
                                    }
                                },
                                TimeUnit.SECONDS.toMillis(5),
                                "Link Test");
            }
        } else {
            LOG.log(Level.WARNING, "EndpointInformation for {0} not found", destinationID);
        }
    }

    /**
     * Clears and touches the next hop, saves the record, and queues cancellation of the endpoint's
     * connection assistance request. The endpoint is removed from the replicator's set. Returning
     * the set, even when empty, keeps the replicator counted in the loading figures.
     */
    private void disconnectEndpoint(EndpointID destinationID, EndpointInformation endpointInformation, EndpointID currentNextHopID) {
        if (currentNextHopID != null) {
            if (endpointInformation != null) {
                endpointInformation.setNextHopID(null).touch();
                saveEndpointInformation(destinationID);
            }
            Transporter.getInstance().queueEndpointChangeEvent(
                    EventContainer.cancelAssistanceRequest(AssistanceType.connection, destinationID, null, MiviVia.getSystemCurrentTimeMillis()));
            nextHopIDToEndpointIDs.computeIfPresent(currentNextHopID, (id, set) -> {
                if (set.remove(destinationID)) {
                    LOG.log(Level.FINEST, "Endpoint {0} disconnected", destinationID);
                }
                return set;
            });
        } else {
            LOG.log(Level.WARNING, "disconnectEndpoint -> currentNextHop is null for {0}", destinationID);
        }
    }

    /**
     * Replies with the recorded next hop and federation ID. The next hop is null when the endpoint
     * is offline. An unknown endpoint gets a null next hop with the zombie flag set to true.
     */
    public void handleGetNextHop(EndpointID replicatorID, TransactionID transactionID, EndpointID destinationID) {
        totalPacketsProcessed.incrementAndGet();
        EndpointInformation endpointInformation = getEndpointInformation(destinationID);
        if (endpointInformation != null) {
            LOG.log(Level.FINER, "Next hop for {0} is {1}", new Object[]{destinationID, endpointInformation.getNextHopID()});
            Transporter.getInstance().sendReply(replicatorID, Payload.getNextHopReply(transactionID, endpointInformation.getNextHopID(), false, endpointInformation.getFederationID()));
        } else {
            LOG.log(Level.FINE, "No next hop for {0} found, Zombie", destinationID);
            Transporter.getInstance().sendReply(replicatorID, Payload.getNextHopReply(transactionID, null, true, null));
        }
    }


    /**
     * Returns 0 when the federation map is null, which is the case on non-MCP endpoints and after
     * shutdown.
     */
    public long getTotalSubscribers() {
        if (federationIDToFederationInformation != null) {
            return federationIDToFederationInformation.size();
        }
        return 0;
    }

    /**
     * Sums over records in memory only. Endpoints not yet loaded from disk are not counted.
     */
    public long getTotalTimeOnline() {
        return endpointIDToEndpointInformation.values().stream()
                .mapToLong(endpointInformation -> endpointInformation.totalTimeOnline)
                .sum();
    }

    public long getTotalConnections() {
        return endpointIDToEndpointInformation.values().stream()
                .mapToLong(endpointInformation -> endpointInformation.totalConnections)
                .sum();
    }

    /**
     * Returns the signet only if the record says the endpoint is discoverable for the given grace
     * time. An unknown endpoint gives null.
     */
    public Signet lookupSignetByEndpointID(EndpointID endpointID, long discoveryGraceTime) {
        if (iAmAnMCP) {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null && endpointInformation.isDiscoverable(discoveryGraceTime)) {
                return endpointInformation.signet;
            }
            return null;
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }

    /**
     * The argument must already be hashed. The list is a copy, and it is empty for an unclaimed
     * address.
     */
    public List<EndpointID> findEndpointIDsByHashedEmailAddress(String hashedEmailAddress) {
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                return new ArrayList<>(federationInformation.endpointIDs);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Validation runs first and may drop inconsistent members. Each remaining member is then
     * purged, and each purge validates the federation again. Removing the last member deletes the
     * federation.
     */
    public boolean purgeFederationInformation(FederationID federationID) {
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (validateFederationInformation(federationID, federationInformation)) {
            federationInformation.endpointIDs.forEach(this::purgeEndpointInformation);
            return true;
        }
        return false;
    }

    /**
     * The record leaves memory before its federation is validated, so validation looks only at the
     * remaining members. Its file is deleted afterwards. The expiry counter is incremented, and
     * all assistance requests for the endpoint are queued for purging.
     */
    public boolean purgeEndpointInformation(EndpointID endpointID) {
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        if (endpointInformation != null) {
            LOG.log(Level.INFO, "Purging endpointInformation for {0}", endpointID);
            endpointIDToEndpointInformation.remove(endpointID);
            FederationID federationID = endpointInformation.signet.getFederationID();
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                federationInformation.endpointIDs.remove(endpointID);
                if (validateFederationInformation(federationID, federationInformation)) {
                    saveFederationInformation(federationID);
                }
            }
            SecureFileSystem.deleteVirtualFile(getEndpointInformationVirtualPath(endpointID));
            totalEndpointsExpired.incrementAndGet();
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.purgeAssistanceRequestsFor(endpointID));
            return true;
        }
        LOG.log(Level.WARNING, "Unable to purge endpointInformation for {0}, information is missing", endpointID);
        return false;
    }

    /**
     * A member is dropped when it has no record, or when its signet names another federation; the
     * second case also purges it on the executor. An empty federation loses its file, and map
     * removal, email unbinding and trusted-team purge are submitted to the executor. That
     * federation returns false. Map changes are made on the executor because this method also runs
     * inside getFederationInformation's computeIfAbsent.
     */
    private boolean validateFederationInformation(FederationID federationID, FederationInformation federationInformation) {
        if (federationID != null && federationInformation != null) {
            boolean endpointsChanged = false;
            for (EndpointID endpointID : federationInformation.endpointIDs) {
                EndpointInformation endpointInformation = getEndpointInformation(endpointID);
                if (endpointInformation == null) {
                    LOG.log(Level.INFO, "EndpointInformation for endpoint {0} missing, removing from federation {1}", new Object[]{endpointID, federationInformation});
                    if (federationInformation.endpointIDs.remove(endpointID)) {
                        endpointsChanged = true;
                    }
                } else if (!endpointInformation.signet.getFederationID().equals(federationID)) {
                    LOG.log(Level.INFO, "EndpointInformation for endpoint {0} has miss-matched federationID, removing from federation {1}", new Object[]{endpointID, federationID});
                    if (federationInformation.endpointIDs.remove(endpointID)) {
                        executorService.submit(() -> {
                            purgeEndpointInformation(endpointID);
                        });
                        endpointsChanged = true;
                    }
                }
            }
            if (federationInformation.endpointIDs.isEmpty()) {
                SecureFileSystem.deleteVirtualFile(getFederationInformationVirtualPath(federationID));
                executorService.submit(() -> {
                    LOG.log(Level.INFO, "Purging federation {0}, no endpoints associated with it", federationID);
                    // The two-argument remove deletes only this exact record. A newer record
                    // stored under the same ID meanwhile stays. The same applies to each email
                    // binding below.
                    federationIDToFederationInformation.remove(federationID, federationInformation);
                    federationInformation.hashedEmailAddresses.forEach(hashedEmailAddress -> {
                        emailToFederationID.remove(hashedEmailAddress, federationID);
                    });
                    purgeTrustedFederationMember(federationID);
                });
                return false;
            } else {
                if (endpointsChanged) {
                    executorService.submit(() -> {
                        saveFederationInformation(federationID);
                    });
                }
            }
            LOG.log(Level.FINER, "Federation {0} is valid", federationID);
            return true;
        }
        return false;
    }

    /**
     * Resets the three counters that getSubscriberStatistics reports. Throws on non-MCP endpoints.
     */
    public void clearSubscriberStatistics() {
        if (iAmAnMCP) {
            totalEndpointsExpired.set(0);
            totalSignetSearches.set(0);
            totalPacketsProcessed.set(0);
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }

    public SubscriberStatistics getSubscriberStatistics() {
        if (iAmAnMCP) {
            return new SubscriberStatistics(
                    totalEndpointsExpired.get(),
                    totalSignetSearches.get(),
                    totalPacketsProcessed.get());
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }

    /**
     * The tag-based list is built first, so even when subscriptions are not required, the first
     * call still loads it.
     */
    public boolean isSubscribed(ApplicationType applicationType) {
        return getApplicationSubscriptions().contains(applicationType) || subscriptionNotRequired;
    }

    public boolean isFeatureSubscribed(SubscriptionFeature subscriptionFeature) {
        return getFeatureSubscriptions().contains(subscriptionFeature);
    }

    public boolean isAnySubscription() {
        return (!this.getApplicationSubscriptions().isEmpty() || subscriptionNotRequired);
    }

    /**
     * The address is hashed as given. The result is a copy, and it is empty when none are held.
     */
    public List<CoreTagContainer> getCoreTags(String emailAddress) {
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
        Set<CoreTagContainer> coreTagContainers = emailToCoreTags.get(hashedEmailAddress);
        if (coreTagContainers != null) {
            return new ArrayList<>(coreTagContainers);
        }
        return Collections.emptyList();
    }

    /**
     * Returns whatever the claiming federation's journal reports as active tags. It is empty for
     * an unclaimed address or an unknown federation.
     */
    public List<Tag> getClaimedCoreTags(String emailAddress) {
        String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                return federationInformation.publicTagJournal.getActiveTags();
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return the List of active subscriptions for this subscriber
     */
    public List<ApplicationType> getApplicationSubscriptions() {
        try {
            subscriptionLock.lock();
            if (setupActiveSubscriptions.compareAndSet(false, true)) {
                //load up subscriptions the very first time they are asked for, over what a tag update filled in
                activeSubscriptions.clear();
                FederationID myFederationID = EndpointFactory.getMyFederationID();
                byte[] unSignedData = myFederationID.toByteArray();
                // An application counts as subscribed for each star tag on this federation that it
                // owns and whose signature SecurityManager accepts over this federation ID's
                // bytes. The list returned is the live list, so callers see later updates.
                WellKnownApplications.applicationTypeToFederationID.forEach((applicationType, applicationFederationID) -> {
                    for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                        if (tag.isStarTag() && tag.isOwner(applicationFederationID)) {
                            if (SecurityManager.getInstance().isStarTagValid(tag, unSignedData)) {
                                activeSubscriptions.add(applicationType);
                            }
                        }
                    }
                });
            }
            return activeSubscriptions;
        } finally {
            subscriptionLock.unlock();
        }
    }

    /**
     * @return the List of active feature subscriptions for this subscriber
     */
    public List<SubscriptionFeature> getFeatureSubscriptions() {
        try {
            subscriptionLock.lock();
            // The first call after updateActiveSubscriptions resets the flag scans the tags again.
            // Otherwise the list built last time is returned.
            if (setupFeatureSubscriptions.compareAndSet(false, true)) {
                //load up subscriptions the first time they are asked for after a tag update
                activeFeatureSubscriptions.clear();
                FederationID myFederationID = EndpointFactory.getMyFederationID();
                byte[] unSignedData = myFederationID.toByteArray();
                WellKnownFeatures.featureToFederationID.forEach((feature, federationID) -> {
                    for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                        if (tag.isStarTag() && tag.isOwner(federationID)) {
                            if (SecurityManager.getInstance().isStarTagValid(tag, unSignedData)) {
                                activeFeatureSubscriptions.add(feature);
                            }
                        }
                    }
                });
            }
            return activeFeatureSubscriptions;
        } finally {
            subscriptionLock.unlock();
        }
    }

    public void addSubscriptionChangeListener(SubscriptionChangeListener listener) {
        // addIfAbsent keeps a listener from being registered twice.
        LISTENERS.addIfAbsent(listener);
    }

    public void removeSubscriptionChangeListener(SubscriptionChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * The tags are scanned without holding the lock. The comparison uses sets, so a change in
     * order or duplicates alone does not notify anyone. Listeners run while subscriptionLock is
     * held, and they receive the live list. An exception from one listener is swallowed, so the
     * rest are still told.
     */
    private void updateActiveSubscriptions() {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        byte[] unSignedData = myFederationID.toByteArray();
        List<ApplicationType> newActiveSubscriptions = new ArrayList<>();
        WellKnownApplications.applicationTypeToFederationID.forEach((applicationType, applicationFederationID) -> {
            for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                if (tag.isStarTag() && tag.isOwner(applicationFederationID)) {
                    if (SecurityManager.getInstance().isStarTagValid(tag, unSignedData)) {
                        newActiveSubscriptions.add(applicationType);
                    }
                }
            }
        });
        try {
            subscriptionLock.lock();
            setupFeatureSubscriptions.set(false);
            if (!new HashSet<>(activeSubscriptions).equals(new HashSet<>(newActiveSubscriptions))) {
                activeSubscriptions.clear();
                activeSubscriptions.addAll(newActiveSubscriptions);
                LISTENERS.forEach(listener -> {
                    try {
                        listener.subscriptionsChanged(activeSubscriptions);
                    } catch (Exception ignored) {
                    }
                });
            }
        } finally {
            subscriptionLock.unlock();
        }
    }

    @Override
    public void endpointChanged(Endpoint counterParty, ChangeType changeType, ChangeTarget changeTarget) {
        if (ChangeType.update.equals(changeType)) {
            if (ChangeTarget.tag.equals(changeTarget)) {
                if (counterParty.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
                    updateActiveSubscriptions();
                }
            }
        }
    }

    @Override
    public void endpointDeleted(Endpoint counterParty, ChangeTarget changeTarget) {
        if (iAmAnMCP && ChangeTarget.endpoint.equals(changeTarget)) {
            if (counterParty.isReplicator()) {
                EndpointID replicatorID = counterParty.getEndpointID();
                Set<EndpointID> endpointIDs = nextHopIDToEndpointIDs.get(replicatorID);
                if (endpointIDs != null) {
                    endpointIDs.forEach((endpointID) -> {
                        handleEndpointDisconnected(replicatorID, endpointID);
                    });
                }
                nextHopIDToEndpointIDs.remove(counterParty.getEndpointID());
            }
        } else if (ChangeTarget.tag.equals(changeTarget)) {
            if (counterParty.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
                updateActiveSubscriptions();
            }
        }
    }

    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        if (iAmAnMCP) {
            if (endpoint.isReplicator() && isConnected) {
                nextHopIDToEndpointIDs.putIfAbsent(endpoint.getEndpointID(), ConcurrentHashMap.newKeySet());
                reconcileCoreSensors(endpoint);
            } else if (endpoint.isReplicator() && keepRunning) {
                // a replicator whose session ended is dropped with its endpoints, as a deleted one is
                endpointDeleted(endpoint, ChangeTarget.endpoint);
            }
        }
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
        // we don't need to process anything here
    }
}
