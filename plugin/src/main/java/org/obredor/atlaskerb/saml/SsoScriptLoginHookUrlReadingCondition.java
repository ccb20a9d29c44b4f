/*
 * Tells whether the request's "abortsso" parameter asks to skip single sign-on.
 */
package org.obredor.atlaskerb.saml;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads from the URL whether the login script hook asked to skip single sign-on on this page.
 */
public class SsoScriptLoginHookUrlReadingCondition {

    public static final String ABORT_SSO_PARAMETER = "abortsso";

    public static boolean shouldAbortSso(HttpServletRequest req) {
        // Only the exact lowercase value "true" counts; "TRUE", an empty value or a missing
        // parameter give false.
        return "true".equals(req.getParameter(ABORT_SSO_PARAMETER));
    }
}
