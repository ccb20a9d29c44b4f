// Stand-in for the host's plug-in framework (type only).
package com.atlassian.plugin;

public interface PluginAccessor {
}
