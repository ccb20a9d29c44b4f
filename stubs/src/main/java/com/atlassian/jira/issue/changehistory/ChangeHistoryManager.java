// Stand-in for the host's Jira API.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;

import java.util.Date;
import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistory> getChangeHistoriesSince(Issue issue, Date since);
}
