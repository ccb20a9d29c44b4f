/*
 * Creates and checks the plug-in's HttpOnly cookies, with every cookie written on the
 * application's context path.
 */
package org.obredor.atlaskerb.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets, reads and removes the plug-in's cookies, scoped to the context path.
 */
public final class CookieUtil {

    public static final String TRADITIONAL_LOGIN_COOKIE = "hasUsedTraditionalLogin";

    /** Set at logout so that the next login page is not logged in with Kerberos at once. */
    public static final String MANUAL_LOGIN_AFTER_LOGOUT_COOKIE = "manualLoginAfterLogout";

    private CookieUtil() {
    }

    public static void setTraditionalLoginCookie(HttpServletRequest request, HttpServletResponse response) {
        // A max age of -1 makes this a browser-session cookie, which the browser drops when it
        // closes.
        response.addCookie(cookie(request, TRADITIONAL_LOGIN_COOKIE, "true", -1));
    }

    public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        // A max age of 0 with the same name and path tells the browser to delete the cookie. The
        // path must match the one used when the cookie was set, so the same builder is used.
        response.addCookie(cookie(request, name, "", 0));
    }

    public static boolean hasCookie(HttpServletRequest request, String name) {
        // getCookies returns null when the request has no cookies, hence the null check.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Cookie cookie(HttpServletRequest request, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        // An application deployed at the root has an empty context path, which is not a valid
        // cookie path, so "/" is used instead.
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(true);
        return cookie;
    }
}
