// Stand-in for the host's user-management API.
package com.atlassian.user;

public interface UserManager {
    /** Whether users can be created. */
    boolean isCreative();
}
