/*
 * Holds the reply of a cleanup run: its id, whether it was a dry run, and the affected usernames.
 * Jackson builds it through the annotated constructor.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The users a cleanup run deactivated, or would deactivate on a dry run.
 */
public class UserCleanupResult {

    private final String runId;
    private final boolean dryRun;
    /**
     * The list is kept exactly as passed, with no copy, so changes to the caller's list show
     * through getUsernames.
     */
    private final List<String> usernames;

    @JsonCreator
    public UserCleanupResult(@JsonProperty("runId") String runId, @JsonProperty("dryRun") boolean dryRun,
                             @JsonProperty("usernames") List<String> usernames) {
        this.runId = runId;
        this.dryRun = dryRun;
        this.usernames = usernames;
    }

    public String getRunId() {
        return runId;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public List<String> getUsernames() {
        return usernames;
    }
}
