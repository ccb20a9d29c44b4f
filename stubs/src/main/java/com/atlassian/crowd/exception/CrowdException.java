// Stand-in for the host's Crowd API.
package com.atlassian.crowd.exception;

public class CrowdException extends Exception {
    public CrowdException(String message) {
        super(message);
    }
}
