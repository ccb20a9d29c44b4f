// Stand-in for the host's Jira API.
package com.atlassian.jira.security;

public interface JiraAuthenticationContext {
    void clearLoggedInUser();
}
