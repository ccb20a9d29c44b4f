// Stand-in for the host's Jira API.
package com.atlassian.jira.avatar;

public interface AvatarService {
}
