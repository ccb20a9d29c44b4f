// Stand-in for the host's Jira API.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** The avatar service: each user's configured avatar, by user key. */
public class AvatarServiceImpl implements AvatarService {
    /** The avatar of users who configured none. */
    public static final long DEFAULT_AVATAR_ID = 10000;

    private final Map<String, Long> configured = new HashMap<>();
    private boolean enabled = true;

    /** Stand-in only: switches avatars on or off. */
    public void setAvatarsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size) throws AvatarsDisabledException {
        if (!enabled) {
            throw new AvatarsDisabledException("Avatars are disabled");
        }
        Long id = user == null ? null : configured.get(user.getKey());
        // The size argument is ignored in this stub, while Jira's avatar service puts the size
        // into the URL.
        return URI.create("/secure/useravatar?avatarId=" + (id == null ? DEFAULT_AVATAR_ID : id));
    }

    private void setConfiguredAvatarIdFor(ApplicationUser user, Long avatarId) {
        configured.put(user.getKey(), avatarId);
    }
}
