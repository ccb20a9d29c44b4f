// Stand-in for the host's Jira API.
package com.atlassian.jira.icon;

public enum IconType {
    USER_ICON_TYPE
}
