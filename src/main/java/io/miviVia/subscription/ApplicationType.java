package io.miviVia.subscription;

/** The application that embeds a core; name lookups depend on the exact constant spelling. */
public enum ApplicationType {
    unknown,
    MiviViaCore,
    MiviViaChat,
    MiviViaFiles,
    MiviViaShell,
    SOCIETY,
    TestClient
}
