package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.common.GeoLocation;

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

    public GeoLocation getMyGeoLocation() {
        return MiviVia.getInstance().getOSAdapter().getGeoLocation();
    }
}
