/*
 * Picks the local host's routable IP addresses and publishes them in this endpoint's own signet.
 * The single instance is built lazily by the holder class on the first getInstance call, and its
 * constructor runs one evaluation straight away. Each reEvaluateNetwork call scans the interfaces
 * and builds a set of addresses. It then copies the current signet, and only when the copy reports
 * a change does it store the copy through EndpointFactory and ask the Navigator to flush zombies.
 * EVALUATION_LOCK keeps evaluations from overlapping, while shutdown uses the instance monitor and
 * only logs.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkMonitor {

    private final static Logger LOG = Logger.getLogger(NetworkMonitor.class.getSimpleName());
    /**
     * A private lock object, separate from the instance monitor that shutdown synchronizes on, so
     * a running evaluation and a shutdown call do not wait on each other.
     */
    private final Object EVALUATION_LOCK = new Object();

    private NetworkMonitor() {
        init();
    }

    private void init() {
        LOG.log(Level.INFO, "Network Monitor is running");
        reEvaluateNetwork();
    }

    private static class SingletonHelper {

        /**
         * The JVM initializes this holder class only when getInstance first reads INSTANCE, so
         * construction, and with it the first network evaluation, happens once and on that first
         * call.
         */
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance() {
        return NetworkMonitor.SingletonHelper.INSTANCE;
    }

    public synchronized void shutdown()  {
        LOG.log(Level.INFO, "Shutdown");
    }
    
    /**
     * These are some basic heuristics to find the "right" ip address.
     * Names may vary but this is the basic approach
     */
    public void reEvaluateNetwork() {
        synchronized (EVALUATION_LOCK) {
            LOG.log(Level.FINE, "Re-Evaluate Network");
            final HashSet<InetAddress> selectedAddresses = new HashSet<>();
            try {
                for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements();) {
                    NetworkInterface ni = enumeration.nextElement();
                    final String interfaceName = ni.getDisplayName();
                    if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual() && !ni.isPointToPoint()) {
                        //only one ipv4 and ipv6 please                    
                        boolean foundIpV4 = false;
                        boolean foundIpV6 = false;
                        Enumeration<InetAddress> addresses = ni.getInetAddresses();
                        // Stops reading this interface's addresses once both families have been
                        // filled.
                        while (addresses.hasMoreElements() && !(foundIpV4 && foundIpV6)) {
                            InetAddress inetAddress = addresses.nextElement();
                            if (!(inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress())) {
                                if (inetAddress instanceof Inet4Address) {
                                    if (!foundIpV4) {
                                        foundIpV4 = true;
                                        selectedAddresses.add(inetAddress);
                                        LOG.log(Level.FINER, "Found {0} on interface {1}", new Object[]{inetAddress, interfaceName});
                                    }
                                } else if (!foundIpV6) {
                                    //site local ipv6 addresses are skipped
                                    if (!(inetAddress.isSiteLocalAddress())) {
                                        foundIpV6 = true;
                                        selectedAddresses.add(inetAddress);
                                        LOG.log(Level.FINER, "Found {0} on interface {1}", new Object[]{inetAddress, interfaceName});
                                    }
                                }
                            }
                        }
                    } else {
                        LOG.log(Level.FINEST, "Interface {0} isUp={1}, isLoopback={2}, isVirtual={3}, isPointToPoint={4}",
                                new Object[]{interfaceName, ni.isUp(), ni.isLoopback(), ni.isVirtual(), ni.isPointToPoint()});
                    }
                }
            } catch (SocketException ex) {
                LOG.log(Level.WARNING, "There was a fault where trying to find network addresses", ex);
                // On an enumeration failure the method returns before the signet is touched, so it
                // is not overwritten with a partial or empty list.
                return;
            }

            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            Signet oldSignet = myEndpoint.getSignet();
            Signet signetCopy = oldSignet.createCopy();
            // The new addresses go onto a copy, and setNetworkAddresses' boolean result decides
            // whether anything is published; the old signet stays readable for the log lines. An
            // empty selection is still stored when it differs from the current list.
            if (signetCopy.setNetworkAddresses(new LinkedList<>(selectedAddresses))) {
                if (selectedAddresses.isEmpty()) {
                    LOG.log(Level.FINE, "Addresses changed from {0} to nothing", oldSignet.getNetworkAddresses());
                } else {
                    LOG.log(Level.FINE, "Addresses changed from {0} to {1}", new Object[]{oldSignet.getNetworkAddresses(), signetCopy.getNetworkAddresses()});
                }
                EndpointFactory.handlePutSignet(myEndpoint.getEndpointID(), signetCopy);
                Navigator.getInstance().flushZombies();
            } else {
                LOG.log(Level.FINEST, "No change to ip addresses {0}", selectedAddresses);
            }
        }
    }
}
