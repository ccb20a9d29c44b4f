// Stand-in for the host's Jira API.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    /** The user's own property set. */
    PropertySet getPropertySet(ApplicationUser user);
}
