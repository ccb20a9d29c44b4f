// Stand-in for the host's Crowd API.
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends CrowdException {
    public UserAlreadyExistsException(long directoryId, String username) {
        super("User <" + username + "> already exists in directory [" + directoryId + "]");
    }
}
