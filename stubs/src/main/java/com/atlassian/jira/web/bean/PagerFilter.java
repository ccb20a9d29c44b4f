// Stand-in for the host's Jira API.
package com.atlassian.jira.web.bean;

/** Paging of search results; the stand-in knows only the unlimited one. */
public class PagerFilter {
    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
