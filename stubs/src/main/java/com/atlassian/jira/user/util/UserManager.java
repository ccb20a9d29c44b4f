// Stand-in for the host's Jira API.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String name);

    ApplicationUser getUserByKey(String key);
}
