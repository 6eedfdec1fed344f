/*
 * Finds a replicator through a load balancer reached at a core address, then tracks whether that
 * replicator stays connected, using a small state machine. Endpoint, connection, salutation and
 * navigator-policy callbacks mostly just add events to a blocking queue. One dedicated thread
 * takes those events in order and dispatches on the current state. Each discovery attempt asks one
 * core address, reads a JSON recommendation, stores the core key and starts salutations; success
 * arrives later through endpointConnected. Failures are retried after delays scheduled on a
 * single-thread executor, which re-queues a timeout event.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.PollingInputStream;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.common.WriteBack;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import org.json.JSONObject;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.Reason;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers a replicator to use.
 * Maintains a state machine of the Replicator connection.
 */
public class ReplicatorConnectionAgent implements EndpointChangeListener, EndpointConnectionChangeListener, SalutationListener, NavigatorPolicyChangeListener {
	private final static Logger LOG = Logger.getLogger(ReplicatorConnectionAgent.class.getSimpleName());

	/**
	 * The system property named here picks the load balancer protocol; the constructor accepts
	 * only 0 to 2. Protocol 1 uses the v1 ports and sends no request, while 0 and 2 send a
	 * ReplicatorRequest line first.
	 */
	private final static String LOAD_BALANCER_PROTOCOL_KEY = "loadBalancerProtocol";
	private final static int DEFAULT_LOAD_BALANCER_PROTOCOL = 2;
	private final static String DEFAULT_LOAD_BALANCER_PROTOCOL_AS_STRING = String.valueOf(DEFAULT_LOAD_BALANCER_PROTOCOL);

	/**
	 * Checked by the consumer loop after each event; shutdown clears it and queues a shutdown
	 * event so the blocked take returns and the loop sees the new value.
	 */
	private boolean keepRunning = true;

