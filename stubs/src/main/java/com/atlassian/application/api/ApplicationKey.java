// Stand-in for the host's application API.
package com.atlassian.application.api;

/** The key of an application of the host; equal by key. */
public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    /**
     * Takes any string unchecked here; Atlassian's ApplicationKey rejects invalid keys.
     */
    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    @Override public boolean equals(Object other) {
        return other instanceof ApplicationKey && key.equals(((ApplicationKey) other).key);
    }

    @Override public int hashCode() {
        return key.hashCode();
    }

    @Override public String toString() {
        return key;
    }
}
