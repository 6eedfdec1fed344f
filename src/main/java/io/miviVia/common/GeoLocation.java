/*
 * An immutable point given as latitude and longitude in degrees and elevation in metres; it has no
 * equals, so instances compare by identity.
 */
package io.miviVia.common;

/** A position on earth, in degrees and metres. */
public final class GeoLocation {

    public static final GeoLocation UNKNOWN_GEO_LOCATION = new GeoLocation(0, 0, 0);

    public final double latitude;
    public final double longitude;
    public final double elevation;

    public GeoLocation(final double latitude, final double longitude, final double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }
}
