/*
 * Runs one core as a standalone process until it is told to stop. main reads the endpoint type,
 * home folder, base port and core address from the arguments and the password from an environment
 * variable, then starts the core through MiviVia.startup with this object as its OSAdapter. It
 * then blocks on a one-shot latch, which exit() or an INT/TERM signal releases. After that it
 * shuts the core down and ends the process with status 0; a bad command line ends with 2 and a
 * failed startup with 1.
 */
package io.miviVia;

import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The shortest host program: runs one core until stopped.
 * <pre>
 * MIVIVIA_PASSWORD=... java io.miviVia.Host &lt;human|thing|replicator|mcp&gt; &lt;home folder&gt; &lt;base port&gt; &lt;core address&gt;
 * </pre>
 */
public final class Host implements OSAdapter {
    private static final Logger LOG = Logger.getLogger(Host.class.getSimpleName());

    private static final String PASSWORD_VARIABLE = "MIVIVIA_PASSWORD";

    private final EndpointType endpointType;
    private final File userHome;
    private final int basePort;
    private final String coreURL;
    /**
     * Counted down by exit() or by a signal handler; main waits on it. A second count-down does
     * nothing, so several stop requests lead to only one shutdown.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    private Host(final EndpointType endpointType, final File userHome, final int basePort, final String coreURL) {
        this.endpointType = endpointType;
        this.userHome = userHome;
        this.basePort = basePort;
        this.coreURL = coreURL;
    }

    @Override
    public File getUserHome() {
        return userHome;
    }

    @Override
    public EndpointType getEndpointType() {
        return endpointType;
    }

    @Override
    public String getCoreURL() {
        return coreURL;
    }

    @Override
    public List<EndpointFeature> getEndpointFeatures() {
        return List.of();
    }

    @Override
    public int getBasePort() {
        return basePort;
    }

    @Override
    public DeviceType getDeviceType() {
        // Human and thing endpoints fall through to unknown; only mcp and replicator map to a
        // specific device type.
        return switch (endpointType) {
            case mcp -> DeviceType.mcp;
            case replicator -> DeviceType.server;
            default -> DeviceType.unknown;
        };
    }

    @Override
    public void mandatorySoftwareUpdateRequired() {
        LOG.log(Level.SEVERE, "A software update is required");
    }

    @Override
    public void exit() {
        stopped.countDown();
    }

    public static void main(final String[] args) throws InterruptedException {
        // Exits with status 2 before anything starts. For example, three arguments, or four with
        // the password variable unset, both print the usage line.
        if (args.length != 4 || System.getenv(PASSWORD_VARIABLE) == null) {
            System.err.println("usage: " + PASSWORD_VARIABLE + "=<password> java " + Host.class.getName()
                    + " <human|thing|replicator|mcp> <home folder> <base port> <core address>");
            System.exit(2);
        }
        // EndpointType.valueOf throws IllegalArgumentException for a type name that is not an enum
        // constant, and Integer.parseInt throws NumberFormatException for a non-numeric port;
        // neither is caught here.
        final Host host = new Host(EndpointType.valueOf(args[0]), new File(args[1]), Integer.parseInt(args[2]), args[3]);
        try {
            MiviVia.startup(host, System.getenv(PASSWORD_VARIABLE).toCharArray());
        } catch (MiviViaException ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
            System.exit(1);
        }
        // Ctrl-C or SIGTERM stops the core before the JVM's shutdown begins, while the log still writes
        for (String signal : List.of("INT", "TERM")) {
            // Installing a handler replaces the JVM's default action for the signal, so the await
            // below returns and shutdown runs on the main thread.
            sun.misc.Signal.handle(new sun.misc.Signal(signal), stop -> host.stopped.countDown());
        }
        // The {3,number,#} pattern prints the port without grouping, as 10000 rather than 10,000.
        LOG.log(Level.INFO, "Running {0} endpoint {1} of federation {2} on base port {3,number,#}",
                new Object[]{host.endpointType, EndpointFactory.getMyEndpointID(), EndpointFactory.getMyFederationID(), host.basePort});
        host.stopped.await();
        MiviVia.shutdown();
        // Ends the process even if threads started by the core are still alive.
        System.exit(0);
    }
}
