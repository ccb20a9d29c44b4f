// Stand-in for the host's Jira API.
package com.atlassian.jira.permission;

public enum GlobalPermissionKey {
    ADMINISTER
}
