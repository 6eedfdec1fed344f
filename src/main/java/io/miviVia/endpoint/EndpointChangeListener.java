package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

/** Told of changes to the endpoints a core holds; called on EndpointFactory's event thread. */
public interface EndpointChangeListener {

    void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget);

    void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget);
}