	/**
	 * Runs both the discovery timeouts and the tag WriteBack; shutdownNow in shutdown stops both.
	 */
	private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("ReplicatorConnectionAgent"));
	/**
	 * Unbounded, and filled from any callback thread; only the single thread started in init
	 * drains it, so events are handled one at a time in arrival order.
	 */
	private final BlockingQueue<DiscoveryEvent> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * Holds at most one pending timeout, because setTimeout cancels the previous one before
	 * scheduling.
	 */
	private ScheduledFuture<?> timeoutFuture;
	/**
	 * Core addresses still to try in the current round; refilled from Navigator when empty, and
	 * cleared when discovery restarts or the agent goes offline.
	 */
	private final ArrayList<InetAddress> pendingCoreAddresses = new ArrayList<>();

	/**
	 * Set by endpointConnected on the callback thread and cleared on disconnect or offline; null
	 * while no replicator is known.
	 */
	private EndpointID replicatorID;
	private final Random random = new Random();
	private EndpointID myEndpointID;
	private final MiviVia miviVia = MiviVia.getInstance();

	// Coalesces tag changes into a single tagsChanged event
	private final WriteBack tagProcessor = new WriteBack(executorService, 15, 2, TimeUnit.SECONDS, () -> queueEvent(DiscoveryEvent.tagsChanged));

	private final int loadbalancerProtocol;

	enum DiscoveryState {
		startup, replicatorDiscovery, connected, shutdown, offLine
	}

	/**
	 * Changed only through setState, which only handleEvent calls on the queue thread.
	 */
	private DiscoveryState currentState = DiscoveryState.startup;

	/**
	 * Holder class, so the single instance is built on the first getInstance call under JVM
	 * class-initialization locking.
	 */
	private static class SingletonHelper {
		private static final ReplicatorConnectionAgent INSTANCE = new ReplicatorConnectionAgent();
	}

	public static ReplicatorConnectionAgent getInstance() {
		return SingletonHelper.INSTANCE;
	}

	/**
	 * Examples: property "7" parses but is out of range, so it becomes 2; property "abc" throws in
	 * parseInt, so it also becomes 2. init runs only after the final field is set.
	 */
	private ReplicatorConnectionAgent() {
		int protocol;
		try {
			protocol = Integer.parseInt(System.getProperty(LOAD_BALANCER_PROTOCOL_KEY, DEFAULT_LOAD_BALANCER_PROTOCOL_AS_STRING));
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to load balancer protocol, wrong number supplied", ex);
			protocol = DEFAULT_LOAD_BALANCER_PROTOCOL;
		}
		if (protocol < 0 || protocol > 2) {
			LOG.log(Level.WARNING, "Invalid load balancer protocol: {0}, switching to default", protocol);
			protocol = DEFAULT_LOAD_BALANCER_PROTOCOL;
		}
		loadbalancerProtocol = protocol;

		init();
	}

	private void init() {
		// On a replicator endpoint this prints a stack trace and returns, so no thread, listeners
		// or initial event are set up.
		if (EndpointType.replicator.equals(MiviVia.getEndpointType())) {
			new Exception("STACK TRACE").printStackTrace();
			return;
		}
		LOG.log(Level.INFO, "Replicator connection agent initialized, currentState: {0}, protocol version {1}", new Object[]{currentState, loadbalancerProtocol});
		// Shutdown events are skipped rather than handled, and interrupts are swallowed, so only
		// keepRunning ends the loop.
		new Thread(() -> {
			while (keepRunning) {
				try {
					DiscoveryEvent currentEvent = eventQueue.take();
					if (currentEvent.equals(DiscoveryEvent.shutdown)) {
						continue;
					}
					handleEvent(currentEvent);
				} catch (InterruptedException e) {
				}
			}
		}, "Replicator connection agent event queue").start();
		// Listeners are registered after the consumer thread starts, so their events are drained
		// as soon as they arrive.
		EndpointFactory.addEndpointChangeListener(this);
		Transporter.getInstance().addEndpointConnectionChangeListener(this);
		Navigator.getInstance().addNavigatorPolicyChangeListener(this);
		NavigatorPolicy currentPolicy = Navigator.getInstance().getNavigatorPolicy();
		myEndpointID = EndpointFactory.getMyEndpointID();

		// Force an event to start the ball rolling
		switch (currentPolicy) {
			// Policies that block the network start in offLine. Every other policy, including any
			// unlisted one through default, queues replicatorDisconnected, which from startup
			// begins discovery.
			case mandatoryUpdateRequired:
			case offLine:
				queueEvent(DiscoveryEvent.offLine);
				break;
			case unrestricted:
			case coreOnly:
			case hybrid:
			default:
				queueEvent(DiscoveryEvent.replicatorDisconnected);
		}
	}

	public EndpointID getReplicatorID() {
		return replicatorID;
	}

	public Endpoint getReplicator() {
		return EndpointFactory.getEndpoint(replicatorID);
	}

	/**
	 * True in every state except connected, including startup and offLine.
	 */
	public boolean isReplicatorDiscovery() {
		return !DiscoveryState.connected.equals(currentState);
	}

	/**
	 * Repeated calls are coalesced by the WriteBack into one later tagsChanged event.
	 */
	public void tagsChanged() {
		tagProcessor.writeBack();
	}

	/**
	 * A non-blocking add to an unbounded queue, so it is callable from any thread, including the
	 * queue thread itself.
	 */
	public void queueEvent(DiscoveryEvent currentEvent) {
		eventQueue.add(currentEvent);
	}

	/**
	 * Only records the new state and logs it; the caller performs the actions that go with the
	 * transition.
	 */
	private void setState(DiscoveryEvent currentEvent, DiscoveryState nextState) {
		if (!currentState.equals(nextState)) {
			LOG.log(Level.FINE, "Event ({0}) new state [{1}]", new Object[]{currentEvent, nextState});
			currentState = nextState;
		} else {
			LOG.log(Level.FINE, "Event ({0}) processed, state unchanged", currentEvent);
		}
	}

	/**
	 * Durations below one second are raised to one, so setTimeout(0) fires after 1 second; the
	 * scheduled task only queues a timeout event.
	 */
	private void setTimeout(long duration) {
		cancelTimeout();
		timeoutFuture = executorService.schedule(() -> {
			queueEvent(DiscoveryEvent.timeout);
		}, Math.max(duration, 1), TimeUnit.SECONDS);
	}

	/**
	 * Resetting to null lets the next call see that no timeout is pending.
	 */
	private void cancelTimeout() {
		if (timeoutFuture != null && !timeoutFuture.isCancelled()) {
			timeoutFuture.cancel(true);
		}
		timeoutFuture = null;
	}

	/**
	 * Protocol 1 uses the v1 ports; 0 and 2 use the current ones. The address family chooses
	 * between the IPv4 and IPv6 port.
	 */
	private int getPort(InetAddress coreAddress) {
		if (loadbalancerProtocol == 1) {
			return (coreAddress instanceof Inet4Address) ? Navigator.getInstance().getV1LoadBalancerIPV4Port() : Navigator.getInstance().getV1LoadBalancerIPV6Port();
		} else {
			return (coreAddress instanceof Inet4Address) ? Navigator.getInstance().getLoadBalancerIPV4Port() : Navigator.getInstance().getLoadBalancerIPV6Port();
		}
	}

	/**
	 * Makes one attempt per call. Failures come back as connectionFailed or
	 * noRecommendedReplicator, which handleEvent turns into a random-delay retry. Success starts
	 * salutations and waits for endpointConnected.
	 */
	private void askLoadBalancerForReplicatorRecommendation() {
		if (pendingCoreAddresses.isEmpty()) {
			// A new round begins only when the previous round's addresses are used up.
			pendingCoreAddresses.addAll(Navigator.getInstance().selectCoreAddresses());

			if (pendingCoreAddresses.isEmpty()) {
				LOG.log(Level.INFO, "No core addresses found");
				queueEvent(DiscoveryEvent.connectionFailed);
				return;
			}
		}
		// Each attempt consumes one address, so the next retry tries the next core address in the
		// list.
		InetAddress coreAddress = pendingCoreAddresses.remove(0);

		try (Socket socket = new Socket()) {
			int port = getPort(coreAddress);

			LOG.log(Level.FINE, "Attempting connection to {0}:{1}", new Object[]{coreAddress, port});
			// Uses a 3000 ms connect timeout; a refused or timed-out connect throws and is
			// reported as connectionFailed by the catch below.
			socket.connect(new InetSocketAddress(coreAddress, port), 3000);

			if (socket.isConnected()) {
				if (loadbalancerProtocol == 1) {
					LOG.log(Level.FINER, "Connected to {0}:{1}", new Object[]{coreAddress, port});
				} else {
					LOG.log(Level.FINER, "Connected to {0}:{1}, sending replicatorRequest", new Object[]{coreAddress, port});
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

					bufferedWriter.write(new ReplicatorRequest(EndpointFactory.getMyEndpoint()).toString());
					bufferedWriter.newLine();
					bufferedWriter.flush();
				}
				LOG.log(Level.FINER, "Waiting for Recommended Replicator");
				// If the stream ends before a full line, readLine returns null and the startsWith
				// call throws; the catch then queues connectionFailed.
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new PollingInputStream(socket.getInputStream(), 3, TimeUnit.SECONDS)));
				String line = bufferedReader.readLine();
				LOG.log(Level.FINER, "Read {0}", line);

				// Only a line wrapped in braces counts as a reply. The only such line shorter than
				// 3 characters is "{}", meaning no recommendation; any other line also yields
				// noRecommendedReplicator.
				if (line.startsWith("{") && line.endsWith("}")) {
					if (line.length() < 3) {
						LOG.log(Level.WARNING, "MCP did not recommend a replicator");
						queueEvent(DiscoveryEvent.noRecommendedReplicator);
					} else {
						LOG.log(Level.FINER, "Extract recommended replicator from response");
						RecommendedReplicator recommendedReplicator = RecommendedReplicator.fromJSON(new JSONObject(line));

						// When the API is too old, only the policy change and update call happen
						// here, and no discovery event is queued.
						if (MiviVia.getAPIVersion() < recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution())) {
							LOG.log(Level.WARNING, "Mandatory update required, current api {0}, required {1}, softwareDistribution {2}", new Object[]{MiviVia.getAPIVersion(),
								recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution()), MiviVia.getSoftwareDistribution().name()});
							Navigator.getInstance().setNavigatorPolicy(NavigatorPolicy.mandatoryUpdateRequired);
							MiviVia.mandatorySoftwareUpdateRequired();
						} else {
							LOG.log(Level.FINER, "Got signet from {0}, Starting salutations with replicator", coreAddress);
							// The core signet's federation and public key are stored before the
							// relationship request to the recommended replicator's signet.
							io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKey(
								recommendedReplicator.coreSignet.getFederationID(),
								recommendedReplicator.coreSignet.getPublicKey()
							);
							// The agent listens to salutations only during discovery; connect,
							// disconnect, offline and shutdown each remove it.
							SalutationManager.getInstance().addListener(this);
							LOG.log(Level.FINE, "Starting salutations with replicator");
							// No event is queued on this path; discovery continues on
							// endpointConnected or salutationRejected.
							SalutationManager.getInstance().requestRelationship(Collections.singletonList(recommendedReplicator.replicatorSignet), true, false, null);
						}
					}
				} else {
					queueEvent(DiscoveryEvent.noRecommendedReplicator);
				}
			} else {
				LOG.log(Level.FINE, "Timeout waiting for connection to {0}", coreAddress);
				queueEvent(DiscoveryEvent.connectionFailed);
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Exception trying to get a replicator recommendation", ex);
			queueEvent(DiscoveryEvent.connectionFailed);
		}
	}

	/**
	 * Only counterparties marked human or thing get a replicatorConnected FIB event; community
	 * synchronization follows.
	 */
	private void doReplicatorConnected() {
		LOG.log(Level.INFO, "Replicator Connected");
		SalutationManager.getInstance().removeListener(this);
		LOG.log(Level.FINER, "Replicator set to {0}", replicatorID);
		Transporter.getInstance().fib.forEach((counterPartyID, fibEntry) -> {
			if (fibEntry.counterPartyIsHumanOrThing) {
				Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.replicatorConnected(counterPartyID));
			}
		});

		AutonomicSynchronizer.getInstance().synchronizeCommunities();
	}

	private void doReplicatorDisconnected() {
		// At startup replicatorID is null, so the disconnect notifications are skipped and only
		// the discovery reset runs.
		if (replicatorID != null) {
			LOG.log(Level.INFO, "Replicator Disconnected");

			replicatorID = null;

			Transporter.getInstance().fib.forEach((counterPartyID, fibEntry) -> {
				if (fibEntry.counterPartyIsHumanOrThing) {
					Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.replicatorDisconnected(counterPartyID));
				}
			});
		}

		LOG.log(Level.FINE, "Prepare to start discovery");

		pendingCoreAddresses.clear();
		SalutationManager.getInstance().removeListener(this);

		// The one-second timeout fires in replicatorDiscovery, where it triggers the first load
		// balancer query.
		setTimeout(1);
	}

	/**
	 * No pending timeout is cancelled here; the offLine state handles only onLine and logs any
	 * other event, a late timeout included.
	 */
	private void goOffLine() {
		LOG.log(Level.FINE, "Go offline");

		replicatorID = null;

		pendingCoreAddresses.clear();
		SalutationManager.getInstance().removeListener(this);
	}

	/**
	 * 3 seconds minimum
	 */
	private void doRandomDelay() {
		// Gaussian around 10 seconds with a deviation of 5 seconds
		long randomDelay = Math.max(3, Math.abs((long) (10 + (random.nextGaussian() * 5))));
		// The cast truncates toward zero. Examples: gaussian 0.37 gives 11.85, so 11 seconds;
		// gaussian -1.6 gives 2, raised to 3; gaussian -2.6 gives -3, whose absolute value is 3.
		LOG.log(Level.FINER, "Delaying for {0} seconds", randomDelay);
		setTimeout(randomDelay);
	}

	/**
	 * Collects the IDs of this endpoint's public tags that have the replicator flavor.
	 */
	private List<TagID> getMyReplicatorTagIDs() {
		LOG.log(Level.FINER, "Getting my replicator tags");
		ArrayList<TagID> result = new ArrayList<>();

		for (Tag tag : miviVia.getMyPublicTags()) {
			if (tag.isTagFlavor("io.miviVia.replicator")) {
				LOG.log(Level.FINER, "Tag [{0}] is the correct flavor", tag.tagName);
				result.add(tag.tagID);
			}
		}
		return result;
	}

	private boolean doIStillTrustMyReplicator(Endpoint replicator) {
		List<TagID> myReplicatorTags = getMyReplicatorTagIDs(); // Get my tags

		if (replicator.isPrivateReplicator()) { // if the replicator is a private replicator
			// check if it has one of mine
			for (Tag tag : replicator.getPublicTags()) {
				if (tag.isTagFlavor("io.miviVia.replicator")) {
					if (myReplicatorTags.contains(tag.tagID))
						return true; // yes, I can trust this replicator
				}
			}
			return false; // no, I must get away from this replicator
		} else {
			// A public replicator is trusted only while I have no replicator tags of my own
			return myReplicatorTags.isEmpty();
		}
	}

	/**
	 * Does nothing unless a current replicator exists and can be looked up. Revoking leaves the
	 * state as connected here.
	 */
	private void processTagsChanged() {
		LOG.log(Level.FINE, "Processing tags changed");

		if (replicatorID != null) {
			Endpoint replicator = getReplicator();
			if (replicator != null) {
				if (!doIStillTrustMyReplicator(replicator)) {
					LOG.log(Level.FINE, "Revoking relationship with replicator, lack of trust");
					SalutationManager.getInstance().revokeRelationship(replicator.getFederationID(), false);
				}
			}
		}
	}

	/**
	 * Dispatches on state first, then event; every unhandled pair is logged and changes nothing.
	 * From offLine, onLine returns to startup and re-queues replicatorDisconnected, so discovery
	 * begins again through the startup path.
	 */
	private void handleEvent(DiscoveryEvent currentEvent) {
		switch (currentState) {
			case startup:
				switch (currentEvent) {
					case replicatorDisconnected:
						setState(currentEvent, DiscoveryState.replicatorDiscovery);
						doReplicatorDisconnected();
						break;
					case offLine:
						setState(currentEvent, DiscoveryState.offLine);
						goOffLine();
						break;
					default:
						LOG.log(Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{currentEvent, currentState});
						break;
				}
				break;
			case offLine:
				switch (currentEvent) {
					case onLine:
						setState(currentEvent, DiscoveryState.startup);
						queueEvent(DiscoveryEvent.replicatorDisconnected);
						break;
					default:
						LOG.log(Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{currentEvent, currentState});
						break;
				}
				break;
			case replicatorDiscovery:
				switch (currentEvent) {
					case offLine:
						setState(currentEvent, DiscoveryState.offLine);
						goOffLine();
						break;
					// Both events start another attempt against the next pending core address.
					case salutationFailed:
					case timeout:
						askLoadBalancerForReplicatorRecommendation();
						break;
					case replicatorConnected:
						setState(currentEvent, DiscoveryState.connected);
						doReplicatorConnected();
						break;
					// Retries wait a random delay instead of asking immediately.
					case connectionFailed:
					case noRecommendedReplicator:
						doRandomDelay();
						break;

					default:
						LOG.log(Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{currentEvent, currentState});
						break;
				}
				break;
			case connected:
				switch (currentEvent) {
					case replicatorDisconnected:
						setState(currentEvent, DiscoveryState.replicatorDiscovery);
						doReplicatorDisconnected();
						break;
					case offLine:
						setState(currentEvent, DiscoveryState.offLine);
						goOffLine();
						break;
					case tagsChanged:
						processTagsChanged();
						break;
					default:
						LOG.log(Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{currentEvent, currentState});
						break;
				}
				break;

			default:
				LOG.log(Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{currentEvent, currentState});
		}
	}

	/**
	 * The synchronized check of keepRunning makes later calls do nothing.
	 */
	public synchronized void shutdown() {
		if (keepRunning) {
			keepRunning = false;
			EndpointFactory.removeEndpointChangeListener(this);
			Transporter.getInstance().removeEndpointConnectionChangeListener(this);
			SalutationManager.getInstance().removeListener(this);
			Navigator.getInstance().removeNavigatorPolicyChangeListener(this);
			// Wakes the consumer thread; the loop skips this event and rereads keepRunning.
			queueEvent(DiscoveryEvent.shutdown);
			executorService.shutdownNow();
		}
	}

	@Override
	public void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID transactionID) {
		// do nothing
	}

	@Override
	public void requestToJoinFederation(Endpoint endpoint, TransactionID transactionID) {
		// do nothing
	}

	@Override
	public void receiveSignet(String phoneNumber, String endpointName, Signet signet) {
		// do nothing
	}

	@Override
	public void requestIntroduction(Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs) {
		// do nothing
	}

	/**
	 * A rejection from the current replicator is treated like a timeout; in replicatorDiscovery
	 * that starts another load balancer attempt.
	 */
	@Override
	public void salutationRejected(FederationID federationID, EndpointID endpointID, Reason reason) {
		if (Objects.equals(replicatorID, endpointID)) {
			LOG.log(Level.WARNING, "Replicator rejected relationship because: {0}", reason);
			queueEvent(DiscoveryEvent.timeout);
		}
	}

	/**
	 * Only tag changes on this endpoint or on the current replicator feed the WriteBack.
	 */
	@Override
	public void endpointChanged(final Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
		final EndpointID endpointID = endpoint.getEndpointID();

		if (ChangeTarget.tag.equals(changeTarget) && (myEndpointID.equals(endpointID) || Objects.equals(replicatorID, endpointID))) { // if the tags of my endpoint or my replicator changed
			tagsChanged();
		}
	}

	/**
	 * Deleting any replicator endpoint, not only the current one, queues replicatorDisconnected;
	 * in replicatorDiscovery that event is logged as unexpected.
	 */
	@Override
	public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
		EndpointID endpointID = endpoint.getEndpointID();

		if (ChangeTarget.endpoint.equals(changeTarget) && endpoint.isReplicator()) {
			queueEvent(DiscoveryEvent.replicatorDisconnected);
		} else if (ChangeTarget.tag.equals(changeTarget) && (myEndpointID.equals(endpointID) || Objects.equals(replicatorID, endpointID))) { // if the tags of my endpoint or my replicator changed
			tagsChanged();
		}
	}

	/**
	 * The switch has no default, so a policy not listed here queues nothing.
	 */
	@Override
	public void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy) {
		switch (navigatorPolicy) {
			case mandatoryUpdateRequired:
			case offLine:
				queueEvent(DiscoveryEvent.offLine);
				break;

			case unrestricted:
			case coreOnly:
			case hybrid:
				queueEvent(DiscoveryEvent.onLine);
				break;
		}
	}

	/**
	 * Any replicator that connects becomes the current one; its ID is set on the callback thread
	 * before the queued event is handled.
	 */
	@Override
	public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
		if (endpoint.isReplicator() && isConnected) {
			replicatorID = endpoint.getEndpointID();
			queueEvent(DiscoveryEvent.replicatorConnected);
		}
	}

	@Override
	public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {

	}
}
