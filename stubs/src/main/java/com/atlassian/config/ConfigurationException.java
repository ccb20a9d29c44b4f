// Stand-in for the host's configuration API.
package com.atlassian.config;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
