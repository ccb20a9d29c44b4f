// Stand-in for the host's Jira API.
package com.atlassian.jira.component.pico;

import com.atlassian.sal.api.component.ComponentLocator;

public class ComponentManager {
    /** Reads the same registry as {@link ComponentLocator}. */
    public static <T> T getComponent(Class<T> type) {
        return ComponentLocator.getComponent(type);
    }
}
