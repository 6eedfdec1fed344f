package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Launches with Vortex on an endpoint.
 */
public class ConnectionAgent implements EndpointChangeListener, EndpointConnectionChangeListener, SalutationListener {
    private static final Logger LOG = Logger.getLogger(ConnectionAgent.class.getSimpleName());
    private static final long TIME_TO_WAIT_FOR_LOOKUP_RESULT = TimeUnit.SECONDS.toMillis(60);
    /**
     * 120 seconds, the two-minute discovery window.
     */
    private static final long DISCOVERY_TIMEOUT = TimeUnit.SECONDS.toMillis(120);
    //
    // KnowledgeBase:
    //
    //  maps email address to federationID
    private final ConcurrentHashMap<String, FederationID> emailAddressToFederationID = new ConcurrentHashMap<>();
    //  maps family name to federationID
    private final ConcurrentHashMap<String, FederationID> familyNameToFederationID = new ConcurrentHashMap<>();
    //
    // WorkingMemory:
    //
    //  rejected email addresses, family names and revoked federations
    private final CopyOnWriteArrayList<String> rejectedEmailAddresses = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> rejectedFamilyNames = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FederationID> revokedFederationIDs = new CopyOnWriteArrayList<>();
    //
    // Constant class members:
    //
    //  determines if capabilities will be initialized
    private final boolean iAmAHuman = EndpointType.human.equals(MiviVia.getEndpointType());
    private final boolean iAmAThing = EndpointType.thing.equals(MiviVia.getEndpointType());
    /**
     * Field initializers run before the constructor body, so these flags are set when the
     * constructor chooses the executor.
     */
    private final boolean iAmAHumanOrThing = iAmAThing || iAmAHuman;
    //  endpointID of this endpoint
    private final EndpointID myEndpointID;
    //
    // Dynamic class members
    //  endpoint name of the current incarnation
    private String myCurrentEndpointName;
    //  for scheduling agent tasks, null unless human or thing
    private final ScheduledExecutorService executor;
    //
    //  if discoverable
    //      the pending discovery timeout, null if not discoverable
    private ScheduledFuture<?> scheduledFuture;
    //  remains true until shutdown
    private boolean keepRunning = true;
    //  journal of trusted federations
    private TrustedFederationsJournal trustedFederationsJournal;

    //================================Singleton==========================================
    private static class SingletonHelper {
        /**
         * The holder class builds the instance on the first getInstance call, and JVM class
         * initialization makes that happen exactly once.
         */
        private static final ConnectionAgent INSTANCE = new ConnectionAgent();
    }

