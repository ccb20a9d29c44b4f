// Stand-in for the host's Jira API.
package com.atlassian.jira.avatar;

public interface Avatar {
    Long getId();

    /** An avatar size; none is needed here. */
    interface Size {
    }
}
