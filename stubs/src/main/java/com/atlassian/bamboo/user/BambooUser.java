// Stand-in for the host's Bamboo API.
package com.atlassian.bamboo.user;

import java.security.Principal;

public interface BambooUser extends Principal {
}
