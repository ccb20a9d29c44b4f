// Stand-in for the host's SAL API.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getVersion();

    String getDisplayName();
}
