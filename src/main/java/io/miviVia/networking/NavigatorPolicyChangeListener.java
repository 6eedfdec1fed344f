package io.miviVia.networking;

/** Told when the Navigator's policy changes. */
public interface NavigatorPolicyChangeListener {

    void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy);
}
