// Stand-in for the host's Crowd API.
package com.atlassian.crowd.directory;

import java.util.Map;
import java.util.Set;

public interface RemoteDirectory {
    Set<String> getKeys();

    String getValue(String key);

    void setAttributes(Map<String, String> attributes);
}
