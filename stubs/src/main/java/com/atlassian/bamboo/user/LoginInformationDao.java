// Stand-in for the host's Bamboo API.
package com.atlassian.bamboo.user;

public interface LoginInformationDao {
    /** Null for an unknown user. */
    LoginInformation getLoginInformationByUserName(String username);

    void save(LoginInformation loginInformation);
}
