// Stand-in for the host's Jira API.
package com.atlassian.jira.application;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRoles();

    boolean hasAnyRole(ApplicationUser user);
}
