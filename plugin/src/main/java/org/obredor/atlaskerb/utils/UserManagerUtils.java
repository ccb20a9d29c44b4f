/*
 * Gives a display name for a possibly missing principal.
 */
package org.obredor.atlaskerb.utils;

import java.security.Principal;

/**
 * Helpers for users in log lines.
 */
public final class UserManagerUtils {

    private UserManagerUtils() {
    }

    /**
     * The principal's name, or "anonymous" for a missing principal or name.
     */
    public static String nullsafeUsernameOrAnonymous(Principal principal) {
        return principal == null || principal.getName() == null ? "anonymous" : principal.getName();
    }
}
