// Stand-in for the host's Jira API.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public final class ApplicationKeys {
    /**
     * Jira's own keys are "jira-servicedesk", "jira-core" and "jira-software"; these three lack
     * that prefix.
     */
    public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("servicedesk");
    public static final ApplicationKey CORE = ApplicationKey.valueOf("core");
    public static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("software");
}
