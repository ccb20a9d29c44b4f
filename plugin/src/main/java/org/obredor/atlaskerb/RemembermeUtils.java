/*
 * Static helper with no state: on each call it fetches the host's RememberMeService through the
 * component locator and asks it to add the cookie for the given username to the response.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives a user logged in by single sign-on the host's remember-me cookie.
 */
public final class RemembermeUtils {

    private RemembermeUtils() {
    }

    public static void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        ComponentLocator.getComponent(RememberMeService.class).addRememberMeCookie(request, response, username);
    }
}
