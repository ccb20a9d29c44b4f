// Stand-in for the host's Jira API.
package com.atlassian.jira.issue;

public interface Issue {
    Project getProjectObject();

    interface Project {
        ProjectTypeKey getProjectTypeKey();
    }

    interface ProjectTypeKey {
        String getKey();
    }
}
