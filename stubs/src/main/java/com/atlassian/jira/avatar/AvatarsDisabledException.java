// Stand-in for the host's Jira API.
package com.atlassian.jira.avatar;

public class AvatarsDisabledException extends Exception {
    public AvatarsDisabledException(String message) {
        super(message);
    }
}
