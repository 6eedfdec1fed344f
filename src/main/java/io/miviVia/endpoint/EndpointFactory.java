/*
 * Keeps every endpoint the core holds in a static map keyed by endpoint ID, with one secure
 * virtual file per endpoint. My meta data and the federation journal are kept in their own secure
 * files. startup must run first: it loads those files, creates my endpoint on first start,
 * refreshes my signet, and starts a daemon thread that takes events from a queue and calls each
 * listener. Each change is written back before its event is queued, so listeners hear of saved
 * state on the dispatcher thread, not the caller's. Federations are not stored but derived from
 * the federation ID in each endpoint's signet.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.security.SecurityManager;
import io.miviVia.tag.Tag;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The endpoints a core holds, mine among them, kept in the secure store; the federations they
 * form; and the listeners told of their changes, on one event thread.
 */
public final class EndpointFactory {
    private static final Logger LOG = Logger.getLogger(EndpointFactory.class.getSimpleName());

    private static final ConcurrentMap<EndpointID, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<EndpointChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The queue is FIFO, so listeners see events in the order the handle methods queued them.
     */
    private static final LinkedBlockingQueue<EndpointChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();

    /**
     * Null until startup. ConcurrentHashMap rejects null keys, so getMyEndpoint and what calls it
     * throw before then.
     */
    private static EndpointID myEndpointID;
    /**
     * Volatile because shutdown writes it on one thread while the dispatcher reads it on another.
     */
    private static volatile boolean keepRunning = true;
    private static EndpointMetaData myMetaData = new EndpointMetaData();
    private static FederationJournal federationJournal = new FederationJournal();

    private EndpointFactory() {
    }

