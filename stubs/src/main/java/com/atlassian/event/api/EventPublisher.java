// Stand-in for the host's event API.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
}
