// Stand-in for the host's Seraph API.
package com.atlassian.seraph.service.rememberme;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RememberMeService {
    /** Stores a new token for the user and hands it to the browser as a cookie. */
    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);
}
