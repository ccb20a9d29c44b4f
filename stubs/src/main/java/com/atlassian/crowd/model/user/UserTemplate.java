// Stand-in for the host's Crowd API: a user record with its attributes.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.UserWithAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds attributes itself in this stub. Crowd keeps attributes in UserTemplateWithAttributes
 * instead. This stub also lacks Crowd's equals and hashCode, so two templates are equal only when
 * they are the same object.
 */
public class UserTemplate implements User, UserWithAttributes {
    private final String name;
    private final long directoryId;
    private String displayName;
    private String emailAddress;
    private boolean active;
    private String externalId;
    private final Map<String, String> attributes = new HashMap<>();

    public UserTemplate(String name, long directoryId, String displayName, String emailAddress, boolean active) {
        this.name = name;
        this.directoryId = directoryId;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    @Override public String getName() {
        return name;
    }

    @Override public long getDirectoryId() {
        return directoryId;
    }

    @Override public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override public String getValue(String key) {
        return attributes.get(key);
    }

    /** Null removes the attribute. */
    public void setValue(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    @Override public String toString() {
        return name;
    }
}
