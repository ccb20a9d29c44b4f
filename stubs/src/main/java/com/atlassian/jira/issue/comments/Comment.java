// Stand-in for the host's Jira API.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

public interface Comment {
    /** Null for an anonymous comment. */
    ApplicationUser getAuthorApplicationUser();
}
