// Stand-in for the host's Jira API.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

/** An application and the groups whose members may use it. */
public interface ApplicationRole {
    ApplicationKey getKey();

    Set<Group> getGroups();
}
