/*
 * Reads the plug-in's settings on demand. Every getter goes through get, which opens the global
 * settings anew and looks up PREFIX plus the name. Nothing is cached, so a value changed elsewhere
 * is seen on the next call. Flags count as on only for the text "true" in any letter case, and a
 * missing value reads as off.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The plug-in's Kerberos and login settings, kept in the host's global plug-in settings under
 * {@link #PREFIX} plus the setting's name.
 */
public class KerbConfManager {

    /**
     * Setting names are appended to this as they stand, so "keytab" is stored under the prefix
     * plus "keytab". Code that writes these settings must build the same key.
     */
    public static final String PREFIX = "org.obredor.atlaskerb.";

    private final PluginSettingsFactory pluginSettingsFactory;

    public KerbConfManager(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /** A keytab has been uploaded: Kerberos can be tried. */
    public boolean isKeytabConfigured() {
        // A value made only of spaces counts as not configured.
        return StringUtils.isNotBlank(get("keytab"));
    }

    /** Preemptive authentication: log in with Kerberos without a login page. */
    public boolean isRequireLogin() {
        return isOn("requireLogin");
    }

    /** Send anonymous users to the login page. */
    public boolean isForceLogin() {
        return isOn("forceLogin");
    }

    public boolean isTraditionalLoginPrevented() {
        return isOn("traditionalLoginPrevented");
    }

    public boolean isUserdetailsInCommentsEnabled() {
        return isOn("userdetailsInComments");
    }

    public boolean isKerberosJsmEnabled() {
        return isOn("kerberosJsm");
    }

    public boolean isSendToDashboardAfterLogin() {
        return isOn("sendToDashboardAfterLogin");
    }

    /** The legacy login experience as chosen by an administrator, or null when never chosen. */
    public Boolean getLegacyLoginExperience() {
        String value = get("legacyLoginExperience");
        // Keeps three states: null when never set, true only for "true" in any letter case, and
        // false for any other text.
        return value == null ? null : Boolean.valueOf(value);
    }

    /** Groups, comma separated, that users are added to when they log in. */
    public List<String> getCrowdGroups() {
        // A missing setting gives an empty list. Empty items between commas are dropped and each
        // item is trimmed, so "a, b,,c" gives a, b and c.
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(get("crowdGroups")), ','))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    private boolean isOn(String name) {
        return Boolean.parseBoolean(get(name));
    }

    private String get(String name) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        // The cast expects the stored value to be a String or null; any other stored type fails
        // here with ClassCastException.
        return (String) settings.get(PREFIX + name);
    }
}
