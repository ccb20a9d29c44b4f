// Stand-in for the host's Crowd API.
package com.atlassian.crowd.exception;

public class InactiveAccountException extends CrowdException {
    public InactiveAccountException(String message) {
        super(message);
    }
}
