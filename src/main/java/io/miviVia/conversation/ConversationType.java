package io.miviVia.conversation;

/** The kind of a conversation; posting in a premium one needs a subscription. */
public enum ConversationType {
    standard(false),
    premium(true);

    private final boolean subscriptionRequired;

    ConversationType(final boolean subscriptionRequired) {
        this.subscriptionRequired = subscriptionRequired;
    }

    public boolean isSubscriptionRequired() {
        return subscriptionRequired;
    }
}
