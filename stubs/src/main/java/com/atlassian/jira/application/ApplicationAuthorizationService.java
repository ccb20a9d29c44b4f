// Stand-in for the host's Jira API.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationAuthorizationService {
    boolean canUseApplication(ApplicationUser user, ApplicationKey key);
}
