// Stand-in for the host's Crowd API.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {
    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    long getDirectoryId();
}
