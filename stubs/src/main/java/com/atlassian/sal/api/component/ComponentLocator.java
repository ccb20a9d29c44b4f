// Stand-in for the host's SAL component registry; the stand-in host fills it.
package com.atlassian.sal.api.component;

import java.util.HashMap;
import java.util.Map;

public class ComponentLocator {
    private static final Map<Class<?>, Object> COMPONENTS = new HashMap<>();

    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    /** Stand-in only: registers a component, as the host's container would. */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    /** Stand-in only: empties the registry before a new host is built. */
    public static void clear() {
        COMPONENTS.clear();
    }
}
