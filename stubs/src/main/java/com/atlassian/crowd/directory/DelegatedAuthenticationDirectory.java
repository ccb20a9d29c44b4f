// Stand-in for the host's Crowd API: a directory whose users come from an (in-memory) LDAP.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DelegatedAuthenticationDirectory implements RemoteDirectory {
    private final long directoryId;
    private Map<String, String> attributes = new HashMap<>();
    /**
     * The LDAP server is only this in-memory map, filled by putLdapEntry; the real Crowd class
     * searches a configured LDAP directory instead.
     */
    private final Map<String, UserTemplate> ldap = new HashMap<>();

    public DelegatedAuthenticationDirectory(long directoryId) {
        this.directoryId = directoryId;
    }

    /** Stand-in only: puts an entry into the LDAP behind this directory. */
    public void putLdapEntry(String name, String displayName, String emailAddress) {
        ldap.put(name, new UserTemplate(name, directoryId, displayName, emailAddress, true));
    }

    /** Copies the LDAP entry of the user into the host's store, adding or updating it. */
    public User addOrUpdateLdapUser(String name) throws UserNotFoundException, OperationFailedException {
        UserTemplate entry = ldap.get(name);
        if (entry == null) {
            throw new UserNotFoundException(name);
        }
        // The user is written through the CrowdService from the component registry, not into the
        // wrapped internal directory as in the real class.
        CrowdService crowdService = ComponentLocator.getComponent(CrowdService.class);
        User existing = crowdService.getUser(name);
        try {
            if (existing == null) {
                return crowdService.addUser(entry, null);
            }
            return crowdService.updateUser(new UserTemplate(name, directoryId, entry.getDisplayName(), entry.getEmailAddress(), existing.isActive()));
        } catch (OperationNotPermittedException e) {
            throw new OperationFailedException(e.getMessage());
        }
    }

    @Override public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override public String getValue(String key) {
        return attributes.get(key);
    }

    @Override public void setAttributes(Map<String, String> attributes) {
        this.attributes = new HashMap<>(attributes);
    }
}
