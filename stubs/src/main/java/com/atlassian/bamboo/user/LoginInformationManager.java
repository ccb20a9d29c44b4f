// Stand-in for the host's Bamboo API.
package com.atlassian.bamboo.user;

public interface LoginInformationManager {
    int getFailedLoginAttemptsCount(String username);

    void resetFailedLoginAttemptsCount(String username);
}
