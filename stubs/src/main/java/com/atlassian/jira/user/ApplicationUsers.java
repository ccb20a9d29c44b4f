// Stand-in for the host's Jira API.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public final class ApplicationUsers {
    /** The application user of a directory user (null for null); here its key is its name. */
    public static ApplicationUser from(User user) {
        return user == null ? null : new ApplicationUser() {
            @Override public String getKey() {
                return user.getName();
            }

            @Override public String getName() {
                return user.getName();
            }

            @Override public long getDirectoryId() {
                return user.getDirectoryId();
            }
        };
    }
}
