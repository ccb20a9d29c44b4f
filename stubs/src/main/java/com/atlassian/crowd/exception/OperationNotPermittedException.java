// Stand-in for the host's Crowd API.
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends CrowdException {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
