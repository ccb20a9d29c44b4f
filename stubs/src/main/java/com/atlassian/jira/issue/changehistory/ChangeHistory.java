// Stand-in for the host's Jira API.
package com.atlassian.jira.issue.changehistory;

public interface ChangeHistory {
    String getAuthorKey();
}
