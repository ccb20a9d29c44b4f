// Stand-in for the host's Jira API.
package com.atlassian.jira.event.user;

/** Published before a user is authenticated. */
public class BeforeUserAuthenticate {
    private final String username;

    public BeforeUserAuthenticate(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
