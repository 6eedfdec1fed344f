/*
 * Named subscription features; WellKnownFeatures assigns each one a federation ID.
 */
package io.miviVia.subscription;

public enum SubscriptionFeature {
    twoFactorAuthentication,
    prohibitCopyToLocal;
}
