// Stand-in for the host's Crowd API.
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {
    public OperationFailedException(String message) {
        super(message);
    }
}
