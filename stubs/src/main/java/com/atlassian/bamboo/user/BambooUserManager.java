// Stand-in for the host's Bamboo API.
package com.atlassian.bamboo.user;

public interface BambooUserManager {
    /** Null for an unknown user. */
    BambooUser getBambooUser(String name);
}
