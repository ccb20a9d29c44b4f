/*
 * Keeps SCIM user caches in memory, one per tenant, created on first use.
 */
package org.obredor.atlaskerb.scim;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SCIM provisioning settings and state.
 */
public class ScimConfManager {

    /**
     * The SCIM state: per tenant, the cache of user names to external ids.
     */
    public static class ScimConfigState {
        /**
         * The outer map is concurrent, so two threads asking for a new tenant get the same inner
         * map.
         */
        private final Map<String, Map<String, String>> userCache = new ConcurrentHashMap<>();

        /** The tenant's cache, empty until users are read into it. */
        public Map<String, String> getUserCache(String tenantId) {
            // The per-tenant map is a plain HashMap, so concurrent writes to one tenant's cache
            // are not coordinated here.
            return userCache.computeIfAbsent(tenantId, id -> new HashMap<>());
        }
    }
}