    /**
     * Reads the endpoints I hold; the first start creates my endpoint and my federation ID.
     */
    public static void startup() {
        myEndpointID = SecurityManager.getInstance().getMyEndpointID();
        SecureFileSystem.getVirtualFiles(SecureFileSystem.ENDPOINT_VIRTUAL_DIRECTORY_NAME).forEach(virtualPath -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            // A file whose payload cannot be read is skipped, and its endpoint stays unknown.
            if (payload != null) {
                final Endpoint endpoint = Endpoint.fromJSON(payload.getJSONObject());
                ENDPOINTS.put(endpoint.getEndpointID(), endpoint);
            }
        });
        Endpoint myEndpoint = ENDPOINTS.get(myEndpointID);
        final SecurityManager securityManager = SecurityManager.getInstance();
        // On first start my endpoint gets a fresh federation ID, the device description as its
        // name, and an empty email address.
        if (myEndpoint == null) {
            final Signet signet = new Signet(new FederationID(), myEndpointID);
            myEndpoint = new Endpoint(signet, MiviVia.getInstance().getOSAdapter().getDefaultDeviceDescription(),
                    MiviVia.getSystemCurrentTimeMillis(), MiviVia.getEndpointType(), MiviVia.getDeviceType(), new SignedEmailAddress(""));
            ENDPOINTS.put(myEndpointID, myEndpoint);
        }
        final Signet signet = myEndpoint.getSignet();
        // The single | makes every setter run even after one reports a change. With || an alias
        // change would skip setting the public key, port, API version and features. Only the last
        // || short-circuits, so isSaved is checked just when nothing changed.
        if (signet.setAlias(securityManager.getAlias()) | signet.setPublicKey(securityManager.getEncodedPublicKey())
                | signet.setBasePort(MiviVia.getInstance().getOSAdapter().getBasePort()) | myEndpoint.setApiVersion(MiviVia.getAPIVersion())
                | myEndpoint.setEndpointFeatures(MiviVia.getInstance().getOSAdapter().getEndpointFeatures())
                || !isSaved(myEndpointID)) {
            writeBackEndpoint(myEndpoint);
        }
        // This runs after the endpoints are loaded. Until then, myMetaData and federationJournal
        // hold the empty defaults set at class load.
        myMetaData = EndpointMetaData.fromJSON(SecureFileSystem.getSecureFile(SecureFileSystem.ENDPOINT_META_DATA_FILE_NAME).getJSONObject());
        federationJournal = FederationJournal.fromJSON(SecureFileSystem.getSecureFile(SecureFileSystem.FEDERATION_JOURNAL_FILE_NAME).getJSONObject());
        // Reset so that a startup after shutdown runs its new dispatcher loop.
        keepRunning = true;
        final Thread dispatcher = new Thread(EndpointFactory::dispatchEvents, "Endpoint event dispatcher");
        // As a daemon thread, the dispatcher does not keep the JVM alive on exit.
        dispatcher.setDaemon(true);
        dispatcher.start();
        LOG.log(Level.INFO, "My endpoint {0} of federation {1}", new Object[]{myEndpointID, getMyFederationID()});
    }

    public static void shutdown() {
        keepRunning = false;
        // The shutdown event wakes the blocked take, so the loop rechecks keepRunning and ends.
        // Events queued before it are still delivered first.
        EVENT_QUEUE.add(EndpointChangeEvent.shutdown());
    }

    private static void dispatchEvents() {
        while (keepRunning) {
            try {
                final EndpointChangeEvent event = EVENT_QUEUE.take();
                switch (event.getEventType()) {
                    case changed -> LISTENERS.forEach(listener -> {
                        // Each listener has its own try, so one that throws does not stop the
                        // others from hearing the event.
                        try {
                            listener.endpointChanged(event.getEndpoint(), event.getChangeType(), event.getChangeTarget());
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Exception while processing endpointChanged -> " + event, ex);
                        }
                    });
                    case deleted -> LISTENERS.forEach(listener -> {
                        try {
                            listener.endpointDeleted(event.getEndpoint(), event.getChangeTarget());
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Exception while processing endpointDeleted -> " + event, ex);
                        }
                    });
                    // The loop ends once keepRunning is false. Only the shutdown event does
                    // nothing here.
                    case shutdown -> LOG.log(Level.FINE, "Event dispatcher shut down");
                }
            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, "Unable to dispatch endpoint event", ex);
                // An interrupt ends the dispatcher for good. Events queued afterwards stay in the
                // queue undelivered until a new startup.
                return;
            }
        }
    }

    public static void addEndpointChangeListener(final EndpointChangeListener listener) {
        // addIfAbsent means a listener registered twice is still called once per event.
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeEndpointChangeListener(final EndpointChangeListener listener) {
        LISTENERS.remove(listener);
    }

    private static String getVirtualPath(final EndpointID endpointID) {
        return SecureFileSystem.ENDPOINT_VIRTUAL_DIRECTORY_NAME + File.separator + endpointID;
    }

    private static boolean isSaved(final EndpointID endpointID) {
        // An endpoint counts as saved when getPhysicalFile returns a file for its virtual path.
        return SecureFileSystem.getPhysicalFile(getVirtualPath(endpointID), false) != null;
    }

    private static void writeBackEndpoint(final Endpoint endpoint) {
        SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(endpoint.toJSON()), getVirtualPath(endpoint.getEndpointID()));
    }

    public static EndpointID getMyEndpointID() {
        return myEndpointID;
    }

    public static Endpoint getMyEndpoint() {
        return ENDPOINTS.get(myEndpointID);
    }

    public static FederationID getMyFederationID() {
        return getMyEndpoint().getFederationID();
    }

    /**
     * @return the endpoint, or null when I hold none of that ID
     */
    public static Endpoint getEndpoint(final EndpointID endpointID) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return endpointID == null ? null : ENDPOINTS.get(endpointID);
    }

    public static List<EndpointID> getAllEndpointIDs() {
        // A snapshot copy, so later puts and deletes do not change it.
        return new ArrayList<>(ENDPOINTS.keySet());
    }

    /**
     * @return the public tags of the federation's primary endpoint
     */
    public static List<Tag> getPublicTags(final FederationID federationID) {
        final Endpoint endpoint = getPrimaryEndpoint(federationID);
        return endpoint == null ? List.of() : endpoint.getPublicTags();
    }

    /**
     * @return the log sensor the MCP gave my endpoint, or null
     */
    public static SensorSpec getLogSensor() {
        return getMyEndpoint().getCoreSensor(SensorType.log);
    }

    public static SensorSpec getContentSensor() {
        return getMyEndpoint().getCoreSensor(SensorType.content);
    }

    public static SensorSpec getCohortSensor() {
        return getMyEndpoint().getCoreSensor(SensorType.cohort);
    }

    public static boolean isLogSensor() {
        return getLogSensor() != null;
    }

    public static boolean isContentSensor() {
        return getContentSensor() != null;
    }

    public static boolean isCohortSensor() {
        return getCohortSensor() != null;
    }

    /**
     * A core sensor for my endpoint, from the MCP.
     */
    public static void handleAddCoreSensor(final SensorSpec sensorSpec) {
        final Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.putCoreSensor(sensorSpec)) {
            writeBackEndpoint(myEndpoint);
            EVENT_QUEUE.add(EndpointChangeEvent.changed(myEndpoint, ChangeType.update, ChangeTarget.coreSensor));
        }
    }

    public static void handleRemoveCoreSensor(final SensorSpec sensorSpec) {
        final Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.removeCoreSensor(sensorSpec)) {
            writeBackEndpoint(myEndpoint);
            // Removing a core sensor queues a deleted event with target coreSensor, even though my
            // endpoint itself stays.
            EVENT_QUEUE.add(EndpointChangeEvent.deleted(myEndpoint, ChangeTarget.coreSensor));
        }
    }

    public static Set<FederationID> getAllFederationIDs() {
        // The LinkedHashSet removes duplicates, so each federation appears once however many
        // members it has.
        final Set<FederationID> result = new LinkedHashSet<>();
        ENDPOINTS.values().forEach(endpoint -> result.add(endpoint.getFederationID()));
        return result;
    }

    public static List<Endpoint> getFederationMembers(final FederationID federationID) {
        final List<Endpoint> result = new ArrayList<>();
        ENDPOINTS.values().forEach(endpoint -> {
            if (endpoint.getFederationID().equals(federationID)) result.add(endpoint);
        });
        return result;
    }

    /**
     * @return the oldest human endpoint of the federation, else its oldest endpoint, else null
     */
    public static Endpoint getPrimaryEndpoint(final FederationID federationID) {
        // false sorts before true, so humans come first, then the smallest created time. For
        // example, a human created at 500 wins over a thing created at 100. With no human, the
        // oldest member wins, and an empty federation gives null.
        return getFederationMembers(federationID).stream()
                .min(Comparator.comparing((Endpoint endpoint) -> !endpoint.isHuman()).thenComparing(Endpoint::getCreated))
                .orElse(null);
    }

    /**
     * A public tag of my federation, as the MCP hands it out.
     */
    public static void handleAddPublicTag(final FederationID federationID, final Tag tag, final long when) {
        final Endpoint myEndpoint = getMyEndpoint();
        // Tags for any other federation are ignored. Because && short-circuits, such a tag never
        // reaches the journal.
        if (federationID.equals(getMyFederationID()) && myEndpoint.addPublicTag(tag, when)) {
            writeBackEndpoint(myEndpoint);
            EVENT_QUEUE.add(EndpointChangeEvent.changed(myEndpoint, ChangeType.update, ChangeTarget.tag));
        }
    }

    public static void handleDeletePublicTag(final FederationID federationID, final Tag tag, final long when) {
        final Endpoint myEndpoint = getMyEndpoint();
        if (federationID.equals(getMyFederationID()) && myEndpoint.deletePublicTag(tag, when)) {
            writeBackEndpoint(myEndpoint);
            EVENT_QUEUE.add(EndpointChangeEvent.deleted(myEndpoint, ChangeTarget.tag));
        }
    }

    /**
     * Gives my endpoint its user's email address, which the core network sees only hashed.
     */
    public static void setMyEmailAddress(final String emailAddress) {
        final Endpoint myEndpoint = getMyEndpoint();
        // setSignedEmailAddress compares only the address, so setting the same address again
        // neither saves nor notifies.
        if (myEndpoint.setSignedEmailAddress(new SignedEmailAddress(emailAddress))) {
            writeBackEndpoint(myEndpoint);
            EVENT_QUEUE.add(EndpointChangeEvent.changed(myEndpoint, ChangeType.update, ChangeTarget.endpoint));
        }
    }

    public static DecisionPolicy getConnectionDecisionPolicy() {
        return myMetaData.connectionDecisionPolicy;
    }

    public static void setConnectionDecisionPolicy(final DecisionPolicy decisionPolicy) {
        // The whole meta data file is rewritten, and no event is queued for a policy change.
        myMetaData.connectionDecisionPolicy = decisionPolicy;
        writeBackSecureFile(SecureFileSystem.ENDPOINT_META_DATA_FILE_NAME, myMetaData.toJSON());
    }

    public static EndpointMetaData getMyMetaData() {
        return myMetaData;
    }

    public static void setConversationDecisionPolicy(final DecisionPolicy decisionPolicy) {
        myMetaData.conversationDecisionPolicy = decisionPolicy;
        writeBackSecureFile(SecureFileSystem.ENDPOINT_META_DATA_FILE_NAME, myMetaData.toJSON());
    }

    private static void writeBackSecureFile(final String fileName, final JSONObject json) {
        final SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
        // The JSON only reaches storage through save.
        secureFile.putJSON(json);
        secureFile.save();
    }

    public static FederationJournal getFederationJournal() {
        return federationJournal;
    }

    public static boolean isOutcast(final FederationID federationID) {
        return federationJournal.isOutcast(federationID);
    }

    public static boolean doIHaveARelationshipWith(final FederationID federationID) {
        // My own endpoint is in the map after startup, so this is true for my own federation.
        return ENDPOINTS.values().stream().anyMatch(endpoint -> endpoint.getFederationID().equals(federationID));
    }

    public static boolean doIHaveARelationshipWith(final EndpointID endpointID) {
        return endpointID != null && ENDPOINTS.containsKey(endpointID);
    }

    public static List<EndpointID> getFederationMemberIDs(final FederationID federationID) {
        final List<EndpointID> result = new ArrayList<>();
        getFederationMembers(federationID).forEach(endpoint -> result.add(endpoint.getEndpointID()));
        return result;
    }

    public static List<EndpointID> getMyOtherFederationMemberIDs() {
        final List<EndpointID> result = getFederationMemberIDs(getMyFederationID());
        // Removes my ID by equality. Any other members of my federation stay in the list.
        result.remove(myEndpointID);
        return result;
    }

    /**
     * Keeps a counterparty's endpoint, as a salutation brings it.
     */
    public static void handlePutEndpoint(final Endpoint endpoint) {
        // My own endpoint and endpoints of outcast federations are refused, so a salutation cannot
        // replace my entry. Any other endpoint is saved and announced even if unchanged: as add
        // when it is new, otherwise as update.
        if (endpoint.getEndpointID().equals(myEndpointID) || isOutcast(endpoint.getFederationID())) return;
        final Endpoint previous = ENDPOINTS.put(endpoint.getEndpointID(), endpoint);
        writeBackEndpoint(endpoint);
        EVENT_QUEUE.add(EndpointChangeEvent.changed(endpoint, previous == null ? ChangeType.add : ChangeType.update, ChangeTarget.endpoint));
    }

    /**
     * A new signet of an endpoint I hold. When it is mine, it goes to all my counterparties.
     */
    public static void handlePutSignet(final EndpointID endpointID, final Signet signet) {
        final Endpoint endpoint = ENDPOINTS.get(endpointID);
        // The signet must name the endpoint it is filed under. An unknown or mismatched ID is
        // logged and dropped.
        if (endpoint == null || !endpointID.equals(signet.getEndpointID())) {
            LOG.log(Level.WARNING, "Signet for unknown endpoint {0}", endpointID);
            return;
        }
        if (endpoint.setSignet(signet)) {
            writeBackEndpoint(endpoint);
            EVENT_QUEUE.add(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.signet));
            if (endpointID.equals(myEndpointID)) {
                // My new signet goes to every other endpoint held, whatever its federation. The
                // sends run on the caller's thread, after the event is queued.
                ENDPOINTS.keySet().forEach(counterPartyID -> {
                    if (!counterPartyID.equals(myEndpointID)) Transporter.getInstance().send(counterPartyID, Payload.putSignet(signet));
                });
            }
        }
    }

    public static void handleDeleteEndpoint(final EndpointID endpointID, final FederationID federationID, final long when) {
        final Endpoint endpoint = ENDPOINTS.get(endpointID);
        // The named federation must match the one held; otherwise the deletion is ignored. when is
        // only logged.
        if (endpoint != null && endpoint.getFederationID().equals(federationID)) {
            deleteEndpoint(endpoint, ChangeTarget.endpoint);
            LOG.log(Level.FINE, "Deleted endpoint {0} at {1,number,#}", new Object[]{endpointID, when});
        }
    }

    private static void deleteEndpoint(final Endpoint endpoint, final ChangeTarget changeTarget) {
        ENDPOINTS.remove(endpoint.getEndpointID());
        SecureFileSystem.deleteVirtualFile(getVirtualPath(endpoint.getEndpointID()));
        EVENT_QUEUE.add(EndpointChangeEvent.deleted(endpoint, changeTarget));
    }

    /**
     * Drops every endpoint of the federation, as when a relationship ends.
     */
    public static void deleteFederation(final FederationID federationID) {
        getFederationMembers(federationID).forEach(endpoint -> {
            // My own endpoint is never deleted, even when the federation is my own. Each member is
            // announced with target federation.
            if (!endpoint.getEndpointID().equals(myEndpointID)) deleteEndpoint(endpoint, ChangeTarget.federation);
        });
    }

    /**
     * Makes my endpoint a member of the federation; my new signet goes to my counterparties.
     */
    public static void joinFederation(final FederationID federationID) {
        // A copy is needed. If the held signet were changed in place, setSignet would compare it
        // with itself, report no change, and nothing would be saved or sent.
        final Signet signet = getMyEndpoint().getSignet().createCopy();
        if (signet.setFederationID(federationID)) {
            LOG.log(Level.INFO, "Joining federation {0}", federationID);
            handlePutSignet(myEndpointID, signet);
            // Listeners get two events in order: the signet update from handlePutSignet, then this
            // federation update.
            EVENT_QUEUE.add(EndpointChangeEvent.changed(getMyEndpoint(), ChangeType.update, ChangeTarget.federation));
        }
    }
}
