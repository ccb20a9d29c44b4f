// Stand-in for the host's Crowd API: the local cache over a remote (e.g. LDAP) directory.
package com.atlassian.crowd.directory;

public class DbCachingRemoteDirectory {
    private final RemoteDirectory remoteDirectory;

    public DbCachingRemoteDirectory(RemoteDirectory remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    /** The directory this cache copies from. */
    public RemoteDirectory getRemoteDirectory() {
        return remoteDirectory;
    }
}
