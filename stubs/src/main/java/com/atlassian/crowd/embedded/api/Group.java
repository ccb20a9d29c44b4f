// Stand-in for the host's Crowd API.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
