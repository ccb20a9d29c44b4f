/*
 * Holds one identity provider's settings as JsonWrapper fills them from the stored JSON. It keeps
 * separate redirect policies for the product's main login page and for the customer portal login
 * page.
 */
package org.obredor.atlaskerb.identityproviders;

/**
 * One identity provider, as kept in the plug-in settings.
 */
public class IdpConfiguration {

    /** How the login page hands users to the provider: HARD redirects at once. */
    public enum RedirectPolicy {
        NONE, HARD
    }

    private String name;
    private boolean enabled;
    private boolean ssoAfterLogout;
    /**
     * Defaults to NONE, so a provider stored without a policy never redirects.
     */
    private RedirectPolicy redirectPolicy = RedirectPolicy.NONE;
    /**
     * Starts non-null, so callers may read the portal policy even when the stored JSON has no such
     * object.
     */
    private JsmRedirectProperties jsmRedirectProperties = new JsmRedirectProperties();

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Log in again through the provider right after a logout. */
    public boolean isSsoAfterLogout() {
        return ssoAfterLogout;
    }

    /** The policy of the product's main login page. */
    public RedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    /** The policy of the service desk's customer portal login page. */
    public JsmRedirectProperties getJsmRedirectProperties() {
        return jsmRedirectProperties;
    }

    public static class JsmRedirectProperties {
        /**
         * Also defaults to NONE when the stored object lacks a policy.
         */
        private RedirectPolicy redirectPolicy = RedirectPolicy.NONE;

        public RedirectPolicy getRedirectPolicy() {
            return redirectPolicy;
        }
    }
}
