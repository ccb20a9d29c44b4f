/*
 * Holds the request body that starts a user cleanup: whether it is a dry run and the number of
 * days of inactivity. It is immutable and built by Jackson through its annotated constructor.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a user cleanup runs: users inactive for more than the given days are deactivated, or only
 * listed on a dry run.
 */
public class DryRunAttributes {

    private final boolean dryRun;
    private final int inactiveDays;

    /**
     * Jackson calls this constructor with the named properties; an absent property gives the
     * primitive default, false or 0.
     */
    @JsonCreator
    public DryRunAttributes(@JsonProperty("dryRun") boolean dryRun, @JsonProperty("inactiveDays") int inactiveDays) {
        this.dryRun = dryRun;
        this.inactiveDays = inactiveDays;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public int getInactiveDays() {
        return inactiveDays;
    }
}
