// Stand-in for the host's Crowd API.
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;

public interface DirectoryInstanceLoader {
    /** The implementation behind a configured directory. */
    RemoteDirectory getDirectory(Directory directory);
}
