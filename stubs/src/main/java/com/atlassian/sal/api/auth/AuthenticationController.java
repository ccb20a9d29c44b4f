// Stand-in for the host's SAL API (type only).
package com.atlassian.sal.api.auth;

public interface AuthenticationController {
}
