/*
 * Provides stateless helpers that derive paths and URLs from a servlet request and build query
 * strings.
 */
package org.obredor.atlaskerb.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Small helpers for request paths and URLs.
 */
public final class HttpUrlUtils {

    private HttpUrlUtils() {
    }

    /**
     * The request URI without the context path: "/jira/login.jsp" under "/jira" gives "/login.jsp".
     */
    public static String getInternalPath(HttpServletRequest req) {
        // Assumes the request URI starts with the context path; the context-path part is cut off
        // by its length.
        return req.getRequestURI().substring(req.getContextPath().length());
    }

    /**
     * URL-encodes a value as UTF-8; null gives "".
     */
    public static String urlEncode(String value) {
        // Uses UTF-8 form encoding, so a space becomes "+" and "/" becomes "%2F".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Appends "name" or "name=value" to the URL, after "?" for the first parameter and "&" after.
     */
    public static void addParameterToUrlQueryString(StringBuffer url, String name, String value) {
        // Given "/a", adding ("x", "1") gives "/a?x=1", and then adding ("y", null) gives
        // "/a?x=1&y". The name and value are appended as given, with no encoding.
        url.append(url.indexOf("?") == -1 ? '?' : '&').append(name);
        if (value != null) {
            url.append('=').append(value);
        }
    }

    /**
     * Scheme, host, port and context path of the request: "https://host:8443/jira".
     */
    public static String extractRequestBaseUrl(HttpServletRequest req) {
        String scheme = req.getScheme();
        int port = req.getServerPort();
        boolean defaultPort = "http".equals(scheme) && port == 80 || "https".equals(scheme) && port == 443;
        return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port) + req.getContextPath();
    }
}
