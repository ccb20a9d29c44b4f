/*
 * Exposes a crowd user's name to the plug-in's views.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.User;

/**
 * A crowd user as the plug-in's views see it.
 */
public class CrowdUserWrapper {

    private final User user;

    public CrowdUserWrapper(User user) {
        this.user = user;
    }

    public String getName() {
        return user.getName();
    }
}
