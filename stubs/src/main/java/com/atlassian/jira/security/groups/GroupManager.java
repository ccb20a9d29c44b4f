// Stand-in for the host's Jira API.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Collection<ApplicationUser> getUsersInGroup(Group group);
}
