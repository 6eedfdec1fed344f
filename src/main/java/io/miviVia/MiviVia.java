package io.miviVia;

import io.miviVia.common.SoftwareDistribution;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.message.MessageFactory;
import io.miviVia.networking.LoadBalancer;
import io.miviVia.networking.NetworkMonitor;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplicatorConnectionAgent;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.tag.Tag;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.sentinel.SentinelGTSManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The class an app calls: starts and stops the one core of this process, and reads the platform
 * through the OSAdapter the app handed in.
 */
public final class MiviVia {
    private static final Logger LOG = Logger.getLogger(MiviVia.class.getSimpleName());

    /**
     * The API version of this core, compared with the minimum the core network asks for.
     */
    private static final int API_VERSION = 1;

    private static class SingletonHelper {
        private static final MiviVia INSTANCE = new MiviVia();
    }
    public static MiviVia getInstance() { return SingletonHelper.INSTANCE; }

    private volatile OSAdapter osAdapter;
    private final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();
    /**
     * Hands every record of the process's log to the log listeners, while there are any.
     */
    private final Handler logForwarder = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(final LogRecord record) {
            final String message = formatter.formatMessage(record);
            logListeners.forEach(listener -> listener.log(record.getMillis(), record.getLevel(), record.getLoggerName(), message, record.getThrown()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private MiviVia() { }

    /**
     * Starts the core: opens the key vault with the password (the first start creates it), then
     * the secure store, my endpoint, the network and the agents my endpoint type runs.
     *
     * @throws MiviViaException when the password is wrong; nothing is started or written then
     */
    public static synchronized void startup(final OSAdapter osAdapter, final char[] password) {
        getInstance().osAdapter = osAdapter;
        LOG.log(Level.INFO, "Starting a {0} core in {1}", new Object[]{osAdapter.getEndpointType(), osAdapter.getUserHome()});
        SecurityManager.getInstance().startup(password);
        SecureFileSystem.startup();
        EndpointFactory.startup();
        ConversationFactory.startup();
        // before the Transporter is ready, so that the saved transfers resume once it is
        MessageFactory.startup();
        if (EndpointType.mcp.equals(getEndpointType())) {
            SubscriptionManager.getInstance();
        }
        if (isHumanOrThing()) {
            // listens for my federation's endpoints before the Transporter connects to them
            AutonomicSynchronizer.getInstance();
        }
        Transporter.getInstance().startup();
        NetworkMonitor.getInstance();
        if (EndpointType.mcp.equals(getEndpointType())) {
            LoadBalancer.getInstance().startup();
            ConversationFactory.resumePublications();
        }
        if (isHumanOrThing()) {
            ConnectionAgent.getInstance();
            ConversationAgent.getInstance();
            ReplicatorConnectionAgent.getInstance();
        }
        SentinelGTSManager.getInstance();
    }

    /**
     * @return true when this core is an app's: a human's or a thing's
     */
    public static boolean isHumanOrThing() {
        return EndpointType.human.equals(getEndpointType()) || EndpointType.thing.equals(getEndpointType());
    }

    /**
     * Stops the core; the secure store writes what is pending.
     */
    public static synchronized void shutdown() {
        LOG.log(Level.INFO, "Shutdown");
        SentinelGTSManager.getInstance().shutdown();
        if (isHumanOrThing()) {
            ReplicatorConnectionAgent.getInstance().shutdown();
            ConnectionAgent.getInstance().shutdown();
        }
        if (EndpointType.mcp.equals(getEndpointType())) {
            LoadBalancer.getInstance().shutdown();
            SubscriptionManager.getInstance().shutdown();
        }
        MessageFactory.shutdown();
        ConversationFactory.shutdown();
        NetworkMonitor.getInstance().shutdown();
        Transporter.getInstance().shutdown();
        EndpointFactory.shutdown();
        SecureFileSystem.shutdown();
    }

    /**
     * Hands a notice for the user of the endpoint to the log, where the app's log listeners see it.
     */
    public void sendSystemNotification(final EndpointID endpointID, final Notification notification) {
        LOG.log(Level.INFO, "Notification for {0}: {1}", new Object[]{endpointID, notification});
    }

    /**
     * Asks the endpoint whether it is there: the handler gets its answer, or nak after the
     * timeout in ms.
     */
    public void ping(final EndpointID endpointID, final ReplyHandler replyHandler, final long timeout, final String reason) {
        LOG.log(Level.FINE, "Ping {0}: {1}", new Object[]{endpointID, reason});
        if (!Transporter.getInstance().sendRequest(endpointID, Payload.ping(), timeout, replyHandler)) replyHandler.nak();
    }

    public synchronized void addLogListener(final LogListener logListener) {
        if (logListeners.addIfAbsent(logListener) && logListeners.size() == 1) {
            Logger.getLogger("").addHandler(logForwarder);
        }
    }

    public synchronized void removeLogListener(final LogListener logListener) {
        if (logListeners.remove(logListener) && logListeners.isEmpty()) {
            Logger.getLogger("").removeHandler(logForwarder);
        }
    }

    /**
     * @return the public tags of my endpoint
     */
    public List<Tag> getMyPublicTags() {
        return EndpointFactory.getMyEndpoint().getPublicTags();
    }

    public OSAdapter getOSAdapter() {
        return osAdapter;
    }

    public static long getSystemCurrentTimeMillis() {
        return getInstance().osAdapter.getSystemCurrentTimeMillis();
    }

    public static EndpointType getEndpointType() {
        return getInstance().osAdapter.getEndpointType();
    }

    public static int getAPIVersion() {
        return API_VERSION;
    }

    public static SoftwareDistribution getSoftwareDistribution() {
        return getInstance().osAdapter.getSoftwareDistribution();
    }

    public static void mandatorySoftwareUpdateRequired() {
        getInstance().osAdapter.mandatorySoftwareUpdateRequired();
    }

    public static File getUserHome() {
        return getInstance().osAdapter.getUserHome();
    }

    public static ApplicationType getApplicationType() {
        return getInstance().osAdapter.getApplicationType();
    }

    public static DeviceType getDeviceType() {
        return getInstance().osAdapter.getDeviceType();
    }

    public static boolean isSubscriptionRequired() {
        return getInstance().osAdapter.isSubscriptionRequired();
    }
}
