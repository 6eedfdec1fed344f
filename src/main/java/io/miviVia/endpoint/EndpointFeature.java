package io.miviVia.endpoint;

/** Special features for an [Endpoint]. */
public enum EndpointFeature {
    /**
     * Ordinals follow declaration order, and name lookups depend on the exact constant spelling.
     */
    passwordRecoveryProvider,
    preventsScreenCapture,
    backupProvider,
    secureVideo,
    secureAudio,
    secureKeyboard,

    starDrop,
    archiver,
    communities,
    noCompression,
    singleThreadedCompression,
    threatDetection,

    sentinelGTSEnabled,
    privateReplicator,
    provisioned,

    TCPNotSupported, // Overrides default of TCP supported
    LTPSupported
}
