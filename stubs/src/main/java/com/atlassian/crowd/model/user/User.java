// Stand-in for the host's Crowd API.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
    String getExternalId();
}
