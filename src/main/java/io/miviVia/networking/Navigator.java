package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.common.GeoLocation;
import io.miviVia.endpoint.Endpoint;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides which parts of the network this core uses, and tells the listeners when that changes.
 */
public final class Navigator {
    private static final Logger LOG = Logger.getLogger(Navigator.class.getSimpleName());

    private static class SingletonHelper {
        private static final Navigator INSTANCE = new Navigator();
    }
    public static Navigator getInstance() { return SingletonHelper.INSTANCE; }

    private static final int DEFAULT_CORE_PORT = 42420;

    private final CopyOnWriteArrayList<NavigatorPolicyChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile NavigatorPolicy navigatorPolicy = NavigatorPolicy.unrestricted;

    private Navigator() { }

    public void addNavigatorPolicyChangeListener(final NavigatorPolicyChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeNavigatorPolicyChangeListener(final NavigatorPolicyChangeListener listener) {
        listeners.remove(listener);
    }

    public NavigatorPolicy getNavigatorPolicy() {
        return navigatorPolicy;
    }

    public void setNavigatorPolicy(final NavigatorPolicy navigatorPolicy) {
        if (this.navigatorPolicy != navigatorPolicy) {
            LOG.log(Level.INFO, "Navigator policy {0}", navigatorPolicy);
            this.navigatorPolicy = navigatorPolicy;
            listeners.forEach(listener -> listener.navigatorPolicyChanged(navigatorPolicy));
        }
    }

    /**
     * Drops the sessions that run over addresses this host no longer has.
     */
    public void flushZombies() {
        Transporter.getInstance().flushZombies();
    }

    /**
     * The core address setting, "host" or "host:port", where port is the MCP's base port.
     */
    private String[] getCoreURL() {
        final String coreURL = MiviVia.getInstance().getOSAdapter().getCoreURL();
        final int colon = coreURL.lastIndexOf(':');
        return colon > 0 && coreURL.indexOf(':') == colon ? new String[]{coreURL.substring(0, colon), coreURL.substring(colon + 1)}
                : new String[]{coreURL, String.valueOf(DEFAULT_CORE_PORT)};
    }

    /**
     * @return the addresses of the core, as the core address setting names them
     */
    public List<InetAddress> selectCoreAddresses() {
        try {
            return new ArrayList<>(List.of(InetAddress.getAllByName(getCoreURL()[0])));
        } catch (UnknownHostException ex) {
            LOG.log(Level.WARNING, "Unknown core address {0}", ex.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * The MCP's load balancer listens next to its base port.
     */
    public int getLoadBalancerIPV4Port() {
        return Integer.parseInt(getCoreURL()[1]) + 1;
    }

    public int getLoadBalancerIPV6Port() {
        return getLoadBalancerIPV4Port();
    }

    /**
     * The first protocol, where the client sends nothing, is served on the same port.
     */
    public int getV1LoadBalancerIPV4Port() {
        return getLoadBalancerIPV4Port();
    }

    public int getV1LoadBalancerIPV6Port() {
        return getLoadBalancerIPV4Port();
    }

    /**
     * @return the location of the address, or null: this core has no location database
     */
    public GeoLocation getGeoLocation(final InetAddress address) {
        return null;
    }

    /**
     * @return the location of the counterparty; endpoints do not tell theirs
     */
    public GeoLocation getGeoLocationOfCounterParty(final Endpoint endpoint) {
        return GeoLocation.UNKNOWN_GEO_LOCATION;
    }

    public GeoLocation getMyGeoLocation() {
        return MiviVia.getInstance().getOSAdapter().getGeoLocation();
    }
}
