// Stand-in for the host's Jira API.
package com.atlassian.jira.icon;

/** The id of the object an icon belongs to (a user key for user icons). */
public class IconOwningObjectId {
    private final String id;

    public IconOwningObjectId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
