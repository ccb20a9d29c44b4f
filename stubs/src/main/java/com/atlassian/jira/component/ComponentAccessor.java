// Stand-in for the host's Jira API.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.component.ComponentLocator;

/** Static access to the host's components; reads the same registry as {@link ComponentLocator}. */
public final class ComponentAccessor {
    /**
     * An unregistered type gives null in this stub, and it never throws. Jira's ComponentAccessor
     * throws IllegalStateException when it has not been initialised.
     */
    public static <T> T getComponent(Class<T> type) {
        return ComponentLocator.getComponent(type);
    }

    public static AvatarManager getAvatarManager() {
        return getComponent(AvatarManager.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static ChangeHistoryManager getChangeHistoryManager() {
        return getComponent(ChangeHistoryManager.class);
    }

    public static CommentManager getCommentManager() {
        return getComponent(CommentManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static UserPropertyManager getUserPropertyManager() {
        return getComponent(UserPropertyManager.class);
    }
}
