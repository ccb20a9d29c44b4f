/*
 * Reads identity provider settings from the global plug-in settings and answers questions about
 * them. The providers are stored as one JSON array under PROVIDERS_KEY and are parsed again on
 * every call, so each query sees the latest saved state. The portal-login queries build on
 * getIdentityProviders and filter the parsed list.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;

/**
 * The identity providers, kept as a JSON array in the plug-in settings.
 */
public class IdpConfManager {

    public static final String PROVIDERS_KEY = KerbConfManager.PREFIX + "identityProviders";
    public static final String JSM_LOGIN_KEY = KerbConfManager.PREFIX + "jsmLogin";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final JsonWrapper jsonWrapper;

    public IdpConfManager(PluginSettingsFactory pluginSettingsFactory, JsonWrapper jsonWrapper) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.jsonWrapper = jsonWrapper;
    }

    public List<IdpConfiguration> getIdentityProviders() {
        // Settings are read fresh each time, with no caching; a missing key gives an empty list.
        String json = (String) pluginSettingsFactory.createGlobalSettings().get(PROVIDERS_KEY);
        // The array is wrapped by Arrays.asList, so the result has a fixed size and cannot be
        // added to.
        return json == null ? List.of() : Arrays.asList(jsonWrapper.fromJson(json, IdpConfiguration[].class));
    }

    /** The enabled providers whose portal login page uses the given policy. */
    public List<IdpConfiguration> getProvidersByJsmRedirectPolicy(IdpConfiguration.RedirectPolicy policy) {
        // Disabled providers are dropped even when their policy matches.
        return getIdentityProviders().stream()
                .filter(idp -> idp.isEnabled() && idp.getJsmRedirectProperties().getRedirectPolicy() == policy)
                .collect(Collectors.toList());
    }

    /** Whether customers may log in to the service desk portal through a provider. */
    public boolean isLoginEnabledForJSM() {
        // A missing value parses as false, so portal login stays off until the setting is stored
        // as "true".
        return Boolean.parseBoolean((String) pluginSettingsFactory.createGlobalSettings().get(JSM_LOGIN_KEY));
    }

    public boolean isAnyProviderForcingReLoginAfterLogoutForJsm() {
        // True only when an enabled provider both redirects the portal login page at once (HARD)
        // and asks for a new login after logout.
        return getProvidersByJsmRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD).stream()
                .anyMatch(IdpConfiguration::isSsoAfterLogout);
    }
}
