// Stand-in for the host's SAL API.
package com.atlassian.sal.api.auth;

import java.security.Principal;

public interface Authenticator {
    /**
     * Unlike SAL's Result, this one carries only a principal, with no status or message.
     */
    class Result {
        private final Principal principal;

        Result(Principal principal) {
            this.principal = principal;
        }

        public Principal getPrincipal() {
            return principal;
        }

        public static class Success extends Result {
            public Success(Principal principal) {
                super(principal);
            }
        }
    }
}
