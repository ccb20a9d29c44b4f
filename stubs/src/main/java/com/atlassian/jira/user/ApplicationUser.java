// Stand-in for the host's Jira API.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    long getDirectoryId();
}
