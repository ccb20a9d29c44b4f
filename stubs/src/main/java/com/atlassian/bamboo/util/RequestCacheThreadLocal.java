// Stand-in for the host's Bamboo API.
package com.atlassian.bamboo.util;

import java.util.HashMap;
import java.util.Map;

public class RequestCacheThreadLocal {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /** The current thread's request cache. */
    public static Map<String, Object> getRequestCache() {
        return CACHE.get();
    }
}
