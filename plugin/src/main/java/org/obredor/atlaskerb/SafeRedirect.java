/*
 * Guards redirects after login. sendRedirect consults isSafe, which parses the URL and refuses
 * other hosts and the login page; any refused URL is replaced by the context root.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.DefaultHostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects after login, but only within this site and never back to the login page.
 */
public class SafeRedirect {

    private static final Logger log = LoggerFactory.getLogger(SafeRedirect.class);

    /**
     * Redirects to the URL when it stays on the request's host and does not lead to the login page;
     * otherwise to the context root.
     */
    public void sendRedirect(String url, HttpServletRequest req, HttpServletResponse res, DefaultHostApp hostApp) throws IOException {
        if (isSafe(url, req, hostApp)) {
            res.sendRedirect(url);
        } else {
            // CR and LF are removed so the logged URL stays on one line.
            log.warn("Refused redirect to {}", StringUtils.replaceChars(url, "\r\n", ""));
            res.sendRedirect(req.getContextPath() + "/");
        }
    }

    private boolean isSafe(String url, HttpServletRequest req, DefaultHostApp hostApp) {
        try {
            // A URI with a scheme but no host, such as "mailto:x", has a null host and fails the
            // check below. A plain path such as "/jira/browse" has neither scheme nor authority
            // and goes on to the path check.
            URI uri = new URI(url);
            // A scheme or an authority ("//host/...") leaves the site unless it names this host.
            if ((uri.getScheme() != null || uri.getRawAuthority() != null) && !req.getServerName().equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            // With context "/jira", the URL "/jira/login.jsp?x=1" yields path "/login.jsp",
            // because getPath leaves out the query. That path is then matched exactly against the
            // host's login page.
            String path = StringUtils.removeStart(StringUtils.defaultString(uri.getPath()), req.getContextPath());
            return !path.equals(hostApp.getLoginPage());
        } catch (URISyntaxException e) {
            // An unparsable URL is treated as unsafe and so leads to the context root.
            return false;
        }
    }
}