    /**
     * Returns the singleton
     *
     * @return the singleton
     */
    public static ConnectionAgent getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Hidden constructor
     */
    private ConnectionAgent() {
        final Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        myEndpointID = myEndpoint.getEndpointID();
        myCurrentEndpointName = myEndpoint.getEndpointName();
        if (iAmAHumanOrThing)
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("Connection Agent"));
        else
            executor = null;
        // init runs inside the constructor, so listeners are registered and the journal is loaded
        // before getInstance returns.
        init();
    }

    /**
     * Sets up the Connection Agent
     */
    private void init() {
        LOG.log(Level.INFO, "Starting Connection Agent");
        // Knowledge base, connection and salutation listeners are set up only on a human. Endpoint
        // changes and the journal apply to every type.
        if (iAmAHuman) {
            //  update my endpoint knowledgebase with all the federations I belong to
            EndpointFactory.getAllFederationIDs().forEach(this::updateKnowledgeBaseFor);
            //  get WorkingMemory
            restoreWorkingMemory();
            //  watch for changes connections
            Transporter.getInstance().addEndpointConnectionChangeListener(this);
            //  watch for salutations
            SalutationManager.getInstance().addListener(this);
        }
        //  watch for endpoint changes from Vortex
        EndpointFactory.addEndpointChangeListener(this);
        //  get the TrustedFederationJournal
        restoreTrustedFederationsJournal();
    }

    /**
     * Loads the trusted federations journal from secure storage.
     */
    private void restoreTrustedFederationsJournal() {
        final SecureFile secureFile = SecureFileSystem.getSecureFile("trustedFederations");
        // A missing or empty file starts an empty journal.
        if (!secureFile.isEmpty()) {
            try {
                trustedFederationsJournal = TrustedFederationsJournal.fromJSON(secureFile.getJSONObject());
                LOG.log(Level.FINE, "Restored trusted federations");
            } catch (Exception ignored) {
                trustedFederationsJournal = new TrustedFederationsJournal();
            }
        } else {
            trustedFederationsJournal = new TrustedFederationsJournal();
        }
    }

    /**
     * Writes the trusted federations journal to secure storage.
     */
    private void writeBackTrustedFederationsJournal() {
        final SecureFile secureFile = SecureFileSystem.getSecureFile("trustedFederations");
        // The whole journal is rewritten on every change rather than appended.
        secureFile.putJSON(trustedFederationsJournal.toJSON());
        secureFile.save();
    }

    /**
     * Returns a copy of the trusted federations journal.
     *
     * @return a copy of the trusted federations journal
     */
    public TrustedFederationsJournal getTrustedFederationsJournal() {
        return trustedFederationsJournal.getCopy();
    }

    /**
     * Handle addition of a trusted federation
     *
     * @param federationID the federation to be trusted
     * @param when         system time, GMT measured in milliseconds
     * @param iDidThis     true if I added, false if remote added
     */
    public void handleAddTrustedFederation(final FederationID federationID, final long when, final boolean iDidThis) {
        // The journal returns true only when its content changed. A repeated or stale event is
        // therefore neither written back nor forwarded again.
        if (trustedFederationsJournal.addTrustedFederation(federationID, when, iDidThis)) {
            writeBackTrustedFederationsJournal();
            LOG.log(Level.FINE, "Added federation {0} to trusted federation journal", federationID);
            // Only a change made here is broadcast to my own federation and the replicator. A
            // change received from elsewhere is just stored, so it is not echoed back.
            if (iDidThis) {
                Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(),
                        Payload.addTrustedFederation(federationID, when));
                sendAddTrustedFederation(federationID);
            }
        }
    }

    /**
     * Handle removal of a trusted federation
     *
     * @param federationID the federation to be included in trusted federation journal with deletion = true
     * @param when         system time, GMT measured in milliseconds
     * @param iDidThis     true if I removed trust, false if remote removed
     */
    public void handleRemoveTrustedFederation(final FederationID federationID, final long when, final boolean iDidThis) {
        if (trustedFederationsJournal.removeTrustedFederation(federationID, when, iDidThis)) {
            writeBackTrustedFederationsJournal();
            LOG.log(Level.FINE, "Deleted federation {0} from trusted federation journal", federationID);
            // Same rule as for additions: remote removals are stored but not forwarded.
            if (iDidThis) {
                Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(),
                        Payload.deleteTrustedFederation(federationID, when));
                sendRemoveTrustedFederation(federationID);
            }
        }
    }

    /**
     * Send add trusted federation member request to Replicator
     *
     * @param federationID the trusted federation
     */
    private void sendAddTrustedFederation(final FederationID federationID) {
        final Payload payload = Payload.addTrustedFederationMember(federationID);
        final EndpointID replicatorID = Transporter.getInstance().getReplicatorEndpointID();
        // With no replicator known, nothing is sent now. Anything still dirty is resent by
        // replicatorDetected once a replicator connects.
        if (replicatorID != null) {
            // With no reply within 5 seconds, nak is called instead of ack.
            Transporter.getInstance().sendRequest(replicatorID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                @Override
                public void ack(final Payload payload) {
                    if (!payload.getBooleanValue()) {
                        LOG.log(Level.FINE, "Failed to add trusted federation member {0}", federationID);
                    } else {
                        LOG.log(Level.FINE, "Added trusted federation member {0}", federationID);
                        // The dirty mark is cleared only on a positive ack, and the journal is
                        // saved only if clearDirty reports a change. A false reply or a timeout
                        // leaves the entry dirty for replicatorDetected to resend.
                        if (trustedFederationsJournal.clearDirty(federationID, TrustedFederationsJournal.DirtyFlavor.add))
                            writeBackTrustedFederationsJournal();
                    }
                }

                @Override
                public void nak() {
                    LOG.log(Level.FINE, "Failed to add trusted federation member, timeout");
                }
            });
        } else {
            LOG.log(Level.INFO, "No replicator to send add trusted federation to");
        }
    }

    /**
     * Send remove trusted federation member request to Replicator
     *
     * @param federationID the trusted federation
     */
    private void sendRemoveTrustedFederation(final FederationID federationID) {
        final Payload payload = Payload.removeTrustedFederationMember(federationID);
        final EndpointID replicatorID = Transporter.getInstance().getReplicatorEndpointID();
        if (replicatorID != null) {
            Transporter.getInstance().sendRequest(replicatorID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                @Override
                public void ack(final Payload payload) {
                    if (!payload.getBooleanValue()) {
                        LOG.log(Level.FINE, "Failed to remove trusted federation member {0}", federationID);
                    } else {
                        LOG.log(Level.FINE, "Removed trusted federation member {0}", federationID);
                        // As for additions, only a positive ack clears the remove mark and
                        // triggers a save.
                        if (trustedFederationsJournal.clearDirty(federationID, TrustedFederationsJournal.DirtyFlavor.remove))
                            writeBackTrustedFederationsJournal();
                    }
                }

                @Override
                public void nak() {
                    LOG.log(Level.FINE, "Failed to remove trusted federation member, timeout");
                }
            });
        } else {
            LOG.log(Level.INFO, "No replicator to send remove trusted federation to");
        }
    }

    /**
     * Returns true if the federationID is included in the trusted federations and false if not.
     *
     * @param federationID for the federation being tested
     * @return true if the federation named by the federationID is included in the trusted federations
     */
    public boolean isFederationTrusted(final FederationID federationID) {
        return trustedFederationsJournal.isFederationTrusted(federationID);
    }

    /**
     * Returns a list of federations that are trusted.
     *
     * @return a list of federations that are trusted
     */
    public List<FederationID> getTrustedFederations() {
        return trustedFederationsJournal.getTrustedFederations();
    }

    /**
     * Returns true if discovery is currently enabled and false otherwise.
     *
     * @return true if discovery is currently enabled and false otherwise
     */
    public boolean isDiscoverable() {
        // Non-null only between enableDiscovery and the timeout, a cancel, or a successful join.
        return scheduledFuture != null;
    }

    /**
     * Enables discovery for two minutes
     */
    public void enableDiscovery() {
        // Cancelling first makes a repeated call restart the full two-minute window instead of
        // leaving two timeouts pending.
        cancelDiscoveryTimeout();
        // The timeout task clears the field itself, so isDiscoverable turns false after
        // DISCOVERY_TIMEOUT without any caller acting. This needs a human or thing endpoint,
        // because executor is null otherwise.
        scheduledFuture = executor.schedule(() -> {
            scheduledFuture = null;
            return null;
        }, DISCOVERY_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Request to join the federation of the counterParty.
     * <p>
     * Returns true if discovery is enabled and the counterParty is human, and false otherwise.
     *
     * @return true if discovery is enabled and the counterParty is human, and false otherwise.
     */
    public boolean requestToJoin(final Endpoint counterParty) {
        if (isDiscoverable() && counterParty.isHuman()) {
            // Discovery is used up by a successful join, so a second request inside the same
            // window returns false.
            cancelDiscoveryTimeout();
            EndpointFactory.joinFederation(counterParty.getFederationID());
            LOG.log(Level.FINE, "Joined federation {0}", counterParty.getFederationID());
            return true;
        }
        LOG.log(Level.WARNING, "Request to join a federation while discovery is not enabled");
        return false;
    }

    /**
     * Cancels an existing discovery timeout.
     * <p>
     * Switches the device back to non-discoverable mode.
     */
    private void cancelDiscoveryTimeout() {
        // Reading the field once means the null check and the cancel act on the same future, even
        // if the timeout task clears the field in between.
        final ScheduledFuture<?> future = scheduledFuture;
        // A future that already ran needs no cancel. The field is cleared either way, so the
        // endpoint is non-discoverable after this call.
        if (future != null && !future.isDone())
            future.cancel(true);
        scheduledFuture = null;
    }

    /**
     * Update the federationID to a new global ID
     *
     * @param reason why
     */
    public void reFederate(final Reason reason) {
        LOG.log(Level.INFO, "ReFederating");
        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                Notification.vortexFederating(reason));
        // A new FederationID replaces the current federation. The notification goes out before the
        // join.
        EndpointFactory.joinFederation(new FederationID());
    }

    /**
     * Callback notifying the ConnectionAgent that the replicator has been detected.
     * <p>
     * It waits for three minutes and then sends every trusted federation change that is still dirty to the replicator.
     */
    public void replicatorDetected() {
        // The resend waits three minutes after the replicator connects. It walks whatever is still
        // in dirtyMap at that moment, so entries cleared by acks in the meantime are not resent.
        executor.schedule(() -> {
            trustedFederationsJournal.dirtyMap.forEach((federationID, dirtyFlavor) -> {
                // Any flavor other than add is sent as a remove.
                if (TrustedFederationsJournal.DirtyFlavor.add.equals(dirtyFlavor))
                    sendAddTrustedFederation(federationID);
                else
                    sendRemoveTrustedFederation(federationID);
            });
        }, 3, TimeUnit.MINUTES);
    }

    /**
     * Shuts down the Connection Agent
     */
    public void shutdown() {
        LOG.log(Level.INFO, "Shut down");
        // Shutdown acts only once. shutdownNow drops a pending discovery timeout and any queued
        // replicator resend, and it interrupts a running task.
        if (keepRunning) {
            keepRunning = false;
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Update the knowledge base with the primary endpoint of a federation
     *
     * @param federationID the federation of interest
     */
    private void updateKnowledgeBaseFor(final FederationID federationID) {
        // Only a human primary endpoint contributes entries. A missing or non-human primary
        // endpoint leaves the knowledge base unchanged.
        final Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(federationID);
        if (endpoint != null && endpoint.isHuman()) {
            final String emailAddress = endpoint.getSignedEmailAddress().emailAddress;
            // An empty email address or family name is never used as a key. A later federation
            // with the same key replaces the earlier mapping.
            if (!emailAddress.isEmpty())
                emailAddressToFederationID.put(emailAddress, federationID);
            final String familyName = endpoint.getFamilyName();
            if (!familyName.isEmpty())
                familyNameToFederationID.put(familyName, federationID);
        }
    }

    /**
     * Remove all knowledge base entries that map to the given federation
     *
     * @param federationID the federation of interest
     */
    private void purgeKnowledgeBaseFor(final FederationID federationID) {
        // Removing entries while ConcurrentHashMap.forEach iterates is allowed; the iteration is
        // weakly consistent and throws no ConcurrentModificationException.
        emailAddressToFederationID.forEach((email, fid) -> { //  safe for ConcurrentHashMap
            if (fid.equals(federationID))
                emailAddressToFederationID.remove(email);
        });
        familyNameToFederationID.forEach((familyName, fid) -> { //  safe for ConcurrentHashMap
            if (fid.equals(federationID))
                familyNameToFederationID.remove(familyName);
        });
    }

    /**
     * Restores the working memory; currently only logs
     */
    private void restoreWorkingMemory() {
        LOG.log(Level.FINER, "Restoring working memory");
    }

    /**
     * Stores the working memory; currently only logs
     */
    private void writeBackWorkingMemory() {
        LOG.log(Level.FINER, "Saving working memory");
    }

    /**
     * Delete older, non-connected, endpoints in the same federation that share a network address with the endpoint being added.
     *
     * @param newEndpoint the new endpoint for purging duplicates of
     */
    public void purgeDuplicateEndpointsOf(final Endpoint newEndpoint) {
        final EndpointID newEndpointID = newEndpoint.getEndpointID();
        final Transporter transporter = Transporter.getInstance();
        final List<InetAddress> newAddresses = newEndpoint.getSignet().getNetworkAddresses();
        EndpointFactory.getFederationMembers(newEndpoint.getFederationID()).forEach(oldEndpoint -> {
            final EndpointID oldEndpointID = oldEndpoint.getEndpointID();
            final List<InetAddress> oldAddresses = oldEndpoint.getSignet().getNetworkAddresses();
            // Only endpoints created strictly earlier than the new one are candidates, so the new
            // endpoint and newer ones are never deleted here, and neither is my own.
            if (!oldEndpointID.equals(newEndpointID) && !oldEndpointID.equals(myEndpointID) && oldEndpoint.getCreated() < newEndpoint.getCreated()) {
                // A connected endpoint is kept even if it shares an address.
                if (!transporter.isConnected(oldEndpointID)) {
                    // Not disjoint means at least one network address appears in both lists.
                    if (!Collections.disjoint(oldAddresses, newAddresses)) {
                        LOG.log(Level.FINE, "Purging duplicate of endpoint {0}", newEndpointID);
                        EndpointFactory.handleDeleteEndpoint(oldEndpointID, oldEndpoint.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                Notification.vortexDeletedEndpoint(oldEndpointID, Reason.duplicateDetected));
                    }
                }
            }
        });
    }

    /**
     * Callback notifying this class of a change in an endpoint.
     * <p>
     * A human purges duplicates of changed human endpoints. A thing whose own endpoint name changed re-sends all trusted
     * federations to the replicator.
     *
     * @param endpoint   that change
     * @param changeType the type of change
     * @param changeTarget what changed, the endpoint, it's signet, or the federation
     */
    @Override
    public void endpointChanged(final Endpoint endpoint, final ChangeType changeType, final ChangeTarget changeTarget) {
        //  if I am a Human and a human endpoint or its signet changed
        if (iAmAHuman && (ChangeTarget.signet.equals(changeTarget) || ChangeTarget.endpoint.equals(changeTarget)) && endpoint.isHuman()) {
            purgeDuplicateEndpointsOf(endpoint);
        }
        //
        //  check if we will migrate the trusted federations
        if (iAmAThing && ChangeTarget.endpoint.equals(changeTarget) &&
                endpoint.getEndpointID().equals(myEndpointID) &&
                !Objects.equals(myCurrentEndpointName, endpoint.getEndpointName())) {
            // The name is stored before resending, so a later event carrying the same name does
            // not start another round.
            myCurrentEndpointName = endpoint.getEndpointName();
            trustedFederationsJournal.trustedFederations.forEach((federationID, value) -> {
                // putIfAbsent leaves an already pending flavor in place, so a pending remove is
                // not overwritten by add.
                trustedFederationsJournal.dirtyMap.putIfAbsent(federationID, TrustedFederationsJournal.DirtyFlavor.add);
                sendAddTrustedFederation(federationID);
            });
        }
    }

    /**
     * Callback notifying this class that an endpoint has been deleted.
     * <p>
     * If the federation is being deleted, its entries are removed from the knowledge base.
     *
     * @param endpoint that was deleted
     * @param changeTarget if the federation is being deleted
     */
    @Override
    public void endpointDeleted(final Endpoint endpoint, final ChangeTarget changeTarget) {
        // Only deletion of a whole federation purges the knowledge base; deleting a single
        // endpoint leaves it as it is.
        if (ChangeTarget.federation.equals(changeTarget))
            purgeKnowledgeBaseFor(endpoint.getFederationID());
    }

    /**
     * Callback notifying this class of a change in connection status with an endpoint.
     * <p>
     * Determine if the connected point is a replicator and isConnected==true.
     *
     * @param endpoint        the endpoint for which the id state changed
     * @param isConnected     true if connected, else disconnected
     * @param connectionType  saw inbound or outbound connection
     */
    @Override
    public void endpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
        // Only connect events from a replicator trigger a resend, not disconnects. Every reconnect
        // schedules another delayed pass.
        if (endpoint.isReplicator() && isConnected)
            replicatorDetected();
    }

    /**
     * Callback notifying this class of the completion of backLog dispatch with an endpoint.
     *
     * @param endpoint        the endpoint for which the state changed
     * @param inSync          true if all is synced and new messages can be sent directly
     * @param percentComplete 0.0 = initial, 100.0 == complete
     * @param connectionType  saw inbound or outbound connection
     */
    @Override
    public void endpointBacklogChanged(final Endpoint endpoint, final boolean inSync, final double percentComplete, final ConnectionType connectionType) {
        //  NOP
    }

    /**
     * Callback that notifies this class that someone (not necessarily in the same federation) wishes to enter a relationship with
     * us.
     * <p>
     * The decision follows the connection decision policy: accept automatically, leave it to the user, refuse for lack of
     * knowledge, or accept only endpoints carrying a valid star tag owned by a trusted federation.
     *
     * @param endpoint       the endpoint requesting the relationship, who's tag to be used for conversationID potentially
     * @param conversationID of the conversation - security clearances
     * @param transactionID  for the response if required
     */
    @Override
    public void requestRelationship(final Endpoint endpoint, final ConversationID conversationID, final TransactionID transactionID) {
        switch (EndpointFactory.getConnectionDecisionPolicy()) {
            // Accepted without any check of tags or trust.
            case autonomic:
                SalutationManager.getInstance().acceptRelationship(endpoint, conversationID, transactionID);
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                        Notification.vortexAcceptConnection(endpoint.getFederationID(), Reason.automatic));
                break;
            // Nothing is accepted or sent back here; the decision is left to the user.
            case user:
                LOG.log(Level.FINE, "User must decide about accepting connection from {0}", endpoint.getFederationID());
                break;
            // The requester is not accepted; only a local notification is raised.
            case vortex:
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                        Notification.vortexCanNotAcceptConnection(endpoint.getFederationID(), Reason.lackOfKnowledge));
                break;
            case acceptTrustedRelationships:
                // The check runs on the agent executor, not on the caller's thread. This path is
                // reached only on a human, where the executor exists.
                executor.submit(() -> {
                    //  does the endpoint carry a star tag owned by one of my trusted federations
                    final byte[] signedData = endpoint.getFederationID().toByteArray();
                    for (final Tag tag : endpoint.getPublicTags()) { //  only public keys visible
                        // The first star tag owned by a trusted federation decides the outcome.
                        // Later tags are never examined, even if that first one is invalid.
                        if (TagType.star.equals(tag.tagType) && trustedFederationsJournal.isFederationTrusted(tag.ownerID)) {
                            if (io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, signedData)) {
                                SalutationManager.getInstance().acceptRelationship(endpoint, conversationID, transactionID);
                                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                        Notification.vortexAcceptConnection(endpoint.getFederationID(), Reason.validStarTag));
                            } else {
                                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                        Notification.vortexRejectedConnection(endpoint.getFederationID(), Reason.invalidStarTag));
                            }
                            return;
                        }
                    }
                    // Reached only when no public star tag is owned by a trusted federation.
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                            Notification.vortexRejectedConnection(endpoint.getFederationID(), Reason.noStarTagDetected));
                });
                break;
        }
    }

    /**
     * This can be called by a Thing to request admittance to a federation.
     *
     * @param endpoint      requesting the admittance
     * @param transactionID for properly ACKing or NAKing the endpoint
     */
    @Override
    public void requestToJoinFederation(final Endpoint endpoint, final TransactionID transactionID) {
        //  NOP
    }

    /**
     * The arrival of a new 'Contact'.
     *
     * @param phoneNumber the phone number under which the signet was received.
     * @param endpointName the name of the endpoint the Signet came from
     * @param signet  for the new 'contact'
     */
    @Override
    public void receiveSignet(final String phoneNumber, final String endpointName, final Signet signet) {
        //  NOP
    }

    /**
     * A request sent by an endpoint for introductions to a set of endpoints
     *
     * @param requester    the endpoint making the request
     * @param endpoints    that are carried by the requester
     * @param federationIDs of federations whos existence is carried by the requester
     */
    @Override
    public void requestIntroduction(final Endpoint requester, final List<Endpoint> endpoints, final List<FederationID> federationIDs) {
        //  NOP
    }
}
