// Stand-in for the host's query API.
package com.atlassian.query;

/** A parsed search query. */
public interface Query {
}
