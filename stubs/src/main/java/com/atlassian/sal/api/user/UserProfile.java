// Stand-in for the host's SAL API.
package com.atlassian.sal.api.user;

public interface UserProfile {
    String getUsername();
}
