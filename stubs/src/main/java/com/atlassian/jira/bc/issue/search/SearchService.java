// Stand-in for the host's Jira API.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

public interface SearchService {
    /** The issues the user can see that match the query. */
    SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException;

    interface SearchResults {
        List<Issue> getResults();
    }
}
