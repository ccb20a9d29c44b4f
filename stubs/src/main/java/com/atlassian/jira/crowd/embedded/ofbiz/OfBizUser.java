// Stand-in for the host's Jira API.
package com.atlassian.jira.crowd.embedded.ofbiz;

import com.atlassian.crowd.model.user.UserTemplate;

/** The host's kind of stored user. */
public class OfBizUser extends UserTemplate {
    public OfBizUser(String name, long directoryId, String displayName, String emailAddress, boolean active) {
        super(name, directoryId, displayName, emailAddress, active);
    }
}
