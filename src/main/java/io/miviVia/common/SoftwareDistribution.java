package io.miviVia.common;

/**
 * Ordinals follow declaration order, so moving a constant changes its ordinal.
 */
public enum SoftwareDistribution {

    /* This needs to be the first configurable item */
    miviViaDefault,

    iOSApple,
    iOSMiviVia,

    desktopOSX,

    desktopWindows,

    desktopLinux,

    androidGoogle,
    androidMiviVia,
}
