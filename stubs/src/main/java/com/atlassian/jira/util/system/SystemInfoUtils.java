// Stand-in for the host's Jira API.
package com.atlassian.jira.util.system;

/** Facts about the host's system; implementations offer a public getDatabaseMetaData(). */
public interface SystemInfoUtils {
    interface DatabaseMetaData {
        /** The database's JDBC URL with its password masked. */
        String getMaskedURL();
    }
}
