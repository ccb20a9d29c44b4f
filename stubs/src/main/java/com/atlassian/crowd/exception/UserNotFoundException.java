// Stand-in for the host's Crowd API.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends CrowdException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
