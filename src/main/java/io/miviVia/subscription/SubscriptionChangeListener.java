/*
 * Callback that receives the list of active application-type subscriptions after they change.
 */
package io.miviVia.subscription;

import java.util.List;

public interface SubscriptionChangeListener {
    void subscriptionsChanged(List<ApplicationType> activeSubscriptions);
}
