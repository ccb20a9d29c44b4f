// Stand-in for the host's Jira API.
package com.atlassian.jira.util.thread;

/** Sets up and tears down the host's per-thread state around work on a thread of one's own. */
public final class JiraThreadLocalUtils {
    /** Whether the current thread is between preCall and postCall. */
    public static final ThreadLocal<Boolean> IN_CALL = ThreadLocal.withInitial(() -> false);

    public static void preCall() {
        IN_CALL.set(true);
    }

    public static void postCall() {
        IN_CALL.remove();
    }
}
