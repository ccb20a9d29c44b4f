// Stand-in for the host's Crowd API: the host's user, group and membership store.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationNotPermittedException;

import java.util.Collection;

public interface CrowdService {
    User getUser(String name);

    UserWithAttributes getUserWithAttributes(String name);

    void setUserAttribute(User user, String name, String value) throws OperationNotPermittedException;

    /** All users of all directories. */
    Collection<User> getUsers();

    User addUser(User user, String credential) throws OperationNotPermittedException;

    User updateUser(User user) throws OperationNotPermittedException;

    Group getGroup(String name);

    Collection<Group> getGroups();

    boolean isUserMemberOfGroup(User user, Group group);

    void addUserToGroup(User user, Group group) throws OperationNotPermittedException;

    void removeUserFromGroup(User user, Group group) throws OperationNotPermittedException;
}
