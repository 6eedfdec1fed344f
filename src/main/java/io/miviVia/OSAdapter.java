package io.miviVia;

import io.miviVia.common.GeoLocation;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.subscription.ApplicationType;

import java.io.File;
import java.util.List;

/**
 * Platform hooks the core calls. Implementations must supply the abstract methods; each default is
 * the fallback for platforms that don't override it.
 */
public interface OSAdapter {

    File getUserHome();

    EndpointType getEndpointType();

    String getCoreURL();

    List<EndpointFeature> getEndpointFeatures();

    /**
     * Overridable clock. ContentDescriptor takes its whenCreated and lastChanged values from here,
     * so tests can pin time.
     */
    default long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    void mandatorySoftwareUpdateRequired();
    void exit();

    default String getDefaultDeviceDescription() {
        return "Unknown";
    }
    default DeviceType getDeviceType() {
        return DeviceType.unknown;
    }

    default boolean isFreeTrialEnabled() {
        return false;
    }

    default SoftwareDistribution getSoftwareDistribution() {
        return SoftwareDistribution.miviViaDefault;
    }

    default int getBasePort() {
        return 42420;
    }

    default ApplicationType getApplicationType() {
        return ApplicationType.unknown;
    }

    default boolean isSubscriptionRequired() {
        return true;
    }

    /**
     * Incompatible unless the other side has the same application type or is MiviViaCore. Two
     * unknown types count as compatible. A null argument yields true. getApplicationType() must
     * never return null, since equals is called on it.
     */
    default boolean isIncompatible(final ApplicationType secondApplicationType) {
        if (getApplicationType().equals(secondApplicationType)) {
            return false;
        }
        if (ApplicationType.MiviViaCore.equals(secondApplicationType)) {
            return false;
        }
        return true;
    }

    default boolean enableSyntacticAgent() {
        return false;
    }

    default GeoLocation getGeoLocation() {
        return GeoLocation.UNKNOWN_GEO_LOCATION;
    }

    default void reValidateEmail(final List<String> oldEmailAddresses) {
        /*
            The app should check to make sure all of the oldEmail Addresses are still using the app,
            if not then the Profile associated with them should do Zeroisation.
         */
        io.miviVia.security.SecurityManager.getInstance().doZeroization();
    }
}
