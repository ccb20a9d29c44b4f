// Stand-in for the host's Jira API.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser {
    Query parseQuery(String jql) throws JqlParseException;
}
