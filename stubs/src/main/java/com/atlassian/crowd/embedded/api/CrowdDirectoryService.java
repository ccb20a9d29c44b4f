// Stand-in for the host's Crowd API (type only).
package com.atlassian.crowd.embedded.api;

public interface CrowdDirectoryService {
}
