// Stand-in for the host's Jira API.
package com.atlassian.jira.security.login;

import com.atlassian.jira.user.ApplicationUser;

public interface LoginStore {
    void recordLoginAttempt(ApplicationUser user, boolean authenticated);
}
