// Stand-in for the host's plug-in framework.
package com.atlassian.plugin.util;

import java.util.concurrent.Callable;

public class ContextClassLoaderSwitchingUtil {
    /** Runs the callable with the given context class loader, and puts the previous one back. */
    public static <T> T runInContext(ClassLoader loader, Callable<T> callable) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return callable.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
