// Stand-in for the host's Seraph API.
package com.atlassian.seraph.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** The web security configuration; here only its authenticator. */
public class SecurityConfigFactory {
    private static final SecurityConfigFactory INSTANCE = new SecurityConfigFactory();

    public static SecurityConfigFactory getInstance() {
        return INSTANCE;
    }

    public Authenticator getAuthenticator() {
        // This stub builds a new authenticator on each call, while Seraph's configuration holds
        // one authenticator built from its configuration.
        return new Authenticator();
    }

    /** Keeps the logged-in user in the session. */
    public static class Authenticator {
        /** Drops the user from the request's existing session, if any. */
        public void logout(HttpServletRequest request, HttpServletResponse response) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.removeAttribute("seraph_defaultauthenticator_user");
                session.removeAttribute("seraph_defaultauthenticator_logged_out_user");
            }
        }
    }
}
